package com.beltenex.wbmdprofessionalenvironmentswitcher;

import com.beltenex.wbmdprofessionalenvironmentswitcher.constants.EnvironmentNames;
import com.raltelor.medpulse.Utils.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * URL templates of the authentication service, by EnvironmentNames key. ProfEnvironmentManager
 * fills "%1$s" with the suffix of the saved service environment ("" for PROD, ".qa01" ...); the
 * one sign-in service at Constants.SERVER takes it as its "env" parameter.
 */
public class ProfEnvironmentData {

    private final Map<String, String> mUrls = new HashMap<>();

    public ProfEnvironmentData() {
        String auth = Constants.SERVER + "/auth";
        mUrls.put(EnvironmentNames.LOGIN_URL, auth + "/login?env=%1$s");
        mUrls.put(EnvironmentNames.REGISTER_URL, auth + "/register?env=%1$s");
        mUrls.put(EnvironmentNames.REGISTRATION_DATA_URL, auth + "/registrationdata?env=%1$s");
    }

    /**
     * @return the template for the key, or null for a key with no URL
     */
    public String getUrl(String key) {
        return mUrls.get(key);
    }
}
