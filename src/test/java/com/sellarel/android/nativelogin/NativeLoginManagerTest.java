/*
 * Checks, under Robolectric, that each press of the NativeLogin view's login button reaches JS as
 * an onLoginButtonPress receiveEvent, carrying the username and password fields as they stand at
 * that press.
 */
package com.sellarel.android.nativelogin;

import android.widget.EditText;

import com.facebook.react.bridge.ReadableMap;
import com.sellarel.android.R;
import com.sellarel.android.host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginManagerTest {

    @Test
    public void whatIsTypedReachesJsWithTheLoginPress() throws Exception {
        ReactHost host = new ReactHost();
        NativeLoginView view = host.createView("NativeLogin", null);

        // The first press comes before anything is typed, so its payload must give null for both
        // fields rather than empty strings.
        view.findViewById(R.id.loginButton).performClick();
        ((EditText) view.findViewById(R.id.username)).setText("ann@example.com");
        ((EditText) view.findViewById(R.id.password)).setText("s3cret");
        view.findViewById(R.id.loginButton).performClick();

        List<ReactHost.JsCall> presses = host.jsCalls("receiveEvent");
        assertEquals(2, presses.size());
        // Each receiveEvent call's args are, in order, the view id, the event name and the payload
        // map.
        ReadableMap before = (ReadableMap) presses.get(0).args.get(2);
        assertNull(before.getString("username"));
        assertNull(before.getString("password"));
        assertEquals(view.getId(), presses.get(1).args.get(0));
        assertEquals("onLoginButtonPress", presses.get(1).args.get(1));
        ReadableMap typed = (ReadableMap) presses.get(1).args.get(2);
        assertEquals("ann@example.com", typed.getString("username"));
        assertEquals("s3cret", typed.getString("password"));
    }
}
