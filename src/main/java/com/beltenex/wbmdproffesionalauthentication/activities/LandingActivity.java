package com.beltenex.wbmdproffesionalauthentication.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.beltenex.logging.Trace;
import com.beltenex.wbmdproffesionalauthentication.R;
import com.beltenex.wbmdprofessionalenvironmentswitcher.ProfEnvironmentManager;
import com.beltenex.wbmdprofessionalenvironmentswitcher.constants.EnvironmentNames;
import com.welrafen.wbmdcommons.extensions.StringExtensions;

/**
 * First screen for a signed-out user: sign in, or register on the service's web page. Returns
 * RESULT_OK after a sign-in, RESULT_CANCELED when left with Back, and RESULT_DEBUG when the debug
 * entry (shown only with the debug setting extra) is chosen.
 */
public class LandingActivity extends BaseActivity {

    private static final String TAG = "LandingActivity";
    public static final String EXTRA_DEBUG_SETTING = "registration_component_debug_setting";
    public static final int RESULT_DEBUG = 11011;
    private static final int REQUEST_LOGIN = 1;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.auth_landing);
        setTitleEmpty();

        findViewById(R.id.auth_landing_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(LandingActivity.this, LoginActivity.class), REQUEST_LOGIN);
            }
        });

        findViewById(R.id.auth_landing_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRegistration();
            }
        });

        View debugButton = findViewById(R.id.auth_landing_debug);
        debugButton.setVisibility(getIntent().getBooleanExtra(EXTRA_DEBUG_SETTING, false) ? View.VISIBLE : View.GONE);
        debugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_DEBUG);
                finish();
            }
        });
    }

    /**
     * Registration happens on the service's web page, in the browser.
     */
    private void openRegistration() {
        String url = ProfEnvironmentManager.getUrl(this, EnvironmentNames.REGISTER_URL);
        try {
            if (StringExtensions.isNullOrEmpty(url)) {
                throw new ActivityNotFoundException("No registration URL");
            }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Trace.e(TAG, "Cannot open registration: " + e.getMessage());
            ErrorDialog dialog = new ErrorDialog();
            dialog.setErrorMsg(getString(R.string.auth_register_unavailable));
            dialog.show(getSupportFragmentManager(), "auth_error");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
