package com.sellarel.android.host;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The README's start: boots MainApplication under Robolectric with React Native's part stood in
 * for, and prints every native module with its constants and every view manager with the view it
 * creates. The upload server stand-in is started beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ReactHost host = new ReactHost();
        try (UploadServer server = new UploadServer("example-token")) {
            System.out.println("upload server: " + server.url());
            for (Map.Entry<String, NativeModule> module : host.modules.entrySet()) {
                // React Native's own UIManager is left out.
                if (!(module.getValue() instanceof UIManagerModule)) {
                    System.out.println("module " + module.getKey() + " " + ((BaseJavaModule) module.getValue()).getConstants());
                }
            }
            for (Map.Entry<String, ViewManager> manager : host.viewManagers.entrySet()) {
                System.out.println("view " + manager.getKey() + " " + host.createView(manager.getKey(), null).getClass().getSimpleName());
            }
        }
    }
}
