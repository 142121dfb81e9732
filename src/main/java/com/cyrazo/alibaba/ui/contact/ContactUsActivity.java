/*
 * Shows the store's contact text and social buttons, and sends the contact form. onCreate binds
 * placeholders first, then asks for the store settings; a good reply rebinds the text and fills
 * the six link fields, which the buttons read when tapped. The form is checked locally and sent as
 * a JSON body, and the send button stays disabled until either callback runs. Toasts and view
 * updates happen in Retrofit callbacks, which on Android run on the main thread.
 */
package com.cyrazo.alibaba.ui.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.model.ApiMessageResponse;
import com.cyrazo.alibaba.model.StoreSettingsResponse;
import com.cyrazo.alibaba.request.ContactMessageRequest;
import com.cyrazo.alibaba.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The store's contact details and social links from the store settings, and a form that sends a
 * message to the store.
 */
public class ContactUsActivity extends BaseActivity {

    private TextView contactInfoText;
    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText subjectInput;
    private EditText messageInput;
    private Button sendButton;
    /**
     * The links start as empty strings, so a tap before the settings arrive shows the missing-link
     * toast instead of calling isEmpty() on null.
     */
    private String facebookUrl = "";
    private String instagramUrl = "";
    private String xUrl = "";
    private String youtubeUrl = "";
    private String tiktokUrl = "";
    private String whatsappUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session BaseActivity has already sent the user to login and inflated nothing.
        if (isFinishing()) {
            return;
        }
        setPageContent(R.layout.activity_contact_us);
        setPageTitle(getString(R.string.drawer_contact_us));

        contactInfoText = findViewById(R.id.tv_contact_info);
        nameInput = findViewById(R.id.et_contact_name);
        emailInput = findViewById(R.id.et_contact_email);
        phoneInput = findViewById(R.id.et_contact_phone);
        subjectInput = findViewById(R.id.et_contact_subject);
        messageInput = findViewById(R.id.et_contact_message);
        sendButton = findViewById(R.id.btn_send_contact);

        // Each button reads its field when tapped, so links that arrive later are used.
        findViewById(R.id.btn_social_facebook).setOnClickListener(v -> openSocialLink(facebookUrl));
        findViewById(R.id.btn_social_instagram).setOnClickListener(v -> openSocialLink(instagramUrl));
        findViewById(R.id.btn_social_x).setOnClickListener(v -> openSocialLink(xUrl));
        findViewById(R.id.btn_social_youtube).setOnClickListener(v -> openSocialLink(youtubeUrl));
        findViewById(R.id.btn_social_tiktok).setOnClickListener(v -> openSocialLink(tiktokUrl));
        findViewById(R.id.btn_social_whatsapp).setOnClickListener(v -> openSocialLink(whatsappUrl));
        sendButton.setOnClickListener(v -> sendMessage());

        // Binding null first puts "-" in every slot while the settings request is in flight.
        bindContactInfo(null);
        loadContactInfo();
    }

    private void loadContactInfo() {
        // Sent once for each onCreate, so a recreated activity asks again.
        ApiClient.getInstance().getApiService().storeSettings().enqueue(new Callback<StoreSettingsResponse>() {
            @Override
            public void onResponse(Call<StoreSettingsResponse> call, Response<StoreSettingsResponse> response) {
                // A non-2xx reply, a false status or missing data all leave the placeholders and
                // empty links in place, and the user sees no message.
                if (!response.isSuccessful()) {
                    return;
                }
                StoreSettingsResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null) {
                    return;
                }
                bindContactInfo(body.getData());
            }

            // On failure the details keep their "-" placeholders and the social buttons report a
            // missing link.
            @Override
            public void onFailure(Call<StoreSettingsResponse> call, Throwable t) {
            }
        });
    }

    /**
     * A null data fills every slot with "-". The phones are the store phone and the two footer
     * phones, each once; WhatsApp falls back from the footer link to the store's number.
     */
    private void bindContactInfo(StoreSettingsResponse.StoreSettingsData data) {
        // These stay empty when data is null and become "-" through dashIfEmpty when the text is
        // built.
        String phones = "";
        String whatsapp = "";
        String email = "";
        String address = "";
        if (data != null) {
            List<String> phoneList = new ArrayList<>();
            // Example: a phone of " 0770 ", a footer_phone_1 of "0770" and a null footer_phone_2
            // give ["0770"], so phones is "0770"; with a footer_phone_2 of "0780" it becomes "0770
            // - 0780".
            for (String phone : new String[]{data.getPhone(), data.getFooterPhone1(), data.getFooterPhone2()}) {
                String value = safe(phone);
                if (!value.isEmpty() && !phoneList.contains(value)) {
                    phoneList.add(value);
                }
            }
            phones = String.join(" - ", phoneList);
            whatsapp = safe(data.getWhatsapp());
            email = safe(data.getFooterEmail());
            address = safe(data.getFooterAddress());

            // Each link is trimmed, and null becomes empty, so the isEmpty() test in
            // openSocialLink never meets null.
            facebookUrl = safe(data.getFooterFacebookUrl());
            instagramUrl = safe(data.getFooterInstagramUrl());
            xUrl = safe(data.getFooterXUrl());
            youtubeUrl = safe(data.getFooterYoutubeUrl());
            tiktokUrl = safe(data.getFooterTiktokUrl());
            whatsappUrl = safe(data.getFooterWhatsappUrl());
            if (whatsappUrl.isEmpty() && !whatsapp.replaceAll("[^0-9]", "").isEmpty()) {
                whatsappUrl = "https://wa.me/" + whatsapp.replaceAll("[^0-9]", "");
            }
        }
        // The format is given four values in this order: phones, WhatsApp, email, address.
        contactInfoText.setText(getString(
                R.string.contact_info_format,
                dashIfEmpty(phones),
                dashIfEmpty(whatsapp),
                dashIfEmpty(email),
                dashIfEmpty(address)
        ));
    }

    /**
     * Values are trimmed before the checks, so a message of only spaces counts as empty.
     */
    private void sendMessage() {
        String name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String subject = subjectInput.getText().toString().trim();
        String message = messageInput.getText().toString().trim();

        // The phone is the only optional field; an empty one is sent as "".
        if (name.isEmpty() || email.isEmpty() || subject.isEmpty() || message.isEmpty()) {
            Toast.makeText(this, R.string.contact_validation_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.contact_validation_email));
            Toast.makeText(this, R.string.contact_validation_email, Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled before the call and re-enabled in each callback, so a double tap cannot send
        // the message twice.
        sendButton.setEnabled(false);
        sendButton.setText(R.string.contact_sending);
        ApiClient.getInstance().getApiService()
                .submitContactMessage(new ContactMessageRequest(name, email, phone, subject, message))
                .enqueue(new Callback<ApiMessageResponse>() {
                    @Override
                    public void onResponse(Call<ApiMessageResponse> call, Response<ApiMessageResponse> response) {
                        sendButton.setEnabled(true);
                        sendButton.setText(R.string.contact_send);
                        // A server-side rejection shows the parsed message when there is one, and
                        // the contact_send_failed text otherwise.
                        if (!response.isSuccessful()) {
                            String error = ApiErrorParser.extractMessage(response, getString(R.string.contact_send_failed));
                            Toast.makeText(ContactUsActivity.this, error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ApiMessageResponse body = response.body();
                        // A 2xx reply with no body or a false status counts as failure and keeps
                        // the form as typed.
                        if (body == null || !body.isStatus()) {
                            Toast.makeText(ContactUsActivity.this, R.string.contact_send_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The form is cleared only after the store has the message, so a failed
                        // send can be retried as typed.
                        nameInput.setText("");
                        emailInput.setText("");
                        phoneInput.setText("");
                        subjectInput.setText("");
                        messageInput.setText("");
                        Toast.makeText(ContactUsActivity.this, R.string.contact_send_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<ApiMessageResponse> call, Throwable t) {
                        // Transport failures restore the button and show the exception's message
                        // when it has one.
                        sendButton.setEnabled(true);
                        sendButton.setText(R.string.contact_send);
                        Toast.makeText(ContactUsActivity.this,
                                t.getMessage() == null ? getString(R.string.contact_send_failed) : t.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Links without a scheme get "https://", as in the drawer footer.
     */
    private void openSocialLink(String url) {
        // Empty means the setting was absent, blank or not yet loaded.
        if (url.isEmpty()) {
            Toast.makeText(this, R.string.social_link_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        String finalUrl = url;
        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            finalUrl = "https://" + finalUrl;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Null becomes "" and other values are trimmed, so every caller can test isEmpty() without a
     * null check.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Used only for display; the stored link fields keep their empty strings.
     */
    private String dashIfEmpty(String value) {
        return value.isEmpty() ? "-" : value;
    }
}
