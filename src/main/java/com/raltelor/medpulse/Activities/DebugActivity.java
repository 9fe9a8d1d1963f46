package com.raltelor.medpulse.Activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import com.raltelor.medpulse.Fragments.DebugFragment;
import com.raltelor.medpulse.R;

/**
 * Phone screen for the debug settings (environments, caches, GDPR); hosts DebugFragment.
 */
public class DebugActivity extends BaseActivity {

    private static final String DEBUG_FRAGMENT_TAG = "DEBUG_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.isPhone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setTitle("Debug");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getSupportFragmentManager().findFragmentByTag(DEBUG_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new DebugFragment(), DEBUG_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
