/*
 * Registers NativeLoginView with React Native under the name "NativeLogin" and makes one view for
 * each JS element. It declares onLoginButtonPress as a bubbling event, so the JS prop of that name
 * receives what the view emits.
 */
package com.sellarel.android.nativelogin;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

public class NativeLoginManager extends SimpleViewManager<NativeLoginView> {
    public static final String REACT_CLASS = "NativeLogin";

    ReactApplicationContext mCallerContext;

    public NativeLoginManager(ReactApplicationContext reactContext) {
        super();
        mCallerContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @NonNull
    protected NativeLoginView createViewInstance (@NonNull ThemedReactContext reactContext) {
        return new NativeLoginView(reactContext);
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // The key must equal the event name NativeLoginView passes to receiveEvent; "bubbled"
        // names the JS prop that gets it.
        return MapBuilder.builder()
                .put(
                        "onLoginButtonPress",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onLoginButtonPress")
                        )
                ).build();
    }
}
