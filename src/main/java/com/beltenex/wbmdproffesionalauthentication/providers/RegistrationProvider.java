package com.beltenex.wbmdproffesionalauthentication.providers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltenex.logging.Trace;
import com.beltenex.wbmdproffesionalauthentication.utilities.VolleyErrorConverter;
import com.beltenex.wbmdprofessionalenvironmentswitcher.ProfEnvironmentManager;
import com.beltenex.wbmdprofessionalenvironmentswitcher.constants.EnvironmentNames;
import com.welrafen.wbmdcommons.callbacks.ICallbackEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the registration lists of the sign-in service: the professions offered per country and
 * the specialties of each profession, as name to code maps. They are empty until
 * loadRegistrationData has answered.
 */
public class RegistrationProvider {

    private static final String TAG = "RegistrationProvider";
    private static RegistrationProvider sInstance;

    private final Context mContext;
    private volatile JSONObject mData = new JSONObject();

    private RegistrationProvider(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized RegistrationProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RegistrationProvider(context);
        }
        return sInstance;
    }

    /**
     * Fetches the lists; the callback gets the whole answer, or the error text.
     */
    public void loadRegistrationData(final ICallbackEvent<JSONObject, String> callback) {
        String url = ProfEnvironmentManager.getUrl(mContext, EnvironmentNames.REGISTRATION_DATA_URL);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mData = response;
                        callback.onCompleted(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Trace.e(TAG, "Registration data failed: " + error);
                        callback.onError(VolleyErrorConverter.exceptionToMessage(new Exception(error.toString())));
                    }
                });
        AccountProvider.getRequestQueue(mContext).add(request);
    }

    /**
     * @param country country code, e.g. "us"
     * @return profession name to code; empty, never null
     */
    public Map<String, String> getAvailableProfessions(String country) {
        JSONObject professions = mData.optJSONObject("professions");
        return toMap(professions == null || country == null ? null : professions.optJSONArray(country.toLowerCase()));
    }

    /**
     * @param profCode profession code
     * @return specialty name to code; empty, never null
     */
    public Map<String, String> getSpeciality(String profCode) {
        JSONObject specialties = mData.optJSONObject("specialties");
        return toMap(specialties == null || profCode == null ? null : specialties.optJSONArray(profCode));
    }

    private static Map<String, String> toMap(JSONArray entries) {
        Map<String, String> map = new LinkedHashMap<>();
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null) {
                    map.put(entry.optString("name"), entry.optString("code"));
                }
            }
        }
        return map;
    }
}
