/*
 * Builds a React host as the app does and checks, in order, the names of the native modules and
 * view managers it ends up with, so any module or view that is added, dropped or renamed shows up
 * here.
 */
package com.sellarel.android;

import com.sellarel.android.host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void theAppRegistersEveryModuleAndView() throws Exception {
        ReactHost host = new ReactHost();

        assertEquals(List.of("DBModule", "FileUpload", "LanguageModule", "UIManager"), new ArrayList<>(host.modules.keySet()));
        assertEquals(List.of("NativeLogin", "MSRCText", "SellarelTextInput"), new ArrayList<>(host.viewManagers.keySet()));
    }
}
