/*
 * Registers with React Native the app's own native code: two modules, for segment storage and for
 * file upload and download, and three view managers, for native login and for rich text.
 */
package com.sellarel.android;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.sellarel.android.dbmodule.DBModule;
import com.sellarel.android.fileupload.FileUploadModule;
import com.sellarel.android.nativelogin.NativeLoginManager;
import com.sellarel.android.richtext.text.SellarelTextManager;
import com.sellarel.android.richtext.textinput.SellarelTextInputManager;

import java.util.Arrays;
import java.util.List;

/**
 * The app's native modules and views, but LanguageModule (see LanguagePackage).
 */
public class SellarelPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // JS reaches these as DBModule and FileUpload, the names MainApplicationTest expects.
        return Arrays.asList(
                new DBModule(reactContext),
                new FileUploadModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Only the login manager needs the context; the two rich-text managers are built without
        // one.
        return Arrays.asList(
                new NativeLoginManager(reactContext),
                new SellarelTextManager(),
                new SellarelTextInputManager());
    }
}
