/*
 * Abstract base activity that first sends users without a stored session token to login, and
 * otherwise inflates a shared shell: a toolbar, a side drawer and a bottom navigation bar, with
 * subclasses placing their own layout in it through setPageContent. Both menus start other screens
 * but skip the launch when the current screen is already the target, and they highlight the
 * current screen's entry. The drawer footer stays in its layout state until a store-settings
 * request answers, then it is filled or hidden. It also offers helpers for currency, dates and
 * order status text, plus a logout flow that unregisters the push token, calls the logout endpoint
 * and clears the session whatever the server replies.
 */
package com.cyrazo.alibaba.ui.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.notifications.FirebaseTokenSyncManager;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.model.ApiMessageResponse;
import com.cyrazo.alibaba.model.StoreSettingsResponse;
import com.cyrazo.alibaba.ui.auth.LoginActivity;
import com.cyrazo.alibaba.ui.cart.CartActivity;
import com.cyrazo.alibaba.ui.cart.CheckoutActivity;
import com.cyrazo.alibaba.ui.contact.ContactUsActivity;
import com.cyrazo.alibaba.ui.developer.DeveloperActivity;
import com.cyrazo.alibaba.ui.home.MainActivity;
import com.cyrazo.alibaba.ui.orders.OrdersActivity;
import com.cyrazo.alibaba.ui.page.SitePageActivity;
import com.cyrazo.alibaba.ui.products.ProductsActivity;
import com.cyrazo.alibaba.ui.profile.ProfileActivity;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Subclasses call super.onCreate before using any view. onCreate returns early, before
 * setContentView, when no token is stored, so the shell views and the content container exist only
 * when a session is present.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Views looked up from activity_base in onCreate; they remain null when onCreate redirects to
     * login.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private BottomNavigationView bottomNavigationView;
    private MaterialToolbar toolbar;
    private LinearLayout drawerFooterRoot;
    private TextView drawerFooterAddress;
    private TextView drawerFooterPhone1;
    private TextView drawerFooterPhone2;
    private LinearLayout drawerFooterSocialRow;
    private ImageButton drawerFacebookButton;
    private ImageButton drawerInstagramButton;
    private ImageButton drawerXButton;
    private ImageButton drawerYoutubeButton;
    private ImageButton drawerTiktokButton;
    private ImageButton drawerWhatsappButton;
    /**
     * Filled by loadDrawerFooterSettings. They start empty so a tap before the response arrives
     * reaches openSocialLink with a blank URL and does nothing.
     */
    private String drawerFacebookUrl = "";
    private String drawerInstagramUrl = "";
    private String drawerXUrl = "";
    private String drawerYoutubeUrl = "";
    private String drawerTiktokUrl = "";
    private String drawerWhatsappUrl = "";
    /**
     * True only while setupMenus selects the current tab in code, so both bottom-navigation
     * listeners return without navigating.
     */
    private boolean isNavConfiguring = false;
    private boolean ignoreNextSyntheticHomeSelection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forces the light theme app-wide, and does it before super.onCreate so this activity is
        // created with that mode already in effect.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);

        // Checked before any layout is set, so a logged-out launch shows nothing and the task is
        // replaced by the login screen.
        if (!hasToken()) {
            redirectToLoginAndFinish();
            return;
        }

        setContentView(R.layout.activity_base);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        toolbar = findViewById(R.id.top_toolbar);
        drawerFooterRoot = findViewById(R.id.drawer_footer_root);
        drawerFooterAddress = findViewById(R.id.tv_drawer_footer_address);
        drawerFooterPhone1 = findViewById(R.id.tv_drawer_footer_phone_1);
        drawerFooterPhone2 = findViewById(R.id.tv_drawer_footer_phone_2);
        drawerFooterSocialRow = findViewById(R.id.ll_drawer_footer_social);
        drawerFacebookButton = findViewById(R.id.btn_drawer_social_facebook);
        drawerInstagramButton = findViewById(R.id.btn_drawer_social_instagram);
        drawerXButton = findViewById(R.id.btn_drawer_social_x);
        drawerYoutubeButton = findViewById(R.id.btn_drawer_social_youtube);
        drawerTiktokButton = findViewById(R.id.btn_drawer_social_tiktok);
        drawerWhatsappButton = findViewById(R.id.btn_drawer_social_whatsapp);

        // The toolbar must be the action bar before the drawer toggle attaches to it. The footer
        // listeners are set before the settings load because they read the URL fields at click
        // time, so they pick up values the response writes later.
        setSupportActionBar(toolbar);
        applyAutomaticPageTitle();
        setupDrawer();
        setupMenus();
        syncDrawerSelection();
        setupDrawerFooter();
        loadDrawerFooterSettings();
        
        customizeLogoutMenuItem();
    }

    /**
     * Paints the logout entry's whole title and its icon with danger_red, using a span over the
     * full title length. Does nothing if the drawer menu has no logout item.
     */
    private void customizeLogoutMenuItem() {
        MenuItem logoutItem = navigationView.getMenu().findItem(R.id.drawer_logout);
        if (logoutItem != null) {
            SpannableString s = new SpannableString(logoutItem.getTitle());
            int red = ContextCompat.getColor(this, R.color.danger_red);
            s.setSpan(new ForegroundColorSpan(red), 0, s.length(), 0);
            logoutItem.setTitle(s);
            if (logoutItem.getIcon() != null) {
                logoutItem.getIcon().setTint(red);
            }
        }
    }

    /**
     * Sets the activity's title, which AppCompat passes on to the toolbar, so a title set while the
     * screen starts is not replaced by the manifest label.
     */
    protected void setPageTitle(String title) {
        setTitle(title);
    }

    /**
     * Passes the title the activity already has, normally its label, through setPageTitle. An
     * empty or null title is skipped so the toolbar keeps what it shows.
     */
    private void applyAutomaticPageTitle() {
        CharSequence activityTitle = getTitle();
        if (activityTitle != null && activityTitle.length() > 0) {
            setPageTitle(activityTitle.toString());
        }
    }

    /**
     * Clears the container first, so a second call replaces the page instead of stacking a new
     * layout under the old one. Inflating with attach set to true adds the root to the container
     * directly.
     */
    protected void setPageContent(int layoutResId) {
        FrameLayout container = findViewById(R.id.content_container);
        container.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResId, container, true);
    }

    /**
     * The toggle adds the menu icon to the toolbar, and syncState makes that icon match the
     * drawer's current open or closed state. Every handled item returns true. Navigation waits for
     * the drawer to close, and a site page already on screen only closes the drawer. Items without
     * a branch close the drawer and show their title in a toast.
     */
    private void setupDrawer() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        );
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.drawer_dashboard) {
                runAfterDrawerClosed(() -> {
                    if (!(this instanceof MainActivity)) {
                        startActivity(new Intent(this, MainActivity.class));
                    }
                });
                return true;
            } else if (itemId == R.id.drawer_about) {
                if (isCurrentSitePage(SitePageActivity.SLUG_ABOUT)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return true;
                }
                runAfterDrawerClosed(() -> openSitePage(SitePageActivity.SLUG_ABOUT, getString(R.string.drawer_about)));
                return true;
            } else if (itemId == R.id.drawer_privacy) {
                if (isCurrentSitePage(SitePageActivity.SLUG_PRIVACY)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return true;
                }
                runAfterDrawerClosed(() -> openSitePage(SitePageActivity.SLUG_PRIVACY, getString(R.string.drawer_privacy)));
                return true;
            } else if (itemId == R.id.drawer_terms) {
                if (isCurrentSitePage(SitePageActivity.SLUG_TERMS)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    return true;
                }
                runAfterDrawerClosed(() -> openSitePage(SitePageActivity.SLUG_TERMS, getString(R.string.drawer_terms)));
                return true;
            } else if (itemId == R.id.drawer_contact) {
                runAfterDrawerClosed(() -> {
                    if (!(this instanceof ContactUsActivity)) {
                        startActivity(new Intent(this, ContactUsActivity.class));
                    }
                });
                return true;
            } else if (itemId == R.id.drawer_developer) {
                runAfterDrawerClosed(() -> {
                    if (!(this instanceof DeveloperActivity)) {
                        startActivity(new Intent(this, DeveloperActivity.class));
                    }
                });
                return true;
            } else if (itemId == R.id.drawer_share_app) {
                runAfterDrawerClosed(this::shareApp);
                return true;
            } else if (itemId == R.id.drawer_rate_app) {
                runAfterDrawerClosed(this::rateApp);
                return true;
            } else if (itemId == R.id.drawer_logout) {
                runAfterDrawerClosed(() -> {
                    if (!hasToken()) {
                        openLoginRequired();
                        return;
                    }
                    logout();
                });
                return true;
            }

            drawerLayout.closeDrawer(GravityCompat.START);
            Toast.makeText(this, item.getTitle(), Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    /**
     * Closes the drawer, then runs the action 180 ms later on the drawer's message queue, giving
     * the close animation time to play before a new screen starts. It waits on a fixed delay, not
     * on a drawer-closed event.
     */
    private void runAfterDrawerClosed(@NonNull Runnable action) {
        drawerLayout.closeDrawer(GravityCompat.START);
        drawerLayout.postDelayed(action, 180);
    }

    /**
     * True only on a SitePageActivity whose intent carries the same slug. A missing extra gives
     * false, because equals(null) is false.
     */
    private boolean isCurrentSitePage(@NonNull String slug) {
        if (!(this instanceof SitePageActivity)) {
            return false;
        }
        return slug.equals(getIntent().getStringExtra(SitePageActivity.EXTRA_PAGE_SLUG));
    }

    /**
     * The slug selects the page to show, and the title is passed along for that screen's use.
     */
    private void openSitePage(@NonNull String slug, @NonNull String title) {
        Intent intent = new Intent(this, SitePageActivity.class);
        intent.putExtra(SitePageActivity.EXTRA_PAGE_SLUG, slug);
        intent.putExtra(SitePageActivity.EXTRA_PAGE_TITLE, title);
        startActivity(intent);
    }

    /**
     * The share text comes from a string resource formatted with this app's package name. It is
     * offered through a chooser titled like the drawer entry.
     */
    private void shareApp() {
        String message = getString(R.string.share_app_message, getPackageName());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, getString(R.string.drawer_share_app)));
    }

    /**
     * Tries the store app's market scheme first. If no app handles it, startActivity throws, and
     * the same details page is opened as a web link instead.
     */
    private void rateApp() {
        String packageName = getPackageName();
        Intent marketIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)
        );
        try {
            startActivity(marketIntent);
        } catch (Exception e) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
            ));
        }
    }

    /**
     * Maps the running screen to its drawer item. Site pages are matched by slug, so the privacy
     * page checks the privacy item. When nothing matches, such as on ProductsActivity or with an
     * unknown slug, every item is unchecked so no stale highlight remains.
     */
    private void syncDrawerSelection() {
        int selectedId = 0;
        if (this instanceof MainActivity) {
            selectedId = R.id.drawer_dashboard;
        } else if (this instanceof ContactUsActivity) {
            selectedId = R.id.drawer_contact;
        } else if (this instanceof DeveloperActivity) {
            selectedId = R.id.drawer_developer;
        } else if (this instanceof SitePageActivity) {
            String slug = getIntent().getStringExtra(SitePageActivity.EXTRA_PAGE_SLUG);
            if (SitePageActivity.SLUG_ABOUT.equals(slug)) {
                selectedId = R.id.drawer_about;
            } else if (SitePageActivity.SLUG_PRIVACY.equals(slug)) {
                selectedId = R.id.drawer_privacy;
            } else if (SitePageActivity.SLUG_TERMS.equals(slug)) {
                selectedId = R.id.drawer_terms;
            }
        }

        if (selectedId != 0) {
            navigationView.setCheckedItem(selectedId);
            return;
        }
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            navigationView.getMenu().getItem(i).setChecked(false);
        }
    }

    /**
     * The listeners return true even when they only redirect to login, so the tapped tab is shown
     * as selected.
     */
    private void setupMenus() {
        bottomNavigationView.setOnItemSelectedListener(item -> {
            if (isNavConfiguring) return true;

            int itemId = item.getItemId();
            if (itemId == R.id.nav_home) {
                if (ignoreNextSyntheticHomeSelection) {
                    ignoreNextSyntheticHomeSelection = false;
                    return true;
                }
                if (!(this instanceof MainActivity)) {
                    startActivity(new Intent(this, MainActivity.class));
                }
                return true;
            } else if (itemId == R.id.nav_products) {
                if (!(this instanceof ProductsActivity)) {
                    startActivity(new Intent(this, ProductsActivity.class));
                }
                return true;
            } else if (itemId == R.id.nav_orders) {
                // Orders and Profile need a session. Without one, a toast explains and the login
                // screen opens on top of this one.
                if (!hasToken()) { openLoginRequired(); return true; }
                if (!(this instanceof OrdersActivity)) {
                    startActivity(new Intent(this, OrdersActivity.class));
                }
                return true;
            } else if (itemId == R.id.nav_cart) {
                if (!(this instanceof CartActivity)) {
                    startActivity(new Intent(this, CartActivity.class));
                }
                return true;
            } else if (itemId == R.id.nav_profile) {
                if (!hasToken()) { openLoginRequired(); return true; }
                if (!(this instanceof ProfileActivity)) {
                    startActivity(new Intent(this, ProfileActivity.class));
                }
                return true;
            }
            return true;
        });

        // Called when the tab that is already highlighted is tapped. Screens outside the bottom
        // menu highlight Home or Cart without being that screen, so a tap here still has to
        // navigate. For example, on CheckoutActivity, tapping Cart opens CartActivity.
        bottomNavigationView.setOnItemReselectedListener(item -> {
            if (isNavConfiguring) return;

            int itemId = item.getItemId();
            if (itemId == R.id.nav_home && !(this instanceof MainActivity)) {
                if (ignoreNextSyntheticHomeSelection) {
                    ignoreNextSyntheticHomeSelection = false;
                    return;
                }
                startActivity(new Intent(this, MainActivity.class));
                return;
            }
            if (itemId == R.id.nav_products && !(this instanceof ProductsActivity)) {
                startActivity(new Intent(this, ProductsActivity.class));
                return;
            }
            if (itemId == R.id.nav_orders && !(this instanceof OrdersActivity)) {
                startActivity(new Intent(this, OrdersActivity.class));
                return;
            }
            if (itemId == R.id.nav_cart && !(this instanceof CartActivity)) {
                startActivity(new Intent(this, CartActivity.class));
                return;
            }
            if (itemId == R.id.nav_profile && !(this instanceof ProfileActivity)) {
                startActivity(new Intent(this, ProfileActivity.class));
            }
        });

        // Sync active state
        isNavConfiguring = true;
        // CheckoutActivity shares the Cart tab. Any screen not named in these checks gets Home
        // highlighted.
        if (this instanceof OrdersActivity) bottomNavigationView.setSelectedItemId(R.id.nav_orders);
        else if (this instanceof ProductsActivity) bottomNavigationView.setSelectedItemId(R.id.nav_products);
        else if (this instanceof CartActivity || this instanceof CheckoutActivity) bottomNavigationView.setSelectedItemId(R.id.nav_cart);
        else if (this instanceof ProfileActivity) bottomNavigationView.setSelectedItemId(R.id.nav_profile);
        else {
            if (this instanceof MainActivity) {
                bottomNavigationView.setSelectedItemId(R.id.nav_home);
            } else {
                ignoreNextSyntheticHomeSelection = true;
                bottomNavigationView.setSelectedItemId(R.id.nav_home);
            }
        }
        isNavConfiguring = false;
        // Home is already checked, so that selection came back at once as a reselection that
        // isNavConfiguring ignored; a flag left armed would swallow the user's first Home tap.
        ignoreNextSyntheticHomeSelection = false;
    }

    /**
     * Shows a loading toast at once. The logout request is sent only after
     * FirebaseTokenSyncManager.unregisterThen runs its callback, and while the auth token is still
     * set. Every outcome ends in clearSessionAndNavigateToLogin: an HTTP error shows the server's
     * message, or the success text if none can be parsed, and a network failure shows the success
     * text.
     */
    private void logout() {
        Toast.makeText(this, R.string.logout_loading, Toast.LENGTH_SHORT).show();
        FirebaseTokenSyncManager.unregisterThen(this, () -> {
            ApiClient.getInstance().getApiService().logout().enqueue(new Callback<ApiMessageResponse>() {
                @Override
                public void onResponse(@NonNull Call<ApiMessageResponse> call, @NonNull Response<ApiMessageResponse> response) {
                    if (!response.isSuccessful()) {
                        String apiError = ApiErrorParser.extractMessage(response, getString(R.string.logout_success));
                        clearSessionAndNavigateToLogin(apiError);
                        return;
                    }
                    clearSessionAndNavigateToLogin(getString(R.string.logout_success));
                }
                @Override
                public void onFailure(@NonNull Call<ApiMessageResponse> call, @NonNull Throwable t) {
                    clearSessionAndNavigateToLogin(getString(R.string.logout_success));
                }
            });
        });
    }

    /**
     * Clears both the stored session and the token held by ApiClient, so later requests go out
     * without it. NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
     * cannot return to a signed-in screen.
     */
    private void clearSessionAndNavigateToLogin(String message) {
        new SessionManager(this).clearSession();
        ApiClient.setAuthToken(null);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Reads SessionManager on each call, so a logout done on another screen is seen here.
     */
    private boolean hasToken() { return new SessionManager(this).hasToken(); }

    /**
     * Unlike redirectToLoginAndFinish, this keeps the current screen in the back stack, so Back
     * from login returns here.
     */
    private void openLoginRequired() {
        Toast.makeText(this, R.string.cart_checkout_requires_login, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void redirectToLoginAndFinish() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Phone taps dial whatever text the view shows at click time. Social taps read the URL fields,
     * which loadDrawerFooterSettings may update later.
     */
    private void setupDrawerFooter() {
        if (drawerFooterRoot == null) return;
        drawerFooterPhone1.setOnClickListener(v -> openDialer(drawerFooterPhone1.getText().toString()));
        drawerFooterPhone2.setOnClickListener(v -> openDialer(drawerFooterPhone2.getText().toString()));
        drawerFacebookButton.setOnClickListener(v -> openSocialLink(drawerFacebookUrl));
        drawerInstagramButton.setOnClickListener(v -> openSocialLink(drawerInstagramUrl));
        drawerXButton.setOnClickListener(v -> openSocialLink(drawerXUrl));
        drawerYoutubeButton.setOnClickListener(v -> openSocialLink(drawerYoutubeUrl));
        drawerTiktokButton.setOnClickListener(v -> openSocialLink(drawerTiktokUrl));
        drawerWhatsappButton.setOnClickListener(v -> openSocialLink(drawerWhatsappUrl));
    }

    /**
     * The footer is hidden on an HTTP error, a network failure, a false status or missing data.
     * Each value is trimmed, and the first phone falls back to the store's general phone when the
     * footer phone is blank.
     */
    private void loadDrawerFooterSettings() {
        if (drawerFooterRoot == null) return;
        ApiClient.getInstance().getApiService().storeSettings().enqueue(new Callback<StoreSettingsResponse>() {
            @Override
            public void onResponse(@NonNull Call<StoreSettingsResponse> call,
                                   @NonNull Response<StoreSettingsResponse> response) {
                if (!response.isSuccessful()) {
                    drawerFooterRoot.setVisibility(View.GONE);
                    return;
                }
                StoreSettingsResponse result = response.body();
                if (result == null || !result.isStatus() || result.getData() == null) {
                    drawerFooterRoot.setVisibility(View.GONE);
                    return;
                }

                StoreSettingsResponse.StoreSettingsData data = result.getData();
                String address = safe(data.getFooterAddress());
                String phone1 = firstNotBlank(data.getFooterPhone1(), data.getPhone());
                String phone2 = safe(data.getFooterPhone2());
                drawerFacebookUrl = safe(data.getFooterFacebookUrl());
                drawerInstagramUrl = safe(data.getFooterInstagramUrl());
                drawerXUrl = safe(data.getFooterXUrl());
                drawerYoutubeUrl = safe(data.getFooterYoutubeUrl());
                drawerTiktokUrl = safe(data.getFooterTiktokUrl());
                drawerWhatsappUrl = safe(data.getFooterWhatsappUrl());

                boolean showAddress = setDrawerText(drawerFooterAddress, address);
                boolean showPhone1 = setDrawerText(drawerFooterPhone1, phone1);
                boolean showPhone2 = setDrawerText(drawerFooterPhone2, phone2);

                // Uses the non-short-circuit | so every setDrawerIcon call runs. With ||, the
                // first visible icon would stop evaluation and leave the later buttons in their
                // layout state.
                boolean anySocialVisible = setDrawerIcon(drawerFacebookButton, drawerFacebookUrl)
                        | setDrawerIcon(drawerInstagramButton, drawerInstagramUrl)
                        | setDrawerIcon(drawerXButton, drawerXUrl)
                        | setDrawerIcon(drawerYoutubeButton, drawerYoutubeUrl)
                        | setDrawerIcon(drawerTiktokButton, drawerTiktokUrl)
                        | setDrawerIcon(drawerWhatsappButton, drawerWhatsappUrl);

                drawerFooterSocialRow.setVisibility(anySocialVisible ? View.VISIBLE : View.GONE);
                // The footer shows when at least one line or icon has content. For example, only a
                // WhatsApp URL gives a visible footer holding just the social row.
                drawerFooterRoot.setVisibility(showAddress || showPhone1 || showPhone2 || anySocialVisible ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(@NonNull Call<StoreSettingsResponse> call, @NonNull Throwable t) {
                drawerFooterRoot.setVisibility(View.GONE);
            }
        });
    }

    private void openSocialLink(String url) {
        if (url.trim().isEmpty()) return;
        String finalUrl = url.trim();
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
     * ACTION_DIAL opens the dialer with the number filled in and places no call itself. Blank or
     * null text does nothing.
     */
    private void openDialer(String number) {
        if (number == null || number.trim().isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.trim())));
        } catch (Exception e) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns null into "" and trims, so callers can test isEmpty without null checks.
     */
    private String safe(String value) { return value == null ? "" : value.trim(); }

    /**
     * Returns the first argument with visible text, trimmed. For example, ("  ", " abc ") gives
     * "abc". When all are null or blank, it returns "".
     */
    private String firstNotBlank(String... values) {
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return "";
    }

    /**
     * Expects a non-null value. An empty value hides the view and returns false, so the caller can
     * decide whether the footer shows at all.
     */
    private boolean setDrawerText(TextView textView, String value) {
        if (value.isEmpty()) { textView.setVisibility(View.GONE); return false; }
        textView.setText(value);
        textView.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Shows the button only for a non-empty URL, and reports that choice to the caller.
     */
    private boolean setDrawerIcon(ImageButton button, String url) {
        boolean visible = !url.isEmpty();
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        return visible;
    }

    /**
     * Stored through SessionManager so other screens read the same symbol via getCurrencySymbol.
     */
    protected void persistCurrencySymbol(String symbol) { new SessionManager(this).saveCurrencySymbol(symbol); }

    /**
     * Falls back to the default_currency_symbol resource when nothing has been saved.
     */
    protected String getCurrencySymbol() {
        return new SessionManager(this).getCurrencySymbol(getString(R.string.default_currency_symbol));
    }

    /**
     * Null or blank input becomes "0". Commas are removed before parsing, so "1,234.56" parses as
     * 1234.56 and formats as "1,235". Text that still fails to parse is returned trimmed and
     * unchanged.
     */
    protected String formatCurrencyValue(String rawValue) {
        String value = rawValue == null || rawValue.trim().isEmpty() ? "0" : rawValue.trim();
        try {
            double numericValue = Double.parseDouble(value.replace(",", ""));
            return formatCurrencyValue(numericValue);
        } catch (NumberFormatException exception) {
            return value;
        }
    }

    /**
     * The "#,##0" pattern with US symbols groups thousands with commas and drops fractions using
     * DecimalFormat's default half-even rounding. For example, 1234567.4 gives "1,234,567", and
     * 2.5 gives "2".
     */
    protected String formatCurrencyValue(double numericValue) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat formatter = new DecimalFormat("#,##0", symbols);
        return formatter.format(numericValue);
    }

    /**
     * Null or blank input gives "". Otherwise the text is parsed as "yyyy-MM-dd HH:mm:ss", and any
     * parse failure returns the raw text untouched.
     */
    protected String formatDateTime(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = inputFormat.parse(raw);
            if (date == null) return raw;
            // Formats as day, full month name, year and 12-hour time with Arabic locale names,
            // then replaces any "AM" or "PM" left in the output with the Arabic words shown.
            return new SimpleDateFormat("dd MMMM yyyy - hh:mm a", new Locale("ar"))
                    .format(date).replace("AM", "صباحاً").replace("PM", "مساءً");
        } catch (Exception exception) {
            return raw;
        }
    }

    /**
     * Null shows status_unknown. Matching is case-insensitive and ignores surrounding spaces, so "
     * Completed " counts as completed.
     */
    protected void setOrderStatus(TextView statusView, String status) {
        if (status == null) {
            statusView.setText(R.string.status_unknown);
            return;
        }

        String normalized = status.toLowerCase().trim();
        int colorRes;
        int textRes;

        switch (normalized) {
            case "pending":
                colorRes = R.color.status_pending;
                textRes = R.string.status_pending;
                break;
            case "processing":
                colorRes = R.color.status_processing;
                textRes = R.string.status_processing;
                break;
            case "completed":
                colorRes = R.color.status_completed;
                textRes = R.string.status_completed;
                break;
            case "cancelled":
                colorRes = R.color.status_cancelled;
                textRes = R.string.status_cancelled;
                break;
            // Unknown statuses show the raw text and keep the view's current colour.
            default:
                statusView.setText(status);
                return;
        }

        // Known statuses are wrapped in order_status_format and coloured with their matching
        // status colour.
        statusView.setText(getString(R.string.order_status_format, getString(textRes)));
        statusView.setTextColor(ContextCompat.getColor(this, colorRes));
    }
}
