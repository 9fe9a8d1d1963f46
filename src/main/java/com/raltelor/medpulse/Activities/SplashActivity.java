package com.raltelor.medpulse.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.FileUtils;
import com.raltelor.medpulse.Utils.LogoutHandler;
import com.raltelor.medpulse.Utils.Parsers.OAuthResponseParser;
import com.raltelor.medpulse.Utils.Utilities;
import com.welrafen.wbmdcommons.callbacks.ICallbackEvent;
import com.welrafen.wbmddatacompliance.activities.AcceptActivity;
import com.welrafen.wbmddatacompliance.callbacks.IShowAcceptDialogCallback;
import com.welrafen.wbmddatacompliance.gdpr.GDPRStateManager;
import com.beltenex.imagelibrary.ImageRequestQueue;
import com.beltenex.wbmdproffesionalauthentication.activities.LandingActivity;
import com.beltenex.wbmdproffesionalauthentication.activities.LoginActivity;
import com.beltenex.wbmdproffesionalauthentication.providers.AccountProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity sets up the account and loads the home screen
 */
public class SplashActivity extends BaseActivity {

    /**
     * Request codes for the landing flow and the direct login flow; onActivityResult handles each
     * one differently.
     */
    private final int LOGIN_RESULT = 11101;
    private final int LOGIN_REQUEST = 1011;
    static String TAG = "SplashActivity";
    private boolean goToDebug = false;
    private boolean reloadScreen = false;

    /**
     * Sets up the environment and receivers, then checks whether the GDPR prompt is needed
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Runs first so the debug environments are set before any startup request is made.
        setEnvironment();

        if (getResources().getBoolean(R.bool.isPhone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        //If the user is logging in, they will receive updates about their login in this receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mLoginReceiver,
                new IntentFilter(
                        "com.beltenex.wbmdprofessionalauthentication.login_broadcast_event"));

        //broadcast receiver for GDPR compliance
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(gdprReceiver, new IntentFilter("com.beltenex.android.intent.GDPR_ACCEPT_ACTION"));
        // One receiver handles both GDPR actions, and the single unregisterReceiver in onDestroy
        // removes it for both.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(gdprReceiver, new IntentFilter("com.beltenex.android.intent.GDPR_OPEN_BLOCKER_VIEW"));

        GDPRStateManager gdprStateManager = new GDPRStateManager(getApplicationContext());
        // Startup waits for this callback: either the accept screen opens and startup resumes when
        // gdprReceiver gets the accept broadcast, or it continues here.
        gdprStateManager.shouldShowAcceptancePrompt(new IShowAcceptDialogCallback() {
            @Override
            public void shouldShowAcceptancePromptResult(boolean showDialog) {
                if (showDialog) {
                    Intent intent = new Intent(getApplicationContext(), AcceptActivity.class);
                    intent.putExtra("extra_application_type", "professional");
                    startActivity(intent);
                } else {
                    //no GDPR prompt is needed, so go on with startup
                    performStartUp();
                }
            }
        });
    }

    /**
     * Open the login screen if asked to, otherwise authenticate the user
     */
    private void performStartUp() {
        Intent intent = getIntent();
        boolean goToLogin = false;
        if (intent != null) {
            // The intent from getIntent is normally non-null, and the extra defaults to false.
            goToLogin = intent.getBooleanExtra("com.raltelor.cme.android.EXTRA_GO_TO_LOGIN", goToLogin);
        }
        if (goToLogin) {
            // onActivityResult finishes the splash screen for any result other than RESULT_OK.
            startActivityForResult(new Intent(this, LoginActivity.class), LOGIN_REQUEST);
        } else {
            authenticateUser();
        }
    }

    /**
     * If the user is already logged in, we'll authenticate
     * using their registered credentials.  If the user is
     * not logged in, we start the login process
     */
    private void authenticateUser(){

        if (AccountProvider.isUserLoggedIn(SplashActivity.this)) {
            // Setting this flag makes startHomeActivity open HomeActivity instead of PushActivity.
            SharedPreferenceProvider.get().save("is_notification_shown", true);
            // The local pages are copied before the network check, so they exist on both the
            // online and the offline path.
            onValidLogin();
            if (Utilities.isNetworkAvailable()) {
                //Sign in again with the stored account; log out if authentication fails
                AccountProvider.signIn(SplashActivity.this, new ICallbackEvent<Object, Exception>() {
                    @Override
                    public void onCompleted(Object result) {
                        OAuthResponseParser.parseResponse(result);
                        startHomeActivity();
                    }

                    @Override
                    public void onError(Exception error) {
                        // Only an AuthFailureError found as the cause logs the user out, with the
                        // logout posted to the UI thread; any other error still opens the home
                        // screen.
                        if (error.getCause() instanceof AuthFailureError) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogoutHandler.logout(SplashActivity.this);
                                }
                            });

                        } else {
                            //Just take the user to the home screen
                            startHomeActivity();
                        }

                    }
                });
            } else {
                startHomeActivity();
            }

        } else {
            // With the flag false, startHomeActivity later opens PushActivity with
            // select_home_page_id.
            SharedPreferenceProvider.get().save("is_notification_shown", false);
            startLoginProcess();
        }
    }

    /**
     * Register or login a raltelor account
     */
    private void startLoginProcess() {
        Intent regIntent = new Intent(this, LandingActivity.class);
        regIntent.putExtra("registration_component_debug_setting", false);
        startActivityForResult(regIntent, LOGIN_RESULT);
    }

    /**
     * This lets us know if the user properly logged in or quit out during log in
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_RESULT) {
            // Backing out of the landing screen closes the splash screen.
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
            // This only sets a flag; onResume runs after onActivityResult and opens DebugActivity.
            if (resultCode == LandingActivity.RESULT_DEBUG) {
                goToDebug = true;
            }
        }

        if (requestCode == LOGIN_REQUEST) {
            if (resultCode != Activity.RESULT_OK)
                finish();
        }
    }

    /**
     * Opens the debug screen if it was asked for, or authenticates again after returning from it
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (goToDebug) {
            goToDebug = false;
            // Marks the next resume, after returning from DebugActivity, to authenticate again.
            reloadScreen = true;
            Intent debugIntent = new Intent(SplashActivity.this, DebugActivity.class);
            startActivity(debugIntent);
        } else if (reloadScreen) {
            reloadScreen = false;
            authenticateUser();
        }

        ImageRequestQueue.get(getApplicationContext());
    }

    //onDestroy we need to unregister the receiver
    @Override
    protected void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginReceiver);
        // Both receivers are removed here, one of them registered twice, so this must run on every
        // destroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(gdprReceiver);
        super.onDestroy();
    }

    /**
     * Receives the broadcast of the login event and, on success, goes on to the home screen
     * or logs out if the server reports a conflict.
     */
   private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
           String loginStatus = intent.getStringExtra("com.beltenex.wbmdprofessionalauthentication.login_status");
           if(loginStatus.equals("com.beltenex.wbmdprofessionalauthentication.login_success")) {

               //Grab this string out of the intent.  It will be used to build our json object
               String returnResponse = intent.getStringExtra("com.beltenex.wbmdprofessionalauthentication.login_data");

               JSONObject parsedReturnObject = null;
               try {
                   // On a parse failure the object stays null and is passed to parseResponse as it
                   // is.
                   parsedReturnObject = new JSONObject(returnResponse);
               } catch (JSONException e) {
               }

               int responseCode = OAuthResponseParser.parseResponse(parsedReturnObject);

               //Force the user to login again.  Something happened to their account
               if(responseCode == 3008){
                   LogoutHandler.logout(SplashActivity.this);
               } else {
                   startHomeActivity();
               }
           }
       }


   };

    /**
     * Broadcast receiver for GDPR compliance
     */
    private BroadcastReceiver gdprReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            if (intent != null) {

                action = intent.getAction();

                //Below condition is true if the message broadcasted is for trying to accept the new GDPR.
                if (action != null) {
                    // Accepting resumes the startup that onCreate deferred; tracking follows and
                    // does not gate it.
                    if (action.equals("com.beltenex.android.intent.GDPR_ACCEPT_ACTION")) {

                        //If the user has accepted the terms and hit the accept button, then we need to move forward with performing startup logic.
                        performStartUp();

                        OmnitureManager.get().setBeacon("mp-gdpr-accept");
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        OmnitureManager.get().trackMedpulseAction("mp-gdpr-accept", dataMap);

                        //Below condition is true if the message broadcasted is for opening blockerview.
                    } else if (action.equals("com.beltenex.android.intent.GDPR_OPEN_BLOCKER_VIEW")) {
                        Map<String, String> dataMap = new HashMap<String, String>();
                        dataMap.put("pageName", "gdpr-roadblock");
                        OmnitureManager.get().trackPage(dataMap);
                    }
                }
            }
        }

    };

    private void onValidLogin() {
        // These names match the keys in SettingsWebFragment.getResourceId, which loads the saved
        // file of the same name.
        copyLocalResource("privacy", R.raw.privacy);
        copyLocalResource("terms", R.raw.terms);
        copyLocalResource("faq", R.raw.faq);
        copyLocalResource("about", R.raw.about);
        copyLocalResource("feedback", R.raw.feedback);
    }

    /**
     * Save the raw resource to a local file if it doesn't exist yet
     * @param url file name
     * @param resourceValue resource value
     */
    private void copyLocalResource(String url, int resourceValue){
        try{
            // An existing file is never overwritten, so a changed raw resource does not replace a
            // copy already saved.
            if (!FileUtils.fileExists(url)){
                FileUtils.saveStream(url, getResources().openRawResource(resourceValue));
            }
        }catch(Exception ex){
            // Failure is only logged; SettingsWebFragment then falls back to the raw resource.
            Log.e(TAG, "Error saving local resource" + ex.getMessage());
        }
    }

    //load debug environment
    private void setEnvironment()
    {
        SharedPreferenceProvider preferenceProvider = SharedPreferenceProvider.get();


        String[] services = new String[]{"Feed", "Article", "Service", "Config"};
        for(String service : services){
            // Keys look like "DEBUGConfig_Feed"; a missing key gives an empty value, which is
            // still lowercased and set.
            String value = preferenceProvider.get("DEBUGConfig_" + service, "");
            if(service.equalsIgnoreCase("Article")){
                Constants.Config.setmArticleEnvironment(value.toLowerCase());
            }
            else if(service.equalsIgnoreCase("Feed")){
                Constants.Config.setmFeedEnvironment(value.toLowerCase());
            }
            else if(service.equalsIgnoreCase("Config")){
                Constants.Config.setmConfigEnvironment(value.toLowerCase());
            }
            else if(service.equalsIgnoreCase("Service")){
                Constants.Config.setmServiceEnvironment(value.toLowerCase());
            }
        }
    }

    /**
     * This moves the user to the home activity.
     * It depends on the notification shown value to determine
     * which home activity to show.
     *
     */
    private void startHomeActivity(){
        Intent intent;
        // Defaults to false, which selects PushActivity.
        boolean notificationShown = SharedPreferenceProvider.get().get("is_notification_shown", false);
        if (notificationShown) {
            intent = new Intent(this, HomeActivity.class);
        } else {
            intent = new Intent(this, PushActivity.class);
            intent.putExtra("select_home_page_id", true);
        }
        // Finishing right after the start keeps the splash screen off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
