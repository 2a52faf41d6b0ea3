/*
 * Application object of the app: it gives React Native a host whose developer support follows the
 * debug build flag and whose native code comes from three packages, and on creation it initializes
 * EventLogger and then FontManager with the application.
 */
package com.sellarel.android;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.sellarel.android.language.LanguagePackage;
import com.sellarel.android.utils.EventLogger;
import com.sellarel.android.utils.FontManager;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // JS can reach only the modules and views these packages create; MainApplicationTest
            // checks the names the host ends up with.
            return Arrays.asList(
                    new MainReactPackage(),
                    new SellarelPackage(),
                    new LanguagePackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventLogger.init(this);
        FontManager.initFonts(this);
    }
}
