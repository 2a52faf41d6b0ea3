/*
 * Package that registers only the language module with React Native and adds no view managers.
 */
package com.sellarel.android.language;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Lives beside LanguageModule, whose constructor is package-private.
 */
public class LanguagePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new LanguageModule; JS finds it as LanguageModule.
        return Collections.singletonList(new LanguageModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
