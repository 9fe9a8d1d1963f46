package com.beltenex.wbmdproffesionalauthentication.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.beltenex.wbmdproffesionalauthentication.R;
import com.beltenex.wbmdproffesionalauthentication.providers.AccountProvider;
import com.welrafen.wbmdcommons.callbacks.ICallbackEvent;
import com.welrafen.wbmdcommons.extensions.StringExtensions;

import org.json.JSONObject;

/**
 * User name and password form. A successful sign-in (AccountProvider also broadcasts it to the
 * app) returns RESULT_OK; a refused one shows the service's message in an ErrorDialog.
 */
public class LoginActivity extends BaseActivity {

    private EditText mUsername;
    private EditText mPassword;
    private View mSubmit;
    private View mProgress;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.auth_login);
        setCustomTitle(getString(R.string.auth_login_title));

        mUsername = (EditText) findViewById(R.id.auth_login_username);
        mPassword = (EditText) findViewById(R.id.auth_login_password);
        mSubmit = findViewById(R.id.auth_login_submit);
        mProgress = findViewById(R.id.auth_login_progress);

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });
    }

    private void submit() {
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString();
        if (StringExtensions.isNullOrEmpty(username) || StringExtensions.isNullOrEmpty(password)) {
            showError(getString(R.string.auth_login_missing_fields));
            return;
        }
        setBusy(true);
        AccountProvider.signIn(this, username, password, new ICallbackEvent<JSONObject, Exception>() {
            @Override
            public void onCompleted(JSONObject result) {
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(Exception error) {
                setBusy(false);
                showError(error.getMessage());
            }
        });
    }

    private void setBusy(boolean busy) {
        mSubmit.setEnabled(!busy);
        mProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        ErrorDialog dialog = new ErrorDialog();
        dialog.setTitle(getString(R.string.auth_login_error_title));
        dialog.setErrorMsg(message);
        dialog.show(getSupportFragmentManager(), "auth_error");
    }
}
