/*
 * Shows a server-provided content page, chosen by a slug passed in the launching intent, by
 * rendering its HTML body into a TextView. A title passed in the intent is shown at once and is
 * replaced by the server's title when that one is non-empty. A missing slug, HTTP error, status
 * false, missing data, blank content or network failure each lead to showEmpty, with no message to
 * the user.
 */
package com.cyrazo.alibaba.ui.page;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.model.SitePageResponse;
import com.cyrazo.alibaba.ui.base.BaseActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SitePageActivity extends BaseActivity {

    /**
     * Intent extra keys; callers put the slug and an optional title under these.
     */
    public static final String EXTRA_PAGE_SLUG = "extra_page_slug";
    public static final String EXTRA_PAGE_TITLE = "extra_page_title";
    /**
     * Slugs callers can pass under EXTRA_PAGE_SLUG for the standard pages.
     */
    public static final String SLUG_PRIVACY = "privacy-policy";
    public static final String SLUG_TERMS = "terms-of-use";
    public static final String SLUG_ABOUT = "about-us";

    private TextView titleText;
    private TextView contentText;
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_site_page);

        titleText = findViewById(R.id.tv_site_page_title);
        contentText = findViewById(R.id.tv_site_page_content);
        emptyText = findViewById(R.id.tv_site_page_empty);

        String titleExtra = getIntent().getStringExtra(EXTRA_PAGE_TITLE);
        // The title extra is optional; without it the page title stays as it is until the server
        // reply supplies one.
        if (!TextUtils.isEmpty(titleExtra)) {
            setPageTitle(titleExtra);
            titleText.setText(titleExtra);
        }

        String slug = getIntent().getStringExtra(EXTRA_PAGE_SLUG);
        // Without a slug there is nothing to request, so no network call is made.
        if (TextUtils.isEmpty(slug)) {
            showEmpty();
            return;
        }

        loadPage(slug);
    }

    private void loadPage(String slug) {
        ApiClient.getInstance().getApiService().sitePage(slug).enqueue(new Callback<SitePageResponse>() {
            @Override
            public void onResponse(Call<SitePageResponse> call, Response<SitePageResponse> response) {
                if (!response.isSuccessful()) {
                    showEmpty();
                    return;
                }

                SitePageResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null) {
                    showEmpty();
                    return;
                }

                SitePageResponse.SitePageData data = body.getData();
                // TextUtils.isEmpty only rejects null or length zero, so a whitespace-only server
                // title still replaces the intent title.
                if (!TextUtils.isEmpty(data.getTitle())) {
                    setPageTitle(data.getTitle());
                    titleText.setText(data.getTitle());
                }

                String html = data.getContent();
                // The title may already have been updated above, so a page with a title but blank
                // content shows that title over the empty message.
                if (html == null || html.trim().isEmpty()) {
                    showEmpty();
                    return;
                }

                // FROM_HTML_MODE_COMPACT separates block elements with single line breaks; this
                // overload needs API level 24 or higher.
                contentText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
                contentText.setVisibility(android.view.View.VISIBLE);
                emptyText.setVisibility(android.view.View.GONE);
            }

            @Override
            public void onFailure(Call<SitePageResponse> call, Throwable t) {
                showEmpty();
            }
        });
    }

    /**
     * Leaves the title untouched, so whatever title was set so far stays visible.
     */
    private void showEmpty() {
        contentText.setVisibility(android.view.View.GONE);
        emptyText.setVisibility(android.view.View.VISIBLE);
    }
}
