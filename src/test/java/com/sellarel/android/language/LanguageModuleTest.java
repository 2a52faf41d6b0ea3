/*
 * Tests how LanguageModule picks the app language: a start applies and exports the saved language
 * or the device's, setPreferredLocale only saves a supported tag for the next start, and
 * clearPreferredLocale drops it. Each start builds a new host over the same stored preferences.
 */
package com.sellarel.android.language;

import android.content.res.Configuration;

import com.facebook.react.bridge.Promise;
import com.sellarel.android.JsPromise;
import com.sellarel.android.host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LanguageModuleTest {

    /** A new app start over the same preferences. */
    private static LanguageModule start() throws Exception {
        return new ReactHost().module("LanguageModule");
    }

    /**
     * Runs a promise-taking call and returns what it resolved with, or null if it did not resolve.
     */
    private static Object resolved(Consumer<Promise> call) {
        JsPromise result = new JsPromise();
        call.accept(result.promise);
        return result.value;
    }

    @Test
    @Config(qualifiers = "de-rAT")
    public void startAppliesTheDeviceLanguageAndExportsIt() throws Exception {
        LanguageModule module = start();

        // The device's de-AT is reduced to de, a supported tag, and the resources switch to plain
        // German.
        assertEquals("de", module.getConstants().get("preferredLocale"));
        assertEquals("de", resolved(module::getPreferredLocale));
        assertEquals(Locale.GERMAN, RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void setPreferredLocaleSavesATagThatIsPendingUntilTheNextStart() throws Exception {
        LanguageModule module = start();
        JsPromise set = new JsPromise();
        module.setPreferredLocale("cs", set.promise);

        assertEquals(true, set.resolved);
        assertEquals("cs", resolved(module::getPendingLocale));
        // The running language stays en, the default here, until a new start picks up cs.
        assertEquals("en", resolved(module::getPreferredLocale));
        assertEquals("cs", start().getConstants().get("preferredLocale"));
    }

    @Test
    public void anUnsupportedTagIsRejectedAndChangesNothing() throws Exception {
        LanguageModule module = start();
        JsPromise set = new JsPromise();
        module.setPreferredLocale("fr", set.promise);

        // fr is not supported, so the promise rejects and neither the pending nor the saved tag
        // changes.
        assertEquals("INVALID_LANGUAGE", set.error.getString("code"));
        assertNull(resolved(module::getPendingLocale));
        assertEquals("en", start().getConstants().get("preferredLocale"));
    }

    @Test
    @Config(qualifiers = "de")
    public void clearPreferredLocaleForgetsTheSavedAndPendingTag() throws Exception {
        LanguageModule module = start();
        module.setPreferredLocale("cs", new JsPromise().promise);
        module.clearPreferredLocale();

        assertNull(resolved(module::getPendingLocale));
        // With no saved tag the next start falls back to the device's de.
        assertEquals("de", start().getConstants().get("preferredLocale"));
    }

    @Test
    public void theBestLanguageIsTheSavedOneThenTheDevicesThenTheFirstSupported() {
        String[] supported = {"en", "cs", "de"};
        Configuration german = new Configuration();
        german.setLocale(Locale.GERMAN);
        Configuration french = new Configuration();
        french.setLocale(Locale.FRENCH);

        // A saved supported tag wins over the device.
        assertEquals("cs", LanguageModule.getBestSupportedLanguage("cs", supported, german));
        // A saved unsupported tag is skipped in favour of the device language.
        assertEquals("de", LanguageModule.getBestSupportedLanguage("fr", supported, german));
        // With neither usable, the first supported tag, en, is chosen.
        assertEquals("en", LanguageModule.getBestSupportedLanguage(null, supported, french));
    }
}
