package com.beltenex.wbmdprofessionalenvironmentswitcher;

import android.content.Context;
import android.content.SharedPreferences;

import com.beltenex.wbmdprofessionalenvironmentswitcher.constants.EnvironmentType;

public class ProfEnvironmentManager {

    /**
     * The same file name is used for saving and reading, so renaming it would lose every stored
     * selection.
     */
    final private static String fileName = "professional.environment.manager.shared.preferences";

    /**
     * Saves user environment selection
     * @param context required for finding shared preferences
     * @param environment new value meant to replace the old one
     * @param type is the options that user selected from, e.g. content, feed, service, etc. We
     *             use this value to find the right Shared Preferences variable
     */
    public static void saveEnvironment(Context context, String environment, EnvironmentType type){
        // A null argument silently does nothing and leaves any earlier selection in place.
        if(context == null || environment == null || type == null)
            return;

        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // There is no default branch, so an unlisted type commits an empty edit.
        switch (type){
            case content:
                editor.putString("professional.environment.content.env", environment);
                break;
            case feed:
                editor.putString("professional.environment.feed.env", environment);
                break;
            case service:
                editor.putString("professional.environment.service.env", environment);
                break;
            case ad:
                editor.putString("professional.environment.ad.env", environment);
                break;
            case market:
                editor.putString("professional.environment.market.env", environment);
                break;
        }

        // commit() writes synchronously, so a read right after this call returns the new value.
        editor.commit();
    }

    /**
     * Gets name of saved environment selection
     * @param context required for using shared preferences
     * @param type of item type we want to get environment for. For example "content",
     *             "feed", "service", etc.
     * @return saved environment name, "PROD" if nothing is saved
     */
    public static String getSavedEnvironment(Context context, EnvironmentType type){
        // A null argument gives "PROD", the same answer as when nothing has been saved.
        if(context == null || type == null)
            return "PROD";

        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        switch (type){
            case content:
                return sharedPreferences.getString("professional.environment.content.env", "PROD");
            case feed:
                return sharedPreferences.getString("professional.environment.feed.env", "PROD");
            case service:
                return sharedPreferences.getString("professional.environment.service.env", "PROD");
            case ad:
                return sharedPreferences.getString("professional.environment.ad.env", "PROD");
            case market:
                return sharedPreferences.getString("professional.environment.market.env", "PROD");
            default:
                break;
        }

        return "PROD";
    }

    /**
     * Get saved url based on current environment selection (Shared Preferences)
     * @param context to get shared preferences
     * @param key of desired url
     * @return URL in string
     */
    public static String getUrl(Context context, String key){
        if(context == null)
            return "";

        String data = new ProfEnvironmentData().getUrl(key);

        // Both a missing key and an empty template give "".
        if(data == null || data.isEmpty())
            return "";

        /*
        All environments except of PROD get url suffix ".environmentName", e.g. ".qa01".
        "%1$s" in the url gets replaced by that suffix.

        For production we keep the suffix empty, "". For other environments, e.g. QA we have suffix
        of ".qa00 or .qa01, etc.
         */

        String suffix = "";
        // Only the service selection decides the suffix. An unlisted saved value leaves it at "",
        // the same as PROD.
        switch (ProfEnvironmentManager.getSavedEnvironment(context, EnvironmentType.service)){
            case "PROD":
                suffix = "";
                break;
            case "QA00":
                suffix = ".qa00";
                break;
            case "QA01":
                suffix = ".qa01";
                break;
            case "QA02":
                suffix = ".qa02";
                break;
            case "PERF":
                suffix = ".perf";
                break;
        }

        // data is a format pattern. For example, "host%1$s/path" with QA01 saved becomes
        // "host.qa01/path".
        return String.format(data, suffix);
    }

    /**
     * This is the same mapping as the suffix in getUrl, and it returns values like ".qa00", or ""
     * for PROD, an unlisted value or a null context.
     */
    public static String getUrlPrefixForServiceEnv(Context context){
        String prefix = "";
        if(context == null)
            return prefix;

        switch (ProfEnvironmentManager.getSavedEnvironment(context, EnvironmentType.service)){
            case "PROD":
                prefix = "";
                break;
            case "QA00":
                prefix = ".qa00";
                break;
            case "QA01":
                prefix = ".qa01";
                break;
            case "QA02":
                prefix = ".qa02";
                break;
            case "PERF":
                prefix = ".perf";
                break;
        }

        return prefix;
    }

}
