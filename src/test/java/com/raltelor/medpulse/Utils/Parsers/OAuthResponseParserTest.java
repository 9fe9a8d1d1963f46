/*
 * Calls the static OAuthResponseParser.parseResponse with a JSONObject or with raw text and checks
 * its return code. It also checks what lands in SharedPreferenceProvider and RaltelorApplication.
 * Refused logins must leave the token and profile empty. A full login must store the id, profile,
 * cookie and token even when target lists and personas are absent.
 */
package com.raltelor.medpulse.Utils.Parsers;

import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.RaltelorApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The login answer as the sign-in service sends it (fields of stubs/server/data/users.json).
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthResponseParserTest {

    @Test
    public void refusedLoginGivesLogoutCodeForAnExpiredSessionOnlyAndStoresNothing() throws Exception {
        // errorCode 101 is expected to give 3008 and errorCode 100 to give 3007. The codes are
        // compared exactly.
        assertEquals(3008, OAuthResponseParser.parseResponse(new JSONObject("{status:0, errorCode:101, errorMessage:'Your session has expired.'}")));
        assertEquals(3007, OAuthResponseParser.parseResponse(new JSONObject("{status:0, errorCode:100, errorMessage:'Username or password are invalid'}")));
        // The text overload: status 1 with no token or profile gives -1.
        assertEquals(-1, OAuthResponseParser.parseResponse("{status:1}"));
        // This runs after all three calls, so none of them may have stored a token or a profile.
        assertEquals("", SharedPreferenceProvider.get().getDecrypted("token", ""));
        assertNull(RaltelorApplication.get().getUserProfile());
    }

    @Test
    public void loginWithoutAdTargetingOrPersonasStillSignsTheUserIn() throws Exception {
        // The answer has no target lists and no personas. cookiename is an array whose second
        // entry is empty.
        JSONObject login = new JSONObject("{status:1, errorCode:200, errorMessage:'', token:'t-1',"
                + " cookiename:['medpulse_session', ''], headers:{'Set-Cookie':'medpulse_session=t-1; Path=/; HttpOnly'},"
                + " profile:{guid:1000003, fn:'Lena', ln:'Vogel', spdesc:'Neurology', contact:[{cntctypeid:1, co:'DE', st:'BE'}]}}");

        assertEquals(3009, OAuthResponseParser.parseResponse(login));
        assertEquals("27000081", RaltelorApplication.get().getLoggedInUserId());
        assertEquals("DE", RaltelorApplication.get().getUserProfile().getProfessionProfile().getCountryCode());
        // Only the name=value pair from Set-Cookie is kept, followed by "; ". Path and HttpOnly
        // are left out.
        assertEquals("medpulse_session=t-1; ", SharedPreferenceProvider.get().getDecrypted("pref_cookie", ""));
        assertEquals("t-1", SharedPreferenceProvider.get().getDecrypted("token", ""));
        // getDecrypted with the default "" returns empty whether the value was stored empty or
        // never stored.
        assertEquals("", SharedPreferenceProvider.get().getDecrypted("targetLists", ""));
        assertNull(RaltelorApplication.get().getLiveFyrePersonas());
    }
}
