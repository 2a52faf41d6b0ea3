/*
 * Picks the app's display language and exposes it to React Native JavaScript. The choice comes
 * from getBestSupportedLanguage, which tries a saved preference, then the device locales, then the
 * first entry of the supported_languages resource. The result is held in a static cache for the
 * life of the process. The constructor applies that language to the application resources once.
 * setPreferredLocale and clearPreferredLocale only change the saved preference and the pending
 * value, so a new choice takes effect the next time the process starts with an empty cache.
 */
package com.sellarel.android.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.os.ConfigurationCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.sellarel.android.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Module for managing app preferred language
 */
public class LanguageModule extends ReactContextBaseJavaModule {
    private static final String SHARED_PREFERENCES_KEY = "Language";
    private static final String PREFERRED_LANGUAGE_KEY = "preferredLocale";

    /**
     * Shared by every instance in the process. Once it is set, getAppLanguageTag stops reading
     * preferences, which is why a newly saved choice stays pending.
     */
    private static String cachedPreferredLanguage;
    private SharedPreferences pref;

    // Preferred language that took effect. Lasts until process death
    private String preferredLanguageTag;
    // Set the language upon next app restart
    private String pendingLanguage = null;

    // All supported languages in the app
    private String[] supportedLanguages;

    /**
     * Resolves the tag first and then rewrites the application resources' locale, so getConstants
     * and later resource lookups see the same language.
     */
    LanguageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.supportedLanguages = reactContext.getResources().getStringArray(R.array.supported_languages);
        this.pref = reactContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        this.preferredLanguageTag = getAppLanguageTag();
        changeLocale(getReactApplicationContext(), Locale.forLanguageTag(preferredLanguageTag));
    }

    private static void changeLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The supported list must hold at least one tag, since the fallback reads index 0. Matching is
     * on exact tag strings: with supported {"en", "de"} and a saved "en-US", the saved value is
     * skipped and the device locales decide.
     */
    public static String getBestSupportedLanguage(@Nullable String preferredLocale, String[] supportedLanguageTags, Configuration deviceConfig) {
        List<String> supportedLocales = Arrays.asList(supportedLanguageTags);
        // Query 1: Check on cached preference level
        // Return the preference if user has previously set it
        if (preferredLocale != null && supportedLocales.contains(preferredLocale)) {
            return preferredLocale;
        }

        // Query 2: Check on OS level
        Locale preferredLangLocale = ConfigurationCompat.getLocales(deviceConfig).getFirstMatch(supportedLanguageTags);
        if (preferredLangLocale != null) {
            String preferredLangTag = preferredLangLocale.toLanguageTag();
            if (supportedLocales.contains(preferredLangTag)) {
                return preferredLangTag;
            }
            // The match is the device's own locale, such as cs-CZ where cs is supported.
            if (supportedLocales.contains(preferredLangLocale.getLanguage())) {
                return preferredLangLocale.getLanguage();
            }
        }

        // Query 3: Fallback case, use default value
        return supportedLanguageTags[0];
    }

    public static String getAndCacheBestSupportedLanguage(Context context) {
        String preferredLocale = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                .getString(PREFERRED_LANGUAGE_KEY, null);
        String[] supportedLanguageTags = context.getResources().getStringArray(R.array.supported_languages);
        // The system configuration gives the device locales even after changeLocale has overridden
        // the app's own resources.
        cachedPreferredLanguage = getBestSupportedLanguage(preferredLocale, supportedLanguageTags, Resources.getSystem().getConfiguration());
        return cachedPreferredLanguage;
    }

    private String getAppLanguageTag() {
        return cachedPreferredLanguage == null ? getAndCacheBestSupportedLanguage(getReactApplicationContext()) : cachedPreferredLanguage;
    }

    @Override
    public String getName() {
        return "LanguageModule";
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // Reports the language applied at construction, not one saved later by setPreferredLocale.
        Map<String, Object> constants = new HashMap<>();
        constants.put(PREFERRED_LANGUAGE_KEY, preferredLanguageTag);
        return constants;
    }

    @ReactMethod
    public void setPreferredLocale(String locale, Promise promise) {
        final List<String> supportedLocales = Arrays.asList(supportedLanguages);
        // set preference if only list of supported languages contains locale
        if (!supportedLocales.contains(locale)) {
            // Exact match only: "en-GB" is rejected when the list holds just "en".
            promise.reject("INVALID_LANGUAGE", "Trying to set unsupported language.");
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERRED_LANGUAGE_KEY, locale);
        // apply() writes in the background; getAndCacheBestSupportedLanguage reads the value back
        // at the next process start.
        editor.apply();

        // Update pending locale field
        pendingLanguage = locale;
        promise.resolve(null);
    }

    @ReactMethod
    public void getPreferredLocale(Promise promise) {
        // Resolves the language in effect, which stays the same after setPreferredLocale within
        // this process.
        promise.resolve(getAppLanguageTag());
    }

    @ReactMethod
    public void getPendingLocale(Promise promise) {
        promise.resolve(pendingLanguage);
    }

    @ReactMethod
    public void clearPreferredLocale() {
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFERRED_LANGUAGE_KEY);
        editor.apply();

        // Without a saved preference the next start falls back to the device locales.
        // getPendingLocale then resolves null, just as when nothing was ever set.
        pendingLanguage = null;
    }
}
