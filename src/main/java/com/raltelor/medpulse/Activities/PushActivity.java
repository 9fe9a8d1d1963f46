package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.raltelor.medpulse.Fragments.PushFragment;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;

/**
 * Phone screen for the push notification preferences. Opened from the drawer it shows an Up
 * button; opened after the first sign-in ("select_home_page_id") it is an onboarding step that
 * continues to HomeActivity.
 */
public class PushActivity extends BaseActivity {

    private static final String PUSH_FRAGMENT_TAG = "PUSH_FRAGMENT";
    private static final int MENU_CONTINUE = 1;

    private boolean mIsOnboarding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.isPhone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Intent intent = getIntent();
        mIsOnboarding = intent.getBooleanExtra("select_home_page_id", false);
        boolean showUp = intent.getBooleanExtra(Constants.BUNDLE_SHOW_UP, false);
        getSupportActionBar().setTitle(getString(R.string.SETTINGS_NOTIFICATION_PREFERENCES));
        getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);

        if (getSupportFragmentManager().findFragmentByTag(PUSH_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new PushFragment(), PUSH_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mIsOnboarding) {
            MenuItem item = menu.add(Menu.NONE, MENU_CONTINUE, Menu.NONE, R.string.alert_ok);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CONTINUE:
                continueToHome();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (mIsOnboarding) {
            continueToHome();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Ends the onboarding step: the preferences are shown once, later starts go straight home.
     */
    private void continueToHome() {
        SharedPreferenceProvider.get().save("is_notification_shown", true);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
