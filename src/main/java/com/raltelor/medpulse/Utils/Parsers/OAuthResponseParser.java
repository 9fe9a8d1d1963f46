/*
 * Turns a login JSON reply into a result code and persists what it carries. parseResponse is the
 * entry point. It calls parseOAuthResponse to read the status, error and cookie names. On success
 * it saves the matching Set-Cookie parts and builds a UserProfile whose fields are also written to
 * encrypted preferences, then sets that profile on the application and stores the ad-targeting
 * values, the token and the LiveFyre personas. The result is 3009 on success, 3007 or 3008 on
 * failure, and -1 when the input is not a JSONObject.
 */
package com.raltelor.medpulse.Utils.Parsers;

import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.LiveFyrePersona;
import com.raltelor.medpulse.Models.UserProfile;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Utils.Database.LiveFyreDatabase;
import com.welrafen.wbmdcommons.extensions.StringExtensions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthResponseParser {


    static String TAG = "OAuthResponseParser";

    /**
     * Null input still gets a response object, with error code 0 and a message. Status 0 is the
     * failure signal: it yields errorCode plus errorMessage, or "Unknown Error" when that is
     * empty, so callers can key on a non-empty error string. Any exception is swallowed and the
     * partly filled object is returned.
     */
    public static OAuthResponse parseOAuthResponse(JSONObject jsonObject) {

        OAuthResponse oAuthResponse = null;
        try {
            if (jsonObject != null) {
                oAuthResponse = new OAuthResponse();
            } else {
                oAuthResponse = new OAuthResponse();
                oAuthResponse.setErrorCode(0);
                oAuthResponse.setErrorString("Unable to parse login response");
                return oAuthResponse;
            }
            int status = jsonObject.optInt("status");
            if (status == 0) {
                int errorCode = jsonObject.optInt("errorCode");
                String errorString = jsonObject.optString("errorMessage");
                String message = "";
                if (StringExtensions.isNotEmpty(errorString)) {
                    message = errorString;
                } else {
                    message = "Unknown Error";
                }
                oAuthResponse.setErrorCode(errorCode);
                oAuthResponse.setErrorString(message);
                return oAuthResponse;
            }
            oAuthResponse.setStatus(status);
            // Empty names are dropped, and the list is set only when the array has entries.
            JSONArray cookieNames = jsonObject.optJSONArray("cookiename");
            if (cookieNames != null && cookieNames.length() > 0) {
                List<String> oassCookieNames = new ArrayList<>();
                for (int i = 0; i < cookieNames.length(); i++) {
                    if (StringExtensions.isNotEmpty(cookieNames.getString(i))) {
                        oassCookieNames.add(cookieNames.getString(i));
                    }
                }
                oAuthResponse.setCookieNames(oassCookieNames);
            }
            oAuthResponse.setToken(jsonObject.optString("token"));
        } catch (Exception e) {
        }

        return oAuthResponse;
    }


    /**
     * Each profile field is written to encrypted preferences under its key and also copied into
     * the returned UserProfile. A null object or a missing "profile" yields an empty profile with
     * nothing stored.
     */
    private static UserProfile getUserProfile(JSONObject jsonObject) throws Exception {

        UserProfile userProfile = new UserProfile();
        UserProfile.UserProfession profession = userProfile.getProfessionProfile();
        UserProfile.BasicInfo basicInfo = userProfile.getBasicProfile();
        if (jsonObject != null) {
            JSONObject profile = jsonObject.optJSONObject("profile");
            if (profile != null) {

                storeProfileValue("homepageId", profile.optString("hpid"));

                profession.setOccupationId(storeProfileValue("workOccupation", profile.optString("occid")));
                profession.setOccupation(storeProfileValue("userOccupationString", profile.optString("occdesc")));
                profession.setProfessionId(storeProfileValue("workProfession", profile.optString("profid")));
                profession.setProfession(storeProfileValue("userProfessionString", profile.optString("profdesc")));
                profession.setSpecialityId(storeProfileValue("userSpecialty", profile.optString("spid")));
                profession.setSpeciality(storeProfileValue("userSpecialtyString", profile.optString("spdesc")));
                // optInt gives 0 for a missing guid, so the raw id stored is then "0".
                String userId = storeProfileValue("userGuid", "" + profile.optInt("guid"));
                String localUserId = userId;
                // the stored user id is the guid multiplied by 27
                try {
                    // Example: guid 1234 becomes "33318". If parsing fails, the raw id is kept.
                    localUserId = "" + (Long.parseLong(userId) * 27);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                basicInfo.setUserId(localUserId);
                // This overwrites the raw guid saved under the same key above, so the multiplied
                // id is what stays stored.
                SharedPreferenceProvider.get().saveEncrypted("userGuid", localUserId);
                basicInfo.setFirstName(storeProfileValue("firstName", profile.optString("fn")));
                basicInfo.setLastName(storeProfileValue("lastName", profile.optString("ln")));

                JSONArray contacts = profile.optJSONArray("contact");
                if (contacts != null && contacts.length() > 0) {
                    for (int idx = 0; idx < contacts.length(); idx++) {
                        JSONObject contactObj = contacts.optJSONObject(idx);
                        // Only the first contact with type id 1 supplies country and state; the
                        // break stops later matches from overwriting them.
                        if (contactObj != null && contactObj.optInt("cntctypeid") == 1) {
                            profession.setCountryCode(storeProfileValue("workCountr", contactObj.optString("co")));
                            profession.setState(storeProfileValue("workState", contactObj.optString("st")));
                            break;
                        }
                    }
                }
            }
        }
        return userProfile;
    }

    /**
     * Saves a non-null value under the key and returns it so it can feed a setter directly. Null
     * saves nothing and returns an empty string. Storage or encryption failures propagate to the
     * caller.
     */
    private static String storeProfileValue(String pref, String val) throws Exception {
        if (val != null) {
            SharedPreferenceProvider.get().saveEncrypted(pref, val);
            return val;
        } else {
            return "";
        }
    }

    /**
     * Parse the Login response
     */
    public static int parseResponse(Object resp) {
        if (resp != null && resp instanceof JSONObject) {
            JSONObject parsedResp = (JSONObject) resp;
            OAuthResponse oAuthResponse = parseOAuthResponse(parsedResp);
            if (oAuthResponse != null) {
                // An error string is set only on parseOAuthResponse's failure paths, so a
                // non-empty one means failure unless the code is 200. Code 101 maps to 3008 and
                // any other code to 3007.
                if (oAuthResponse.getErrorCode() != 200 && StringExtensions.isNotEmpty(oAuthResponse.getErrorString())) {
                    if (oAuthResponse.getErrorCode() == 101) {
                        return 3008;
                    } else {
                        return 3007;
                    }
                } else {
                    // Cookies are saved before the profile, so they stay stored even if a later
                    // step throws and the result becomes 3008.
                    saveCookies(parsedResp, oAuthResponse);
                    try {
                        UserProfile session = getUserProfile(parsedResp);
                        RaltelorApplication.get().setUser(session);
                        // A missing "adTargeting" gives null here, so no target list is stored and the
                        // login goes on.
                        JSONArray adTargeting = parsedResp.optJSONArray("adTargeting");
                        if (adTargeting != null && adTargeting.length() > 0) {
                            for (int i = 0; i < adTargeting.length(); i++) {
                                // Only the first entry whose siteOn is "2001" supplies its tid. A
                                // non-object entry throws, and the method returns 3008.
                                if (adTargeting.getJSONObject(i).optString("siteOn").equals("2001")) {
                                    storeProfileValue("targetLists", adTargeting.getJSONObject(i).optString("tid"));
                                    break;
                                }
                            }
                        }
                        storeProfileValue("adSegvars", parsedResp.optString("profilesegvar"));
                        storeProfileValue("token", oAuthResponse.getToken());
                        SharedPreferenceProvider.get().save("should_increment", true);
                        int afterLoginResult = 3009;
                        
                        // A missing "livefyreUsers" stores no personas; the login still gives 3009.
                        saveLivefyreUsers(parsedResp);

                        return afterLoginResult;
                    } catch (Exception ex) {

                        // Any failure while storing the profile, targeting or personas yields
                        // 3008, though values saved before the failure remain.
                        return 3008;

                    }
                }
            } else {

                return 3007;
            }
        } else {

            // -1 marks input that is null or not a JSONObject.
            return -1;
        }
    }


    /**
     * Stored personas are cleared first, so an absent or empty array leaves none in the database.
     * The application's persona list is replaced only when the array has entries. Each entry with
     * both fields has its tokens saved and is added to the list.
     */
    private static void saveLivefyreUsers(JSONObject parsedResp) throws Exception {
        if (parsedResp == null) {
            return;
        }

        LiveFyreDatabase.clearAll();
        JSONArray livefyreUsers = parsedResp.optJSONArray("livefyreUsers");
        if(livefyreUsers != null && livefyreUsers.length() > 0) {
            List<LiveFyrePersona> personas = new ArrayList<>();
            for(int i = 0 ; i < livefyreUsers.length() ; i++) {
                // getJSONObject throws on a non-object entry, which makes parseResponse return
                // 3008.
                JSONObject user = livefyreUsers.getJSONObject(i);
                String displayName = user.optString("displayName");
                String authToken = user.optString("authToken");

                if(displayName != null && authToken != null) {
                    LiveFyrePersona persona = new LiveFyrePersona();
                    persona.authToken = authToken;
                    persona.displayName = displayName;
                    LiveFyreDatabase.saveTokens(persona, "");

                    personas.add(persona);
                }

            }
            RaltelorApplication.get().setLiveFyrePersonas(personas);
        }
    }


    /**
     * Keeps each ';'-separated part of the Set-Cookie header that contains any expected name as a
     * substring, joined with "; ". Example: header "sid=1; Path=/; uid=2" with names [sid, uid]
     * gives "sid=1;  uid=2; ", since split parts keep their leading space. A part containing two
     * names is appended twice. Nothing is stored when the header or the name list is empty.
     */
    private static void saveCookies(JSONObject parsedResponse, OAuthResponse oAuthResponse) {
        if (parsedResponse == null || oAuthResponse == null) {
            return;
        }

        String cookies = getResponseCookies(parsedResponse);
        String[] sCookies = null;
        if (cookies != null && !cookies.isEmpty()) {
            sCookies = cookies.split(";");

        }
        if (sCookies != null && sCookies.length > 0) {
            List<String> cookieNames = oAuthResponse.getCookieNames();
            if (cookieNames != null && cookieNames.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (String name : cookieNames) {
                    for (int i = 0; i < sCookies.length; i++) {
                        if (sCookies[i].contains(name)) {
                            sb.append(sCookies[i] + "; ");
                        }
                    }
                }

                try {
                    // Storage errors are ignored so the login flow continues.
                    SharedPreferenceProvider.get().saveEncrypted("pref_cookie", sb.toString());
                } catch (Exception e) {
                    //NO OP
                }
            }
        }
    }

    /**
     * Reads headers.Set-Cookie as one string. A missing "headers" object makes getJSONObject
     * throw, which gives an empty string; a missing header key also gives an empty string through
     * optString.
     */
    private static String getResponseCookies(JSONObject jsonObject) {

        String cookies = "";
        if (jsonObject != null) {
            try {
                JSONObject headers = jsonObject.getJSONObject("headers");
                if (headers != null) {
                    cookies += headers.optString("Set-Cookie");
                }

            } catch (JSONException e) {
                cookies = "";
            }
        }
        return cookies;
    }
}
