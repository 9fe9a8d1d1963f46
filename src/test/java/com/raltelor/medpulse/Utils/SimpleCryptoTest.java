/*
 * Checks that SimpleCrypto gives the same ciphertext for the same text and that decrypt reverses
 * encrypt, including for non-ASCII and empty text. It then checks that SharedPreferenceProvider's
 * encrypted save leaves neither the plain key nor the plain value in the default shared
 * preferences.
 */
package com.raltelor.medpulse.Utils;

import android.preference.PreferenceManager;

import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.RaltelorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SimpleCryptoTest {

    @Test
    public void sameTextGivesSameCipherTextAndDecryptReversesIt() throws Exception {
        // The en dash and check mark make the text multi-byte in UTF-8.
        String text = "Dr. Ana Ruiz – Kardiologie ✓";
        assertEquals(SimpleCrypto.encrypt(text), SimpleCrypto.encrypt(text));
        assertEquals(text, SimpleCrypto.decrypt(SimpleCrypto.encrypt(text)));
        assertEquals("", SimpleCrypto.decrypt(SimpleCrypto.encrypt("")));

        // The encrypted preferences rest on both: the key is found again, the value read back.
        SharedPreferenceProvider.get().saveEncrypted("firstName", "Ana");
        assertEquals("Ana", SharedPreferenceProvider.get().getDecrypted("firstName", ""));
        // Reads the raw default preferences file. containsValue only matches an exact stored value
        // of "Ana".
        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(RaltelorApplication.get()).getAll();
        assertFalse(stored.containsKey("firstName") || stored.containsValue("Ana"));
    }
}
