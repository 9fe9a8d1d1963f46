/*
 * Holds string values for environment settings: five URL keys, plus the choices for each
 * environment group, which the get*Options methods return as arrays in a fixed order.
 */
package com.beltenex.wbmdprofessionalenvironmentswitcher.constants;

public class EnvironmentNames {
    public static final String EMAIL_VALIDATION_URL = "WBMD_EMAIL_VALIDATION";
    public static final String LOGIN_URL = "WBMD_LOGIN_URL";
    public static final String PASSWORD_RESET_URL = "WBMD_PASSWORD_RESET";
    public static final String REGISTER_URL = "WBMD_REGISTER_URL";
    public static final String REGISTRATION_DATA_URL = "WBMD_REGISTRATION_DATA_URL";

    /**
     * Values repeat across groups, so a bare value does not tell you its group: PROD appears in
     * service, ad and content, QA in ad and content, and STAGING in ad and service.
     */
    public static final String SERVICE_PROD = "PROD";
    public static final String SERVICE_QA00 = "QA00";
    public static final String SERVICE_QA01 = "QA01";
    public static final String SERVICE_QA02 = "QA02";
    public static final String SERVICE_PERF = "PERF";

    public static final String AD_PROD = "PROD";
    public static final String AD_QA = "QA";
    public static final String AD_STAGING = "STAGING";

    public static final String SERVICE_STAGING = "STAGING";
    public static final String SERVICE_DEV = "DEV";

    public static final String CONTENT_PROD = "PROD";
    public static final String CONTENT_QA = "QA";
    public static final String CONTENT_SANDBOX = "SANDBOX";
    public static final String CONTENT_BIZDEV = "BIZDEV";

    /**
     * Each call builds a new array, so a caller may change its copy without affecting later calls.
     */
    public static String[] getServiceOptions(){
        return new String[] {SERVICE_PROD, SERVICE_QA00, SERVICE_QA01, SERVICE_QA02, SERVICE_PERF};
    }

    public static String[] getAdOptions(){
        return new String[] {AD_PROD, AD_QA, AD_STAGING};
    }

    /**
     * Feed choices reuse the service constants but leave out PERF and add STAGING and DEV, giving
     * six entries.
     */
    public static String[] getFeedOptions(){
        return new String[] {SERVICE_PROD, SERVICE_QA00, SERVICE_QA01, SERVICE_QA02, SERVICE_STAGING,
                SERVICE_DEV};
    }

    public static String[] getContentOptions(){
        return new String[] {CONTENT_PROD, CONTENT_QA, CONTENT_SANDBOX, CONTENT_BIZDEV};
    }
}
