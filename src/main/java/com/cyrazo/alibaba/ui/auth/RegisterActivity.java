/*
 * Collects name, phone, an optional address, the password and its confirmation, plus an optional
 * picture, checks them locally and posts them as a multipart form. Text values become text/plain
 * parts, and the picture is copied through the content resolver into a cache file before upload.
 * selectedImageUri is the only state shared between the picker callback and register(). When the
 * reply carries a non-blank token, the session is stored, ApiClient gets the token, the push token
 * is registered and home opens in a fresh task.
 */
package com.cyrazo.alibaba.ui.auth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.notifications.FirebaseTokenSyncManager;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.model.LoginResponse;
import com.cyrazo.alibaba.ui.home.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates an account from login's link. The reply is the same as login's, so a new customer is
 * signed in at once.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * The same phone rule as login and the profile screen.
     */
    private static final String PHONE_REGEX = "^\\+?[0-9]{8,15}$";
    /**
     * Content type for every text part of the multipart form.
     */
    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain");

    private EditText nameInput;
    private EditText phoneInput;
    private EditText addressInput;
    private EditText passwordInput;
    private EditText passwordConfirmationInput;
    private ImageView profilePreview;
    private Button pickImageButton;
    private Button registerButton;
    private TextView goToLoginText;
    private ProgressBar progressBar;
    /**
     * Null until the picker returns a picture; register() reads it to decide whether to build an
     * image part.
     */
    private Uri selectedImageUri;

    /**
     * Registered as a field initializer, which meets the platform rule that result launchers must
     * be registered before the activity is started.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // A cancelled picker keeps the earlier selection.
                if (uri != null) {
                    // Only the URI is kept here; its content is read later, when register() copies
                    // it into the cache.
                    selectedImageUri = uri;
                    profilePreview.setImageURI(uri);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        nameInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_phone);
        addressInput = findViewById(R.id.et_address);
        passwordInput = findViewById(R.id.et_password);
        passwordConfirmationInput = findViewById(R.id.et_password_confirmation);
        profilePreview = findViewById(R.id.iv_profile_preview);
        pickImageButton = findViewById(R.id.btn_pick_image);
        registerButton = findViewById(R.id.btn_register);
        goToLoginText = findViewById(R.id.tv_go_to_login);
        progressBar = findViewById(R.id.progressBar);

        pickImageButton.setOnClickListener(v -> imagePickerLauncher.launch("image/*"));
        registerButton.setOnClickListener(v -> register());
        // Login is still underneath, since it opened this screen without finishing.
        goToLoginText.setOnClickListener(v -> finish());
    }

    /**
     * Runs the checks in order, builds the optional image part, then sends the form; every early
     * return happens before setLoading(true), so a rejected form leaves the button usable.
     */
    private void register() {
        String name = nameInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String address = addressInput.getText().toString().trim();
        // Passwords are not trimmed, as on the profile screen.
        String password = passwordInput.getText().toString();
        String confirmation = passwordConfirmationInput.getText().toString();

        // The address is the only optional field. The rules run in order and only the first
        // failing one is reported.
        if (name.isEmpty() || phone.isEmpty() || password.isEmpty() || confirmation.isEmpty()) {
            // Every empty required field gets its own error marker at once, while a single toast
            // covers them all.
            Toast.makeText(this, R.string.register_validation_required, Toast.LENGTH_SHORT).show();
            if (name.isEmpty()) {
                nameInput.setError(getString(R.string.register_validation_required));
            }
            if (phone.isEmpty()) {
                phoneInput.setError(getString(R.string.register_validation_required));
            }
            if (password.isEmpty()) {
                passwordInput.setError(getString(R.string.register_validation_required));
            }
            if (confirmation.isEmpty()) {
                passwordConfirmationInput.setError(getString(R.string.register_validation_required));
            }
            return;
        }
        // Example: "+12345678" passes with 8 digits, "1234-5678" fails on the dash, and "1234567"
        // has only 7 digits.
        if (!phone.matches(PHONE_REGEX)) {
            phoneInput.setError(getString(R.string.login_validation_phone));
            Toast.makeText(this, R.string.login_validation_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        // The length counts characters as typed, spaces included, so "12345 " has six characters
        // and passes.
        if (password.length() < 6) {
            passwordInput.setError(getString(R.string.register_validation_password_short));
            Toast.makeText(this, R.string.register_validation_password_short, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked only after the length rule, so a short password reports its length even when the
        // two entries also differ.
        if (!password.equals(confirmation)) {
            passwordConfirmationInput.setError(getString(R.string.register_validation_password_mismatch));
            Toast.makeText(this, R.string.register_validation_password_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }

        // The picture is optional; but a picked one that cannot be read stops here (buildImagePart
        // has said so) rather than creating the account without it.
        MultipartBody.Part imagePart = null;
        if (selectedImageUri != null) {
            imagePart = buildImagePart(selectedImageUri);
            if (imagePart == null) {
                return;
            }
        }

        setLoading(true);
        ApiClient.getInstance().getApiService().register(
                RequestBody.create(name, TEXT_TYPE),
                RequestBody.create(phone, TEXT_TYPE),
                // An empty address leaves its part out.
                address.isEmpty() ? null : RequestBody.create(address, TEXT_TYPE),
                RequestBody.create(password, TEXT_TYPE),
                RequestBody.create(confirmation, TEXT_TYPE),
                imagePart
        ).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                setLoading(false);
                // A non-2xx reply shows the server's message when one can be parsed; otherwise it
                // shows the fallback, which is built with the status code, such as 422.
                if (!response.isSuccessful()) {
                    // A phone already taken, for one, comes back with the server's message.
                    String fallback = getString(R.string.register_failed_code, response.code());
                    String message = ApiErrorParser.extractMessage(response, fallback);
                    Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                LoginResponse body = response.body();
                // A 2xx reply can still fail: a false status, missing data, or a null or blank
                // token all count as failure, and nothing is saved.
                if (body == null || !body.isStatus() || body.getData() == null
                        || body.getData().getToken() == null || body.getData().getToken().trim().isEmpty()) {
                    Toast.makeText(RegisterActivity.this, R.string.register_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Signed in as login does: session, API token, then the push token.
                new SessionManager(RegisterActivity.this).saveSession(body.getData().getToken());
                ApiClient.setAuthToken(body.getData().getToken());
                FirebaseTokenSyncManager.registerCurrentToken(RegisterActivity.this);
                Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();

                // CLEAR_TASK also removes the login screen underneath, so Back from home leaves
                // the app.
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                // Transport failures, such as having no network, show the exception's message when
                // it has one.
                setLoading(false);
                Toast.makeText(RegisterActivity.this,
                        t.getMessage() == null ? getString(R.string.register_failed) : t.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Disables the register button and swaps its label while a request runs, so the form cannot be
     * sent twice.
     */
    private void setLoading(boolean loading) {
        registerButton.setEnabled(!loading);
        registerButton.setText(loading ? R.string.register_loading : R.string.register_button);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the picked content into a cache file and wraps it as the "image" part, as the profile
     * screen does; null when it cannot be read.
     */
    private MultipartBody.Part buildImagePart(Uri imageUri) {
        try {
            String mimeType = getContentResolver().getType(imageUri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension == null || extension.trim().isEmpty()) {
                extension = "jpg";
            }
            // The millisecond timestamp keeps the names of successive picks apart, giving names
            // like register_image_<millis>.png.
            File tempFile = new File(getCacheDir(), "register_image_" + System.currentTimeMillis() + "." + extension);
            // Both streams are closed when the block ends, whether the copy finishes or throws.
            try (InputStream inputStream = getContentResolver().openInputStream(imageUri);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                if (inputStream == null) {
                    Toast.makeText(this, R.string.register_image_failed, Toast.LENGTH_SHORT).show();
                    return null;
                }
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            }
            RequestBody requestBody = RequestBody.create(tempFile, MediaType.parse(mimeType == null ? "image/*" : mimeType));
            // The part goes under the form field "image", with the cache file's name as its
            // filename.
            return MultipartBody.Part.createFormData("image", tempFile.getName(), requestBody);
        } catch (IOException ignored) {
            Toast.makeText(this, R.string.register_image_failed, Toast.LENGTH_SHORT).show();
            return null;
        }
    }
}
