package com.cyrazo.alibaba.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.notifications.FirebaseTokenSyncManager;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.model.LoginResponse;
import com.cyrazo.alibaba.request.LoginRequest;
import com.cyrazo.alibaba.ui.home.MainActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher. It is not a BaseActivity, because a guest must be able to see it; a saved session
 * skips it and goes straight on to home.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The same rule as the profile screen: an optional leading "+" and 8 to 15 digits.
     */
    private static final String PHONE_REGEX = "^\\+?[0-9]{8,15}$";

    /**
     * Shown when a failed sign-in brings no message of its own; the resources have no login
     * failure text.
     */
    private static final String LOGIN_FAILED_MESSAGE = "تعذر تسجيل الدخول";

    /**
     * These stay null when onCreate finds a session and leaves early. Nothing that uses them runs
     * in that case.
     */
    private EditText phoneInput;
    private EditText passwordInput;
    private CheckBox showPasswordCheckBox;
    private Button loginButton;
    private TextView createAccountText;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before any view is inflated, so a returning user never sees the form.
        if (new SessionManager(this).hasToken()) {
            openHomeAndFinish();
            return;
        }

        setContentView(R.layout.activity_login);
        phoneInput = findViewById(R.id.et_phone);
        passwordInput = findViewById(R.id.et_password);
        showPasswordCheckBox = findViewById(R.id.cb_show_password);
        loginButton = findViewById(R.id.btn_login);
        createAccountText = findViewById(R.id.tv_create_account);
        progressBar = findViewById(R.id.progressBar);

        showPasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // A null transformation shows the password as plain text.
            passwordInput.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
            // Changing the transformation moves the cursor to the start; it is put back at the end.
            passwordInput.setSelection(passwordInput.getText().length());
        });
        loginButton.setOnClickListener(v -> login());
        createAccountText.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
    }

    /**
     * Checks run in order and stop at the first failure: both fields required, then the phone
     * format. Only then is a request sent.
     */
    private void login() {
        String phone = phoneInput.getText().toString().trim();
        // The password is not trimmed, as on the profile screen: spaces count.
        String password = passwordInput.getText().toString();

        // Every empty field gets its own error mark, but there is only one Toast.
        if (phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_validation_required, Toast.LENGTH_SHORT).show();
            if (phone.isEmpty()) {
                phoneInput.setError(getString(R.string.login_validation_required));
            }
            if (password.isEmpty()) {
                passwordInput.setError(getString(R.string.login_validation_required));
            }
            return;
        }

        // The phone was trimmed, but inner spaces still fail. For example, "+12345678" (8 digits)
        // passes, while "1234567" and "123 45678" fail.
        if (!phone.matches(PHONE_REGEX)) {
            phoneInput.setError(getString(R.string.login_validation_phone));
            Toast.makeText(this, R.string.login_validation_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until a callback runs, so a second tap cannot send a second
        // login.
        setLoading(true);
        ApiClient.getInstance().getApiService().login(new LoginRequest(phone, password))
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                        // Called first in both callbacks, so the button comes back whatever the
                        // outcome.
                        setLoading(false);
                        if (!response.isSuccessful()) {
                            // A wrong phone or password comes back as an HTTP error carrying the
                            // server's message.
                            String message = ApiErrorParser.extractMessage(response, LOGIN_FAILED_MESSAGE);
                            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        LoginResponse body = response.body();
                        // A 2xx reply can still refuse. A false status, no data, or a blank token
                        // counts as failure, and nothing is saved.
                        if (body == null || !body.isStatus() || body.getData() == null
                                || body.getData().getToken() == null || body.getData().getToken().trim().isEmpty()) {
                            Toast.makeText(LoginActivity.this, LOGIN_FAILED_MESSAGE, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Must come before home opens. Home is a BaseActivity and, without a
                        // session, sends the user straight back here.
                        startSession(body.getData());
                        Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                        openHomeAndFinish();
                    }

                    @Override
                    public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                        setLoading(false);
                        // onFailure means no usable reply at all (for example, no network). The
                        // exception's text is shown when it has one.
                        Toast.makeText(LoginActivity.this,
                                t.getMessage() == null ? LOGIN_FAILED_MESSAGE : t.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The session is saved and the token handed to ApiClient before the push token is registered,
     * since that request needs both.
     */
    private void startSession(LoginResponse.LoginData data) {
        new SessionManager(this).saveSession(data.getToken());
        ApiClient.setAuthToken(data.getToken());
        FirebaseTokenSyncManager.registerCurrentToken(this);
    }

    /**
     * finish drops login from the back stack, so Back from home does not return here.
     */
    private void openHomeAndFinish() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void setLoading(boolean loading) {
        loginButton.setEnabled(!loading);
        loginButton.setText(loading ? R.string.login_loading : R.string.login_button);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
