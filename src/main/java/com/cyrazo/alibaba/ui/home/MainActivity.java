/*
 * Drives the store's home screen. It first fills the slider, latest-products row and category grid
 * with local placeholders, then starts four independent Retrofit requests. Each request either
 * replaces its placeholder with server data or falls back to the placeholder or empty state. The
 * store-settings reply fills the three feature cards, stores the currency symbol, and sets the
 * phone and WhatsApp contacts that the call and WhatsApp actions read later. The WhatsApp path
 * fetches product details once per product id. It keeps them in a per-activity cache and uses a
 * set of in-flight ids so repeated taps don't start duplicate requests.
 */
package com.cyrazo.alibaba.ui.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.text.TextUtilsCompat;

import com.bumptech.glide.Glide;
import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiConstants;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.image.AppImageLoader;
import com.cyrazo.alibaba.model.CartResponse;
import com.cyrazo.alibaba.model.CategoryResponse;
import com.cyrazo.alibaba.model.ProductDetailsResponse;
import com.cyrazo.alibaba.model.ProductResponse;
import com.cyrazo.alibaba.model.SliderResponse;
import com.cyrazo.alibaba.model.StoreSettingsResponse;
import com.cyrazo.alibaba.request.CartAddItemRequest;
import com.cyrazo.alibaba.ui.auth.LoginActivity;
import com.cyrazo.alibaba.ui.base.BaseActivity;
import com.cyrazo.alibaba.ui.cart.CartActivity;
import com.cyrazo.alibaba.ui.category.CategoryDetailActivity;
import com.cyrazo.alibaba.ui.orders.OrdersActivity;
import com.cyrazo.alibaba.ui.products.ProductDetailsActivity;
import com.cyrazo.alibaba.ui.products.ProductsActivity;
import com.cyrazo.alibaba.ui.profile.ProfileActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {
    /**
     * The category grid is 4 columns by 3 rows, so one horizontal page holds 12 categories. Both
     * the placeholder grid and the real pages derive their cell positions from these two numbers.
     */
    private static final int CATEGORY_COLUMNS = 4;
    private static final int CATEGORY_ROWS = 3;
    private static final int CATEGORY_PAGE_SIZE = CATEGORY_COLUMNS * CATEGORY_ROWS;
    /**
     * Caps the latest-products row. Only the first 10 items of the server list are shown, in the
     * order the server returns them.
     */
    private static final int LATEST_PRODUCTS_LIMIT = 10;

    private ViewFlipper sliderFlipper;
    private TextView sliderEmptyText;
    private TextView feature1TitleView;
    private TextView feature1TextView;
    private TextView feature2TitleView;
    private TextView feature2TextView;
    private TextView feature3TitleView;
    private TextView feature3TextView;
    private View feature1Card;
    private View feature2Card;
    private View feature3Card;
    private TextView viewAllProductsText;
    private HorizontalScrollView latestProductsScroll;
    private LinearLayout latestProductsContainer;
    private TextView latestProductsEmptyText;
    private HorizontalScrollView categoriesScrollView;
    private LinearLayout categoriesPagesContainer;
    private TextView categoriesEmptyText;
    /**
     * Both contacts stay empty until store settings arrive. The call and WhatsApp actions treat an
     * empty value as "not configured" and show a toast instead of launching anything.
     */
    private String storePhone = "";
    private String storeWhatsapp = "";
    /**
     * Keyed by product id and kept for the life of this activity instance. Once a product's
     * details have been fetched, later WhatsApp taps for it build the message without another
     * request.
     */
    private final Map<Long, ProductDetailsCache> whatsappProductDetailsCache = new HashMap<>();
    /**
     * Ids whose detail request is still in flight. A second tap on the same product during that
     * time only shows a toast.
     */
    private final Set<Long> whatsappLoadingProductIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set and every view looked up before the placeholder methods below
        // run, because they write straight into these fields.
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_main);

        sliderFlipper = findViewById(R.id.slider_flipper);
        sliderEmptyText = findViewById(R.id.tv_slider_empty);
        feature1TitleView = findViewById(R.id.tv_feature1_title);
        feature1TextView = findViewById(R.id.tv_feature1_text);
        feature2TitleView = findViewById(R.id.tv_feature2_title);
        feature2TextView = findViewById(R.id.tv_feature2_text);
        feature3TitleView = findViewById(R.id.tv_feature3_title);
        feature3TextView = findViewById(R.id.tv_feature3_text);
        feature1Card = findViewById(R.id.card_feature1);
        feature2Card = findViewById(R.id.card_feature2);
        feature3Card = findViewById(R.id.card_feature3);
        viewAllProductsText = findViewById(R.id.tv_view_all_products);
        latestProductsScroll = findViewById(R.id.hsv_latest_products);
        latestProductsContainer = findViewById(R.id.ll_latest_products);
        latestProductsEmptyText = findViewById(R.id.tv_latest_products_empty);
        categoriesScrollView = findViewById(R.id.hsv_categories_pages);
        categoriesPagesContainer = findViewById(R.id.ll_categories_pages);
        categoriesEmptyText = findViewById(R.id.tv_categories_empty);

        // Placeholders go up first so the screen is filled while the four requests are pending.
        // Each load callback later overwrites or restores them.
        showSliderPreviewPlaceholder();
        showLatestProductsPreview();
        showCategoriesPreviewState();

        feature1Card.setOnClickListener(v -> startActivity(new Intent(this, ProfileActivity.class)));
        feature2Card.setOnClickListener(v -> startActivity(new Intent(this, OrdersActivity.class)));
        feature3Card.setOnClickListener(v -> startActivity(new Intent(this, CartActivity.class)));
        viewAllProductsText.setOnClickListener(v -> startActivity(new Intent(this, ProductsActivity.class)));

        // The four calls are enqueued together and their callbacks can arrive in any order. Each
        // one touches only its own section, apart from store settings, which also changes the
        // contact fields and the stored currency symbol.
        loadStoreFeatures();
        loadSliders();
        loadLatestProducts();
        loadMainCategories();
    }

    /**
     * Shows at most LATEST_PRODUCTS_LIMIT items from the products endpoint. An HTTP error, a false
     * status flag, a null or empty list, or a network failure all clear the row and show the empty
     * text instead.
     */
    private void loadLatestProducts() {
        ApiClient.getInstance().getApiService().products().enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProductResponse> call, @NonNull Response<ProductResponse> response) {
                if (!response.isSuccessful()) {
                    showLatestProductsEmptyState();
                    return;
                }

                ProductResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null || body.getData().isEmpty()) {
                    showLatestProductsEmptyState();
                    return;
                }

                List<ProductResponse.ProductItem> products = body.getData();
                // subList is a view over the response list, not a copy. It is only read while the
                // cards are built. A list of 3 gives count 3; a list of 25 gives 10.
                int count = Math.min(LATEST_PRODUCTS_LIMIT, products.size());
                showLatestProducts(products.subList(0, count));
            }

            @Override
            public void onFailure(@NonNull Call<ProductResponse> call, @NonNull Throwable t) {
                showLatestProductsEmptyState();
            }
        });
    }

    /**
     * Builds two fake product cards so the row has its final shape before data arrives. They use
     * id -1, which addToCart silently ignores. No details click is bound, so tapping them opens
     * nothing.
     */
    private void showLatestProductsPreview() {
        latestProductsContainer.removeAllViews();
        // Two cards fit across the screen after 48dp of padding, but never narrower than 150dp. At
        // density 1 on a 360px-wide screen: (360 - 48) / 2 = 156, which beats 150, so each card is
        // 156px.
        int cardWidth = Math.max(dpToPx(150), (getResources().getDisplayMetrics().widthPixels - dpToPx(48)) / 2);

        for (int index = 1; index <= 2; index++) {
            View itemView = LayoutInflater.from(this)
                    .inflate(R.layout.item_latest_product, latestProductsContainer, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dpToPx(10));
            itemView.setLayoutParams(params);

            ImageView imageView = itemView.findViewById(R.id.iv_product_image);
            TextView nameView = itemView.findViewById(R.id.tv_product_name);
            TextView priceView = itemView.findViewById(R.id.tv_product_price);

            nameView.setText(getString(R.string.home_latest_product_preview_name, index));
            priceView.setText(getString(R.string.home_latest_product_price_format, formatCurrencyValue("0"), getCurrencySymbol()));
            imageView.setImageResource(R.drawable.icons);
            // Preview cards still get an add-to-cart listener. The negative id makes addToCart
            // return at once.
            bindProductActions(itemView, -1L, getString(R.string.home_latest_product_preview_name, index), "0", "");
            latestProductsContainer.addView(itemView);
        }

        latestProductsScroll.setVisibility(View.VISIBLE);
        latestProductsEmptyText.setVisibility(View.GONE);
        scrollToStart(latestProductsScroll, true);
    }

    private void showLatestProductsEmptyState() {
        latestProductsContainer.removeAllViews();
        latestProductsScroll.setVisibility(View.GONE);
        latestProductsEmptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates one card per product, reusing the preview card's width rule. Price, image, the
     * add-to-cart action and the details click are all bound from the item.
     */
    private void showLatestProducts(List<ProductResponse.ProductItem> products) {
        // A reply that arrives after the screen was destroyed, as after a rotation during a slow
        // load, is dropped: Glide refuses to load into a destroyed activity.
        if (isDestroyed()) return;
        latestProductsContainer.removeAllViews();
        int cardWidth = Math.max(dpToPx(150), (getResources().getDisplayMetrics().widthPixels - dpToPx(48)) / 2);

        for (ProductResponse.ProductItem item : products) {
            View itemView = LayoutInflater.from(this)
                    .inflate(R.layout.item_latest_product, latestProductsContainer, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dpToPx(10));
            itemView.setLayoutParams(params);

            ImageView imageView = itemView.findViewById(R.id.iv_product_image);
            TextView nameView = itemView.findViewById(R.id.tv_product_name);
            TextView priceView = itemView.findViewById(R.id.tv_product_price);

            nameView.setText(item.getName());
            // A null price is shown as "0". Otherwise the trimmed string is handed to
            // formatCurrencyValue.
            String priceValue = item.getPrice() == null ? "0" : item.getPrice().trim();
            priceView.setText(getString(R.string.home_latest_product_price_format, formatCurrencyValue(priceValue), getCurrencySymbol()));
            AppImageLoader.load(imageView, item.getImageUrl(), R.drawable.icons, R.drawable.icons);
            // The raw, untrimmed price is passed here. It is trimmed later only if it reaches
            // openWhatsappDirect.
            bindProductActions(itemView, item.getId(), item.getName(), item.getPrice(), item.getImageUrl());
            bindOpenProductDetailsClick(itemView, item.getId());
            latestProductsContainer.addView(itemView);
        }

        latestProductsEmptyText.setVisibility(View.GONE);
        latestProductsScroll.setVisibility(View.VISIBLE);
        scrollToStart(latestProductsScroll, true);
    }

    /**
     * Store settings are optional decoration. Any failure leaves the feature cards as the layout
     * defines them and keeps both contacts empty, with no toast.
     */
    private void loadStoreFeatures() {
        ApiClient.getInstance().getApiService().storeSettings().enqueue(new Callback<StoreSettingsResponse>() {
            @Override
            public void onResponse(@NonNull Call<StoreSettingsResponse> call, @NonNull Response<StoreSettingsResponse> response) {
                if (!response.isSuccessful()) {
                    return;
                }

                StoreSettingsResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null) {
                    return;
                }

                // The currency symbol is persisted before anything else so later price formatting
                // can use it. Cards already drawn are not re-rendered here.
                persistCurrencySymbol(body.getData().getCurrencySymbol());
                applyFeatureCards(body.getData());
                applyStoreContacts(body.getData());
            }

            @Override
            public void onFailure(@NonNull Call<StoreSettingsResponse> call, @NonNull Throwable t) {
            }
        });
    }

    /**
     * A card stays visible only if its title or its text is non-blank. Each text view is shown or
     * hidden on its own.
     */
    private void applyFeatureCards(@NonNull StoreSettingsResponse.StoreSettingsData data) {
        boolean hasFeature1 = false;
        // The non-short-circuit |= is needed here. Both calls must run so the text view is hidden
        // even when the title was already applied.
        hasFeature1 |= applyOptionalText(feature1TitleView, data.getHomeFeature1Title());
        hasFeature1 |= applyOptionalText(feature1TextView, data.getHomeFeature1Text());

        boolean hasFeature2 = false;
        hasFeature2 |= applyOptionalText(feature2TitleView, data.getHomeFeature2Title());
        hasFeature2 |= applyOptionalText(feature2TextView, data.getHomeFeature2Text());

        boolean hasFeature3 = false;
        hasFeature3 |= applyOptionalText(feature3TitleView, data.getHomeFeature3Title());
        hasFeature3 |= applyOptionalText(feature3TextView, data.getHomeFeature3Text());

        feature1Card.setVisibility(hasFeature1 ? View.VISIBLE : View.GONE);
        feature2Card.setVisibility(hasFeature2 ? View.VISIBLE : View.GONE);
        feature3Card.setVisibility(hasFeature3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Each contact takes the first non-blank candidate, trimmed. WhatsApp falls back to the plain
     * phone field, so a store with only a phone still gets a WhatsApp target built from its
     * digits.
     */
    private void applyStoreContacts(@NonNull StoreSettingsResponse.StoreSettingsData data) {
        storePhone = firstNotBlank(
                data.getPhone(),
                data.getFooterPhone1(),
                data.getFooterPhone2()
        );
        storeWhatsapp = firstNotBlank(
                data.getWhatsapp(),
                data.getFooterWhatsappUrl(),
                data.getPhone()
        );
    }

    /**
     * Returns the first argument that is non-null and not only whitespace, with surrounding spaces
     * removed. For example, (null, "  ", " 12 ") gives "12". If every argument is blank or null,
     * or none are passed, it returns "".
     */
    private String firstNotBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Only the add-to-cart button is wired here. Card layouts without that id simply get no cart
     * action.
     */
    private void bindProductActions(View itemView, long productId, String productName, String productPrice, String imageUrl) {
        View addCartButton = itemView.findViewById(R.id.btn_product_add_cart);

        if (addCartButton != null) {
            addCartButton.setOnClickListener(v -> addToCart(productId, productName, productPrice, imageUrl));
        }
    }

    /**
     * Opens the dialer with the number prefilled through ACTION_DIAL, which needs no call
     * permission. A missing dialer app or any other launch error becomes a toast.
     */
    private void openCall() {
        if (storePhone.isEmpty()) {
            Toast.makeText(this, R.string.product_action_missing_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + storePhone)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves product details before messaging. Ids of 0 or less skip the lookup, a cached entry
     * is used directly, and an id already loading just shows a toast. Otherwise the tapped view is
     * disabled and details are fetched. On any failure the message is still sent, using the values
     * the card was built with.
     */
    private void openWhatsapp(View triggerView, long productId, String productName, String productPrice, String imageUrl) {
        if (storeWhatsapp.isEmpty()) {
            Toast.makeText(this, R.string.product_action_missing_whatsapp, Toast.LENGTH_SHORT).show();
            return;
        }

        // Preview cards pass -1, so they never trigger a details request and are sent with the
        // card's own name and price.
        if (productId <= 0) {
            openWhatsappDirect(productId, productName, productPrice, imageUrl, null, null);
            return;
        }

        ProductDetailsCache cached = whatsappProductDetailsCache.get(productId);
        if (cached != null) {
            openWhatsappDirect(productId, cached.name, cached.price, cached.imageUrl, cached.unitName, cached.categoryName);
            return;
        }

        if (whatsappLoadingProductIds.contains(productId)) {
            Toast.makeText(this, R.string.product_action_preparing_whatsapp, Toast.LENGTH_SHORT).show();
            return;
        }

        whatsappLoadingProductIds.add(productId);
        setWhatsappLoadingState(triggerView, true);
        Toast.makeText(this, R.string.product_action_preparing_whatsapp, Toast.LENGTH_SHORT).show();

        ApiClient.getInstance().getApiService().productDetails(productId).enqueue(new Callback<ProductDetailsResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProductDetailsResponse> call,
                                   @NonNull Response<ProductDetailsResponse> response) {
                // Loading is cleared before the outcome is checked, so the button is re-enabled
                // and the id freed on every response path.
                clearWhatsappLoading(productId, triggerView);

                if (!response.isSuccessful() || response.body() == null || !response.body().isStatus() || response.body().getData() == null) {
                    openWhatsappDirect(productId, productName, productPrice, imageUrl, null, null);
                    return;
                }

                ProductDetailsResponse.ProductDetails details = response.body().getData();
                // Server values win when non-blank; otherwise the card's values are used. If both
                // are blank the result is "", which openWhatsappDirect later replaces with its
                // defaults.
                String resolvedName = firstNotBlank(details.getName(), productName);
                String resolvedPrice = firstNotBlank(details.getPrice(), productPrice);
                String resolvedImageUrl = firstNotBlank(details.getImageUrl(), imageUrl);
                // Only successful lookups are cached, so after a failure the next tap tries the
                // request again.
                whatsappProductDetailsCache.put(productId, new ProductDetailsCache(
                        resolvedName,
                        resolvedPrice,
                        resolvedImageUrl,
                        details.getUnitName(),
                        details.getCategoryName()
                ));
                openWhatsappDirect(
                        productId,
                        resolvedName,
                        resolvedPrice,
                        resolvedImageUrl,
                        details.getUnitName(),
                        details.getCategoryName()
                );
            }

            @Override
            public void onFailure(@NonNull Call<ProductDetailsResponse> call, @NonNull Throwable t) {
                clearWhatsappLoading(productId, triggerView);
                openWhatsappDirect(productId, productName, productPrice, imageUrl, null, null);
            }
        });
    }

    /**
     * While loading, the tapped view is disabled and dimmed to 55% opacity so it reads as busy.
     * Clearing restores full opacity and re-enables it.
     */
    private void setWhatsappLoadingState(View triggerView, boolean loading) {
        triggerView.setEnabled(!loading);
        triggerView.setAlpha(loading ? 0.55f : 1f);
    }

    private void clearWhatsappLoading(long productId, View triggerView) {
        whatsappLoadingProductIds.remove(productId);
        setWhatsappLoadingState(triggerView, false);
    }

    /**
     * Fills every message slot with a non-blank value. A missing name uses the generic products
     * label, a missing price becomes "0", and missing image, unit or category use placeholder
     * strings. The arguments are passed in this order: name, formatted price, unit, category,
     * image, currency symbol, product page URL.
     */
    private void openWhatsappDirect(long productId,
                                    String productName,
                                    String productPrice,
                                    String imageUrl,
                                    String unitName,
                                    String categoryName) {
        String safeName = productName == null || productName.trim().isEmpty() ? getString(R.string.nav_products) : productName.trim();
        String safePrice = productPrice == null || productPrice.trim().isEmpty() ? "0" : productPrice.trim();
        String safeImage = imageUrl == null || imageUrl.trim().isEmpty()
                ? getString(R.string.product_whatsapp_no_image) : imageUrl.trim();
        String safeUnit = unitName == null || unitName.trim().isEmpty()
                ? getString(R.string.product_whatsapp_not_specified) : unitName.trim();
        String safeCategory = categoryName == null || categoryName.trim().isEmpty()
                ? getString(R.string.product_whatsapp_not_specified) : categoryName.trim();

        String message = getString(
                R.string.product_whatsapp_card_message_format,
                safeName,
                formatCurrencyValue(safePrice),
                safeUnit,
                safeCategory,
                safeImage,
                getCurrencySymbol(),
                buildProductWebUrl(productId)
        );
        // A null URI means the stored WhatsApp value was neither an http(s) link nor contained any
        // digit, so it is reported as a missing contact.
        Uri whatsappUri = buildWhatsappUri(message);
        if (whatsappUri == null) {
            Toast.makeText(this, R.string.product_action_missing_whatsapp, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, whatsappUri));
        } catch (Exception e) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The message is URL-encoded as UTF-8 once, up front. An http(s) contact is treated as a ready
     * link. Anything else is reduced to its digits and turned into a wa.me link.
     */
    private Uri buildWhatsappUri(String message) {
        String raw = storeWhatsapp.trim();
        String encoded = URLEncoder.encode(message, StandardCharsets.UTF_8);

        if (raw.startsWith("http://") || raw.startsWith("https://")) {
            // The separator depends on whether the link already has a query. A link without "?"
            // gets "?text=..." and one with "?" gets "&text=...".
            String separator = raw.contains("?") ? "&" : "?";
            // When the configured link already carries a text parameter, it is returned untouched
            // and the built product message is not added.
            if (raw.contains("text=")) {
                return Uri.parse(raw);
            }
            return Uri.parse(raw + separator + "text=" + encoded);
        }

        // Keeps only the digits 0-9. For example, "+12 345-67" becomes "1234567". A value such as
        // "n/a" becomes empty and yields null.
        String digits = raw.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            return null;
        }

        return Uri.parse("https://wa.me/" + digits + "?text=" + encoded);
    }

    /**
     * Derives the site root from the API base URL. A trailing "/" is stripped first, then a
     * trailing "/api". A base ending in "/api/" therefore ends at the host root, and product 42
     * gets that root plus "/products/42". The order matters: checking "/api" before removing the
     * slash would miss "/api/".
     */
    private String buildProductWebUrl(long productId) {
        String baseUrl = ApiConstants.BASE_URL;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (baseUrl.endsWith("/api")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 4);
        }
        return baseUrl + "/products/" + productId;
    }

    /**
     * Adds one unit of the product. Ids of 0 or less, as on preview cards, do nothing. A user
     * without a stored token gets a toast and is sent to the login screen instead.
     */
    private void addToCart(long productId, String productName, String productPrice, String imageUrl) {
        if (productId <= 0) {
            return;
        }

        if (!isAuthenticated()) {
            Toast.makeText(this, R.string.cart_checkout_requires_login, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        ApiClient.getInstance().getApiService().addCartItem(new CartAddItemRequest(productId, 1))
                .enqueue(new Callback<CartResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<CartResponse> call, @NonNull Response<CartResponse> response) {
                        if (!response.isSuccessful()) {
                            // For an HTTP error, ApiErrorParser supplies the message to show,
                            // falling back to the generic failure text.
                            String message = ApiErrorParser.extractMessage(response, getString(R.string.product_action_add_cart_failed));
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        CartResponse body = response.body();
                        // A 2xx reply is still treated as a failure when the body is missing or
                        // its status flag is false.
                        if (body == null || !body.isStatus()) {
                            Toast.makeText(MainActivity.this, R.string.product_action_add_cart_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(MainActivity.this, R.string.product_action_add_cart_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(@NonNull Call<CartResponse> call, @NonNull Throwable t) {
                        Toast.makeText(MainActivity.this,
                                t.getMessage() == null ? getString(R.string.product_action_add_cart_failed) : t.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private boolean isAuthenticated() {
        // A new SessionManager is built on each check. The result is simply whether a token is
        // stored, and the token is not validated here.
        return new SessionManager(this).hasToken();
    }

    /**
     * Immutable holder for the details used in a WhatsApp message. Name, price and image are the
     * already-resolved values. Unit and category are stored as the server sent them and may be
     * null.
     */
    private static class ProductDetailsCache {
        private final String name;
        private final String price;
        private final String imageUrl;
        private final String unitName;
        private final String categoryName;

        private ProductDetailsCache(String name,
                                    String price,
                                    String imageUrl,
                                    String unitName,
                                    String categoryName) {
            this.name = name;
            this.price = price;
            this.imageUrl = imageUrl;
            this.unitName = unitName;
            this.categoryName = categoryName;
        }
    }

    /**
     * Ids of 0 or less are ignored, so a card without a real product id never opens the details
     * screen.
     */
    private void openProductDetails(long productId) {
        if (productId <= 0) {
            return;
        }
        Intent intent = new Intent(this, ProductDetailsActivity.class);
        intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, productId);
        startActivity(intent);
    }

    /**
     * Shows the trimmed text and returns true, or hides the view and returns false when the value
     * is null or blank. The previous text stays in a hidden view.
     */
    private boolean applyOptionalText(TextView targetView, String rawText) {
        if (rawText != null && !rawText.trim().isEmpty()) {
            targetView.setText(rawText.trim());
            targetView.setVisibility(View.VISIBLE);
            return true;
        }
        targetView.setVisibility(View.GONE);
        return false;
    }

    /**
     * An HTTP error shows the placeholder plus a toast with the status code. A false status or an
     * empty list shows the placeholder silently. A network failure shows the throwable's message,
     * or a generic text when it has none.
     */
    private void loadSliders() {
        ApiClient.getInstance().getApiService().sliders().enqueue(new Callback<SliderResponse>() {
            @Override
            public void onResponse(@NonNull Call<SliderResponse> call, @NonNull Response<SliderResponse> response) {
                if (!response.isSuccessful()) {
                    showEmptyState();
                    Toast.makeText(MainActivity.this,
                            getString(R.string.home_slider_failed_code, response.code()),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                SliderResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null || body.getData().isEmpty()) {
                    showEmptyState();
                    return;
                }

                showSliders(body.getData());
            }

            @Override
            public void onFailure(@NonNull Call<SliderResponse> call, @NonNull Throwable t) {
                showEmptyState();
                String message = t.getMessage() == null ? getString(R.string.home_slider_failed) : t.getMessage();
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showEmptyState() {
        // Mirrors the destroyed-activity guard in showSliders, since the placeholder also starts a
        // Glide load.
        if (isDestroyed()) return;
        showSliderPreviewPlaceholder();
    }

    /**
     * Stops any running flip before clearing the views, then shows a single logo image on a white
     * background. FIT_CENTER keeps the whole logo visible instead of cropping it.
     */
    private void showSliderPreviewPlaceholder() {
        sliderFlipper.stopFlipping();
        sliderFlipper.removeAllViews();

        AppCompatImageView imageView = new AppCompatImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(getColor(android.R.color.white));

        Glide.with(this)
                .load(R.drawable.logos)
                .placeholder(R.drawable.logos)
                .error(R.drawable.logos)
                .into(imageView);

        sliderFlipper.addView(imageView);
        sliderFlipper.setVisibility(View.VISIBLE);
        sliderEmptyText.setVisibility(View.GONE);
    }

    /**
     * Builds one full-size, center-cropped image per slider. Each uses the logo as placeholder and
     * error image, so a broken URL still shows something.
     */
    private void showSliders(List<SliderResponse.SliderItem> sliders) {
        if (isDestroyed()) return;
        sliderFlipper.stopFlipping();
        sliderFlipper.removeAllViews();

        for (SliderResponse.SliderItem slider : sliders) {
            AppCompatImageView imageView = new AppCompatImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Glide.with(this)
                    .load(slider.getImageUrl())
                    .placeholder(R.drawable.logos)
                    .error(R.drawable.logos)
                    .into(imageView);

            sliderFlipper.addView(imageView);
        }

        sliderFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        sliderFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        // Each slide stays for 3500 ms between fade transitions.
        sliderFlipper.setFlipInterval(3500);
        sliderFlipper.setAutoStart(true);
        sliderFlipper.setVisibility(View.VISIBLE);
        sliderEmptyText.setVisibility(View.GONE);

        // Flipping starts only when there are at least two slides. A single slider stays still.
        if (sliders.size() > 1) {
            sliderFlipper.startFlipping();
        }
    }

    /**
     * Keeps only top-level categories, meaning those with no parent id that are marked active.
     * They are ordered by sort order, with the id breaking ties. If nothing is left after
     * filtering, the placeholder grid is shown as the empty state.
     */
    private void loadMainCategories() {
        ApiClient.getInstance().getApiService().categories().enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(@NonNull Call<CategoryResponse> call, @NonNull Response<CategoryResponse> response) {
                if (!response.isSuccessful()) {
                    showCategoriesEmptyState();
                    Toast.makeText(MainActivity.this,
                            getString(R.string.home_categories_failed_code, response.code()),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                CategoryResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null || body.getData().isEmpty()) {
                    showCategoriesEmptyState();
                    return;
                }

                List<CategoryResponse.CategoryItem> allCategories = body.getData();
                List<CategoryResponse.CategoryItem> mainCategories = new ArrayList<>();

                for (CategoryResponse.CategoryItem item : allCategories) {
                    if (item.getParentId() == null && item.isActive()) {
                        mainCategories.add(item);
                    }
                }

                if (mainCategories.isEmpty()) {
                    showCategoriesEmptyState();
                    return;
                }

                // For example, (sortOrder, id) pairs (2,5), (1,9) and (1,3) end up ordered (1,3),
                // (1,9), (2,5).
                mainCategories.sort(
                        Comparator
                                .comparingInt(CategoryResponse.CategoryItem::getSortOrder)
                                .thenComparingLong(CategoryResponse.CategoryItem::getId)
                );

                showMainCategories(mainCategories);
            }

            @Override
            public void onFailure(@NonNull Call<CategoryResponse> call, @NonNull Throwable t) {
                showCategoriesEmptyState();
                String message = t.getMessage() == null ? getString(R.string.home_categories_failed) : t.getMessage();
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The empty state reuses the placeholder grid, so the categories area never shows the empty
     * text view.
     */
    private void showCategoriesEmptyState() {
        showCategoriesPreviewState();
    }

    /**
     * Builds one page of 12 fake categories with no click handlers, laid out exactly like a real
     * page. This keeps the section height stable until data arrives.
     */
    private void showCategoriesPreviewState() {
        categoriesPagesContainer.removeAllViews();

        int horizontalPadding = dpToPx(32);
        int columnGap = dpToPx(8);
        // The page spans the screen minus 32dp, and each of 4 cells loses 8dp to gaps, with a
        // minimum cell width of 74dp. At density 1 and 360px: page 328, cell (328 - 32) / 4 = 74.
        int pageWidth = getResources().getDisplayMetrics().widthPixels - horizontalPadding;
        int cellWidth = (pageWidth - (columnGap * CATEGORY_COLUMNS)) / CATEGORY_COLUMNS;
        cellWidth = Math.max(dpToPx(74), cellWidth);

        GridLayout gridLayout = new GridLayout(this);
        gridLayout.setColumnCount(CATEGORY_COLUMNS);
        gridLayout.setRowCount(CATEGORY_ROWS);
        gridLayout.setUseDefaultMargins(false);
        gridLayout.setLayoutParams(new LinearLayout.LayoutParams(
                pageWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        for (int index = 1; index <= CATEGORY_PAGE_SIZE; index++) {
            View categoryView = LayoutInflater.from(this)
                    .inflate(R.layout.item_home_category, gridLayout, false);

            TextView nameView = categoryView.findViewById(R.id.tv_category_name);
            ImageView iconView = categoryView.findViewById(R.id.iv_category_icon);

            nameView.setText(getString(R.string.home_category_preview_name, index));
            iconView.setImageResource(R.drawable.icons);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cellWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Positions come from the 1-based index. For example, index 6 gives column (6 - 1) % 4
            // = 1 and row (6 - 1) / 4 = 1.
            params.columnSpec = GridLayout.spec((index - 1) % CATEGORY_COLUMNS);
            params.rowSpec = GridLayout.spec((index - 1) / CATEGORY_COLUMNS);
            params.setMargins(dpToPx(3), dpToPx(1), dpToPx(3), dpToPx(1));
            categoryView.setLayoutParams(params);

            gridLayout.addView(categoryView);
        }

        categoriesPagesContainer.addView(gridLayout);
        categoriesScrollView.setVisibility(View.VISIBLE);
        categoriesEmptyText.setVisibility(View.GONE);
        scrollToStart(categoriesScrollView, true);
    }

    /**
     * Splits the sorted categories into pages of 12, each a 4x3 GridLayout placed side by side in
     * the horizontal scroller. For example, 25 categories give pages starting at 0, 12 and 24. The
     * last page holds 1 real cell and 11 spacers.
     */
    private void showMainCategories(List<CategoryResponse.CategoryItem> categories) {
        if (isDestroyed()) return;
        categoriesPagesContainer.removeAllViews();

        int horizontalPadding = dpToPx(32);
        int columnGap = dpToPx(8);
        int pageWidth = getResources().getDisplayMetrics().widthPixels - horizontalPadding;
        int cellWidth = (pageWidth - (columnGap * CATEGORY_COLUMNS)) / CATEGORY_COLUMNS;
        cellWidth = Math.max(dpToPx(74), cellWidth);

        for (int start = 0; start < categories.size(); start += CATEGORY_PAGE_SIZE) {
            int end = Math.min(start + CATEGORY_PAGE_SIZE, categories.size());

            GridLayout gridLayout = new GridLayout(this);
            gridLayout.setColumnCount(CATEGORY_COLUMNS);
            gridLayout.setRowCount(CATEGORY_ROWS);
            gridLayout.setUseDefaultMargins(false);

            LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(
                    pageWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Real pages get a 12dp end margin to separate consecutive pages. The single
            // placeholder page has none.
            pageParams.setMarginEnd(dpToPx(12));
            gridLayout.setLayoutParams(pageParams);

            for (int index = start; index < end; index++) {
                View categoryView = LayoutInflater.from(this)
                        .inflate(R.layout.item_home_category, gridLayout, false);

                TextView nameView = categoryView.findViewById(R.id.tv_category_name);
                ImageView iconView = categoryView.findViewById(R.id.iv_category_icon);
                CategoryResponse.CategoryItem category = categories.get(index);

                nameView.setText(category.getName());
                bindOpenCategoryClick(categoryView, iconView, nameView, category);
                AppImageLoader.loadCircle(iconView, category.getIconUrl(), R.drawable.icons, R.drawable.icons);

                GridLayout.LayoutParams itemParams = new GridLayout.LayoutParams();
                itemParams.width = cellWidth;
                itemParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // Positions are relative to the page. For example, index 17 on the page starting
                // at 12 has local index 5, which is column 1, row 1.
                int localIndex = index - start;
                itemParams.columnSpec = GridLayout.spec(localIndex % CATEGORY_COLUMNS);
                itemParams.rowSpec = GridLayout.spec(localIndex / CATEGORY_COLUMNS);
                itemParams.setMargins(dpToPx(3), dpToPx(1), dpToPx(3), dpToPx(1));
                categoryView.setLayoutParams(itemParams);

                gridLayout.addView(categoryView);
            }

            // Fill the rest of a partial page with empty cells so every page keeps the full grid width
            for (int index = end; index < start + CATEGORY_PAGE_SIZE; index++) {
                View spacerView = new View(this);
                GridLayout.LayoutParams spacerParams = new GridLayout.LayoutParams();
                spacerParams.width = cellWidth;
                // Spacers are 1px tall, so they reserve column width without adding visible
                // height.
                spacerParams.height = 1;

                int localIndex = index - start;
                spacerParams.columnSpec = GridLayout.spec(localIndex % CATEGORY_COLUMNS);
                spacerParams.rowSpec = GridLayout.spec(localIndex / CATEGORY_COLUMNS);
                spacerView.setLayoutParams(spacerParams);

                gridLayout.addView(spacerView);
            }

            categoriesPagesContainer.addView(gridLayout);
        }

        categoriesEmptyText.setVisibility(View.GONE);
        categoriesScrollView.setVisibility(View.VISIBLE);
        scrollToStart(categoriesScrollView, true);
    }

    /**
     * Runs after the next layout pass via post, so fullScroll sees the children just added. It
     * jumps to the right edge only when the flag is true and the default locale is right-to-left.
     * Otherwise it jumps to the left edge.
     */
    private void scrollToStart(HorizontalScrollView scrollView, boolean isArabic) {
        scrollView.post(() -> {
            boolean rtl = isRtlLocale();
            int direction = isArabic && rtl ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
            scrollView.fullScroll(direction);
        });
    }

    private boolean isRtlLocale() {
        // Reads the direction from the default locale, not from this view's resolved layout
        // direction.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest integer. For
     * example, 32dp at density 2.0 gives 64px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        ));
    }

    /**
     * The same listener is set on the card and on its image, name and price, so tapping any of
     * them opens the details screen. The null checks let a card layout omit any of these views.
     * The add-to-cart button keeps its own listener.
     */
    private void bindOpenProductDetailsClick(View itemView, long productId) {
        View imageView = itemView.findViewById(R.id.iv_product_image);
        View nameView = itemView.findViewById(R.id.tv_product_name);
        View priceView = itemView.findViewById(R.id.tv_product_price);
        View.OnClickListener openProductListener = v -> openProductDetails(productId);

        itemView.setOnClickListener(openProductListener);
        if (imageView != null) {
            imageView.setOnClickListener(openProductListener);
        }
        if (nameView != null) {
            nameView.setOnClickListener(openProductListener);
        }
        if (priceView != null) {
            priceView.setOnClickListener(openProductListener);
        }
    }

    private void bindOpenCategoryClick(View itemView,
                                       View iconView,
                                       View nameView,
                                       CategoryResponse.CategoryItem category) {
        // The category id, name and banner URL are passed as extras, so the detail screen can show
        // its header before loading anything itself.
        View.OnClickListener openCategoryListener = v -> {
            Intent intent = new Intent(this, CategoryDetailActivity.class);
            intent.putExtra(CategoryDetailActivity.EXTRA_CATEGORY_ID, category.getId());
            intent.putExtra(CategoryDetailActivity.EXTRA_CATEGORY_NAME, category.getName());
            intent.putExtra(CategoryDetailActivity.EXTRA_CATEGORY_BANNER, category.getBannerUrl());
            startActivity(intent);
        };

        itemView.setOnClickListener(openCategoryListener);
        iconView.setOnClickListener(openCategoryListener);
        nameView.setOnClickListener(openCategoryListener);
    }
}
