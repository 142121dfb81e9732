package com.cyrazo.alibaba.ui.developer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ui.base.BaseActivity;

/**
 * The app developer's page: static texts from the resources, and two buttons that open the
 * developer's WhatsApp and Facebook links.
 */
public class DeveloperActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session BaseActivity has already sent the user to login and inflated nothing.
        if (isFinishing()) {
            return;
        }
        // The buttons below are in this layout, so it has to be set before findViewById or those
        // lookups return null.
        setPageContent(R.layout.activity_developer);
        setPageTitle(getString(R.string.developer_page_title));

        findViewById(R.id.btn_open_whatsapp).setOnClickListener(v -> openLink(getString(R.string.developer_whatsapp)));
        findViewById(R.id.btn_open_facebook).setOnClickListener(v -> openLink(getString(R.string.developer_facebook)));
    }

    /**
     * Any exception from starting the view, such as ActivityNotFoundException when no installed
     * app takes the link, ends in a short toast instead of a crash.
     */
    private void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.developer_open_link_error, Toast.LENGTH_SHORT).show();
        }
    }
}
