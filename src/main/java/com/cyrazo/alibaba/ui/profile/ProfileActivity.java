/*
 * Loads the user's profile from the API into a form, then lets the user save name, phone and
 * address, upload a new picture and change the password, each through its own asynchronous
 * Retrofit call. onCreate binds the views, wires the buttons and starts the load, and all four
 * buttons stay disabled until that load returns. Each action checks its input locally, disables
 * its own button while its request runs and restores it in both callbacks. Errors are reported the
 * same way throughout: a server message or fallback text for non-2xx replies, the fallback for a
 * missing or false-status body, and the exception text for network failures. A picked image is
 * kept as a URI and is only copied into a cache file for upload when Save image is pressed.
 */
package com.cyrazo.alibaba.ui.profile;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.image.AppImageLoader;
import com.cyrazo.alibaba.model.ApiMessageResponse;
import com.cyrazo.alibaba.model.ProfileResponse;
import com.cyrazo.alibaba.model.UserProfile;
import com.cyrazo.alibaba.request.ChangePasswordRequest;
import com.cyrazo.alibaba.request.ProfileUpdateRequest;
import com.cyrazo.alibaba.ui.base.BaseActivity;
import com.google.android.material.button.MaterialButton;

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

public class ProfileActivity extends BaseActivity {

    /**
     * Allows an optional leading plus followed by 8 to 15 digits and nothing else. For example
     * "+12345678" passes with eight digits, "1234567" fails with only seven, and "0123 456 789"
     * fails on its spaces. Only the ends are trimmed before matching.
     */
    private static final String PHONE_REGEX = "^\\+?[0-9]{8,15}$";

    private EditText nameInput;
    private EditText phoneInput;
    private EditText addressInput;
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText newPasswordConfirmationInput;
    private ImageView profilePreview;
    private MaterialButton saveProfileButton;
    private MaterialButton pickImageButton;
    private MaterialButton saveImageButton;
    private MaterialButton changePasswordButton;
    /**
     * The last image chosen in the picker. It is set only for a non-null result and cleared after
     * a successful upload, and updateProfileImage reads it to decide whether there is anything to
     * send.
     */
    private Uri selectedImageUri;
    /**
     * The cache copy built for the most recent upload attempt, kept so the next buildImagePart
     * call can delete it. It is assigned before the copy is written, so an empty or partial file
     * from a failed copy is tracked too.
     */
    private File imageCopyFile;

    /**
     * Registering in a field initializer makes the registration happen before the activity is
     * started, which AndroidX requires. GetContent yields null when the user backs out of the
     * picker, and then the earlier pick and preview stay as they were. A pick is only previewed
     * here; nothing is uploaded until Save image is pressed.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    selectedImageUri = uri;
                    profilePreview.setImageURI(uri);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_profile);
        setPageTitle(getString(R.string.profile_title));
        // Views must be bound first, because bindActions and loadProfile both dereference the
        // button fields.
        bindViews();
        bindActions();
        loadProfile();
    }

    private void bindViews() {
        nameInput = findViewById(R.id.et_name);
        phoneInput = findViewById(R.id.et_phone);
        addressInput = findViewById(R.id.et_address);
        currentPasswordInput = findViewById(R.id.et_current_password);
        newPasswordInput = findViewById(R.id.et_new_password);
        newPasswordConfirmationInput = findViewById(R.id.et_new_password_confirmation);
        profilePreview = findViewById(R.id.iv_profile_preview);
        saveProfileButton = findViewById(R.id.btn_save_profile);
        pickImageButton = findViewById(R.id.btn_pick_image);
        saveImageButton = findViewById(R.id.btn_save_image);
        changePasswordButton = findViewById(R.id.btn_change_password);
    }

    private void bindActions() {
        saveProfileButton.setOnClickListener(v -> updateProfile());
        // The picker is limited to image types, and its result arrives in the imagePickerLauncher
        // callback.
        pickImageButton.setOnClickListener(v -> imagePickerLauncher.launch("image/*"));
        saveImageButton.setOnClickListener(v -> updateProfileImage());
        changePasswordButton.setOnClickListener(v -> changePassword());
    }

    private void loadProfile() {
        // Every action stays locked until the profile call returns, so nothing can be saved from
        // an unfilled form. Both callbacks re-enable the buttons whatever the outcome, so a failed
        // load leaves them usable with the form unfilled.
        setProfileButtonsEnabled(false);
        ApiClient.getInstance().getApiService().profile().enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                setProfileButtonsEnabled(true);
                if (!response.isSuccessful()) {
                    String fallback = getString(R.string.profile_load_failed);
                    // ApiErrorParser pulls a message from the error reply and falls back to the
                    // load-failed text.
                    String message = ApiErrorParser.extractMessage(response, fallback);
                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                ProfileResponse body = response.body();
                // A 2xx reply still counts as failed when the body is missing, its status flag is
                // false or it carries no user.
                if (body == null || !body.isStatus() || body.getData() == null) {
                    Toast.makeText(ProfileActivity.this, R.string.profile_load_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                bindUser(body.getData());
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                setProfileButtonsEnabled(true);
                // Called when no usable response arrived; the exception text is shown when there
                // is one, otherwise the generic message.
                Toast.makeText(
                        ProfileActivity.this,
                        t.getMessage() == null ? getString(R.string.profile_load_failed) : t.getMessage(),
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    private void bindUser(UserProfile user) {
        // A reply that arrives after the screen was destroyed, as after a rotation during a slow
        // load, is dropped: Glide refuses to load into a destroyed activity.
        if (isDestroyed()) return;
        // Each field is overwritten, with an absent value written as empty text, so rebinding
        // replaces anything typed before.
        nameInput.setText(user.getName() == null ? "" : user.getName());
        phoneInput.setText(user.getPhone() == null ? "" : user.getPhone());
        addressInput.setText(user.getAddress() == null ? "" : user.getAddress());
        AppImageLoader.loadCircle(profilePreview, user.getImageUrl(), R.drawable.icon, R.drawable.icon);
    }

    private void updateProfile() {
        // Name and phone are required and trimmed. Address is trimmed but optional, and it is sent
        // as an empty string when left blank.
        String name = nameInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String address = addressInput.getText().toString().trim();

        if (name.isEmpty() || phone.isEmpty()) {
            Toast.makeText(this, R.string.profile_validation_required, Toast.LENGTH_SHORT).show();
            // Every empty required field gets its own inline error in one pass, behind a single
            // toast, rather than stopping at the first.
            if (name.isEmpty()) {
                nameInput.setError(getString(R.string.profile_validation_required));
            }
            if (phone.isEmpty()) {
                phoneInput.setError(getString(R.string.profile_validation_required));
            }
            return;
        }

        if (!phone.matches(PHONE_REGEX)) {
            // The phone check reuses the login screen's validation message.
            phoneInput.setError(getString(R.string.login_validation_phone));
            Toast.makeText(this, R.string.login_validation_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only this button is locked during the save; the picture and password actions stay
        // usable.
        saveProfileButton.setEnabled(false);
        saveProfileButton.setText(R.string.profile_saving);

        ApiClient.getInstance().getApiService()
                .updateProfile(new ProfileUpdateRequest(name, phone, address))
                .enqueue(new Callback<ProfileResponse>() {
                    @Override
                    public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                        saveProfileButton.setEnabled(true);
                        saveProfileButton.setText(R.string.profile_save_button);
                        if (!response.isSuccessful()) {
                            String fallback = getString(R.string.profile_update_failed);
                            String message = ApiErrorParser.extractMessage(response, fallback);
                            Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ProfileResponse body = response.body();
                        if (body == null || !body.isStatus() || body.getData() == null) {
                            Toast.makeText(ProfileActivity.this, R.string.profile_update_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The form is refilled from the returned profile rather than left with the
                        // typed text. This also reloads the preview from the server image URL even
                        // while a picked image is still waiting, and selectedImageUri is
                        // untouched, so Save image still uploads that pick.
                        bindUser(body.getData());
                        Toast.makeText(ProfileActivity.this, R.string.profile_update_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<ProfileResponse> call, Throwable t) {
                        saveProfileButton.setEnabled(true);
                        saveProfileButton.setText(R.string.profile_save_button);
                        Toast.makeText(
                                ProfileActivity.this,
                                t.getMessage() == null ? getString(R.string.profile_update_failed) : t.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
    }

    private void updateProfileImage() {
        // A null part means either nothing was picked or the copy failed. Both cases stop here
        // before the button is disabled; a failed copy has already said so.
        MultipartBody.Part imagePart = buildImagePart(selectedImageUri);
        if (imagePart == null) {
            if (selectedImageUri == null) {
                Toast.makeText(this, R.string.profile_pick_image_first, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        saveImageButton.setEnabled(false);
        saveImageButton.setText(R.string.profile_image_saving);
        ApiClient.getInstance().getApiService()
                .updateProfileImage(imagePart)
                .enqueue(new Callback<ProfileResponse>() {
                    @Override
                    public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                        saveImageButton.setEnabled(true);
                        saveImageButton.setText(R.string.profile_save_image_button);
                        if (!response.isSuccessful()) {
                            String fallback = getString(R.string.profile_update_failed);
                            String message = ApiErrorParser.extractMessage(response, fallback);
                            Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ProfileResponse body = response.body();
                        if (body == null || !body.isStatus() || body.getData() == null) {
                            Toast.makeText(ProfileActivity.this, R.string.profile_update_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // After this, a second press asks for a new pick instead of sending the
                        // same image again. The reply's profile is checked but not rebound, so the
                        // preview keeps showing the picked image.
                        selectedImageUri = null;
                        Toast.makeText(ProfileActivity.this, R.string.profile_image_update_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<ProfileResponse> call, Throwable t) {
                        saveImageButton.setEnabled(true);
                        saveImageButton.setText(R.string.profile_save_image_button);
                        Toast.makeText(
                                ProfileActivity.this,
                                t.getMessage() == null ? getString(R.string.profile_update_failed) : t.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
    }

    private void changePassword() {
        // Unlike the profile fields, passwords are not trimmed, so leading or trailing spaces
        // count toward the length and the match.
        String currentPassword = currentPasswordInput.getText().toString();
        String newPassword = newPasswordInput.getText().toString();
        String confirmation = newPasswordConfirmationInput.getText().toString();

        // Checks run in order and stop at the first failure: all three fields present, a new
        // password of at least six characters, and a confirmation equal to it.
        if (currentPassword.isEmpty() || newPassword.isEmpty() || confirmation.isEmpty()) {
            Toast.makeText(this, R.string.password_validation_required, Toast.LENGTH_SHORT).show();
            return;
        }

        // For example "abc12" fails here on length before the match is checked, while "abc123"
        // with confirmation "abc124" passes this check and fails on the match.
        if (newPassword.length() < 6) {
            newPasswordInput.setError(getString(R.string.register_validation_password_short));
            Toast.makeText(this, R.string.register_validation_password_short, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!newPassword.equals(confirmation)) {
            newPasswordConfirmationInput.setError(getString(R.string.register_validation_password_mismatch));
            Toast.makeText(this, R.string.register_validation_password_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }

        changePasswordButton.setEnabled(false);
        changePasswordButton.setText(R.string.password_changing);
        // The confirmation is sent along with the new password, not only compared locally.
        ChangePasswordRequest request = new ChangePasswordRequest(currentPassword, newPassword, confirmation);
        ApiClient.getInstance().getApiService()
                .changePassword(request)
                .enqueue(new Callback<ApiMessageResponse>() {
                    @Override
                    public void onResponse(Call<ApiMessageResponse> call, Response<ApiMessageResponse> response) {
                        changePasswordButton.setEnabled(true);
                        changePasswordButton.setText(R.string.password_change_button);
                        if (!response.isSuccessful()) {
                            String fallback = getString(R.string.password_change_failed);
                            String message = ApiErrorParser.extractMessage(response, fallback);
                            Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ApiMessageResponse body = response.body();
                        // This reply has no data payload, so only the body and its status flag are
                        // checked.
                        if (body == null || !body.isStatus()) {
                            Toast.makeText(ProfileActivity.this, R.string.password_change_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Fields are cleared only on success; on any failure the typed passwords
                        // stay for another try.
                        currentPasswordInput.setText("");
                        newPasswordInput.setText("");
                        newPasswordConfirmationInput.setText("");
                        Toast.makeText(ProfileActivity.this, R.string.password_change_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<ApiMessageResponse> call, Throwable t) {
                        changePasswordButton.setEnabled(true);
                        changePasswordButton.setText(R.string.password_change_button);
                        Toast.makeText(
                                ProfileActivity.this,
                                t.getMessage() == null ? getString(R.string.password_change_failed) : t.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
    }

    /**
     * Only loadProfile uses this; the other actions lock just their own button.
     */
    private void setProfileButtonsEnabled(boolean enabled) {
        saveProfileButton.setEnabled(enabled);
        pickImageButton.setEnabled(enabled);
        saveImageButton.setEnabled(enabled);
        changePasswordButton.setEnabled(enabled);
    }

    // Copies the picked content into a cache file so it can be sent as a multipart upload.
    private MultipartBody.Part buildImagePart(Uri imageUri) {
        // Returning null without a toast lets updateProfileImage show the pick-first message
        // itself.
        if (imageUri == null) {
            return null;
        }
        try {
            String mimeType = getContentResolver().getType(imageUri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension == null || extension.trim().isEmpty()) {
                extension = "jpg";
            }
            // The millisecond timestamp gives each copy its own name in the cache directory, so
            // picking again never overwrites a file an earlier upload may still be reading. The
            // save button stays disabled while an upload runs, so the previous copy is done with
            // and is deleted.
            if (imageCopyFile != null) {
                imageCopyFile.delete();
            }
            File tempFile = new File(getCacheDir(), "profile_image_" + System.currentTimeMillis() + "." + extension);
            imageCopyFile = tempFile;
            // Opening the FileOutputStream creates the file before the input is checked, so a null
            // input leaves an empty copy behind for the next call to remove.
            try (InputStream inputStream = getContentResolver().openInputStream(imageUri);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                // openInputStream can return null for some providers. The method then reports the
                // failed copy and returns null.
                if (inputStream == null) {
                    Toast.makeText(this, R.string.profile_image_failed, Toast.LENGTH_SHORT).show();
                    return null;
                }
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
            }
            // The try-with-resources block has already closed both streams, so the request body
            // reads a complete file.
            RequestBody requestBody = RequestBody.create(tempFile, MediaType.parse(mimeType == null ? "image/*" : mimeType));
            // The form field is named image and carries the generated cache file name as its file
            // name.
            return MultipartBody.Part.createFormData("image", tempFile.getName(), requestBody);
        } catch (IOException ignored) {
            Toast.makeText(this, R.string.profile_image_failed, Toast.LENGTH_SHORT).show();
            return null;
        }
    }
}
