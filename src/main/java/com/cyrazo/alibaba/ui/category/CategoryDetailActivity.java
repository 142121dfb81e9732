/*
 * Shows one category screen, taking the category id, name and banner URL from the launching
 * intent. It fetches the full category list and keeps the entries whose parent id is this
 * category. If there are any, it lays them out as tappable two-column cards that open this same
 * screen for the child. If there are none, it fetches and lists the category's products, each with
 * an add-to-cart button and a tap that opens product details. A store-settings request fills
 * storePhone and storeWhatsapp, which the call and WhatsApp actions read. The WhatsApp action
 * fetches product details at most once per id, keeping a result cache and a set of ids still
 * loading.
 */
package com.cyrazo.alibaba.ui.category;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.cyrazo.alibaba.model.StoreSettingsResponse;
import com.cyrazo.alibaba.request.CartAddItemRequest;
import com.cyrazo.alibaba.ui.auth.LoginActivity;
import com.cyrazo.alibaba.ui.base.BaseActivity;
import com.cyrazo.alibaba.ui.products.ProductDetailsActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The screen moves between three visible states: subcategory grid, product list, or one of two
 * empty messages; each show method sets every container's visibility so only one state is visible.
 */
public class CategoryDetailActivity extends BaseActivity {

    /**
     * Intent extra keys: the id is a long and defaults to -1 when absent, while the name and
     * banner are strings that may be null.
     */
    public static final String EXTRA_CATEGORY_ID = "extra_category_id";
    public static final String EXTRA_CATEGORY_NAME = "extra_category_name";
    public static final String EXTRA_CATEGORY_BANNER = "extra_category_banner";

    /**
     * Both the parent-id filter on the category list and the product request use this id.
     */
    private long parentCategoryId;
    private String parentCategoryName;

    private ImageView bannerImage;
    private LinearLayout subcategoriesContainer;
    private TextView subcategoriesEmptyText;
    private LinearLayout productsContainer;
    private TextView productsEmptyText;

    /**
     * Both start empty, so until the settings reply arrives, or if it fails, the call and WhatsApp
     * actions show a missing-contact toast instead of opening anything.
     */
    private String storePhone = "";
    private String storeWhatsapp = "";
    /**
     * Keyed by product id and filled only after a successful details reply; entries live as long
     * as this activity.
     */
    private final Map<Long, ProductDetailsCache> whatsappProductDetailsCache = new HashMap<>();
    /**
     * Ids whose details request is in flight; an id is added just before the request is enqueued
     * and removed in both callbacks through clearWhatsappLoading.
     */
    private final Set<Long> whatsappLoadingProductIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_category_detail);

        parentCategoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, -1L);
        parentCategoryName = getIntent().getStringExtra(EXTRA_CATEGORY_NAME);
        String parentCategoryBanner = getIntent().getStringExtra(EXTRA_CATEGORY_BANNER);

        bannerImage = findViewById(R.id.iv_category_banner);
        subcategoriesContainer = findViewById(R.id.ll_subcategories);
        subcategoriesEmptyText = findViewById(R.id.tv_subcategories_empty);
        productsContainer = findViewById(R.id.ll_category_products);
        productsEmptyText = findViewById(R.id.tv_category_products_empty);

        // The title changes only when the name has visible characters; a null or blank name leaves
        // the current title in place.
        if (parentCategoryName != null && !parentCategoryName.trim().isEmpty()) {
            setTitle(parentCategoryName.trim());
        }

        // The banner loads before the id check, so even an invalid id still shows the banner or
        // its placeholder.
        AppImageLoader.load(bannerImage, parentCategoryBanner, R.drawable.logos, R.drawable.logos);

        // A missing extra gives -1, so any id of zero or below shows the subcategory empty message
        // and starts no requests.
        if (parentCategoryId <= 0) {
            showEmptyState();
            return;
        }

        // Both requests run in parallel. Store contacts fill storePhone and storeWhatsapp and save
        // the currency symbol that the product prices read.
        loadStoreContacts();
        loadSubcategories();
    }

    private void loadStoreContacts() {
        ApiClient.getInstance().getApiService().storeSettings().enqueue(new Callback<StoreSettingsResponse>() {
            @Override
            public void onResponse(Call<StoreSettingsResponse> call, Response<StoreSettingsResponse> response) {
                // Every failure here is silent; the contact fields simply stay empty.
                if (!response.isSuccessful()) {
                    return;
                }

                StoreSettingsResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null) {
                    return;
                }

                StoreSettingsResponse.StoreSettingsData data = body.getData();
                persistCurrencySymbol(data.getCurrencySymbol());

                // Fallback order is main phone, then footer phone 1, then footer phone 2; for
                // example a blank main phone and a footer phone 1 of "123" gives "123".
                storePhone = firstNotBlank(data.getPhone(), data.getFooterPhone1(), data.getFooterPhone2());
                // The value may be a full link or a plain number and falls back to the main phone;
                // buildWhatsappUri handles both shapes.
                storeWhatsapp = firstNotBlank(data.getWhatsapp(), data.getFooterWhatsappUrl(), data.getPhone());
            }

            @Override
            public void onFailure(Call<StoreSettingsResponse> call, Throwable t) {
                // Ignore.
            }
        });
    }

    private void loadSubcategories() {
        ApiClient.getInstance().getApiService().categories().enqueue(new Callback<CategoryResponse>() {
            @Override
            public void onResponse(Call<CategoryResponse> call, Response<CategoryResponse> response) {
                // An HTTP error, a false status or an empty list all lead to the subcategory empty
                // message, not the product one.
                if (!response.isSuccessful()) {
                    showEmptyState();
                    return;
                }

                CategoryResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null || body.getData().isEmpty()) {
                    showEmptyState();
                    return;
                }

                // The whole category list is filtered on the client; entries with a null parent id
                // are skipped before the comparison, because comparing a boxed Long with the
                // primitive id unboxes it and a null would throw.
                List<CategoryResponse.CategoryItem> subcategories = new ArrayList<>();
                for (CategoryResponse.CategoryItem item : body.getData()) {
                    if (item.getParentId() != null && item.getParentId() == parentCategoryId) {
                        subcategories.add(item);
                    }
                }

                // A category with no children is treated as a leaf, so its products are fetched
                // instead.
                if (subcategories.isEmpty()) {
                    loadCategoryProducts();
                    return;
                }

                showSubcategories(subcategories);
            }

            @Override
            public void onFailure(Call<CategoryResponse> call, Throwable t) {
                showEmptyState();
            }
        });
    }

    /**
     * Builds the grid in rows of two cards, hiding the product views so only subcategories show.
     */
    private void showSubcategories(List<CategoryResponse.CategoryItem> subcategories) {
        // A reply that arrives after the screen was destroyed, as after a rotation during a slow
        // load, is dropped: Glide refuses to load into a destroyed activity.
        if (isDestroyed()) return;
        // Clearing first keeps a repeated call from appending a second copy of the grid.
        subcategoriesContainer.removeAllViews();
        subcategoriesContainer.setVisibility(View.VISIBLE);
        subcategoriesEmptyText.setVisibility(View.GONE);

        productsContainer.setVisibility(View.GONE);
        productsEmptyText.setVisibility(View.GONE);

        // Two cards per row; a spacer fills the row when the count is odd.
        for (int i = 0; i < subcategories.size(); i += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // Only rows followed by another row get a bottom margin; with 5 items the rows start
            // at i = 0, 2 and 4, and only i = 4 fails 4 + 2 < 5, so the last row has none.
            if (i + 2 < subcategories.size()) {
                rowParams.bottomMargin = dpToPx(10);
            }
            row.setLayoutParams(rowParams);

            CategoryResponse.CategoryItem first = subcategories.get(i);
            View firstCard = LayoutInflater.from(this).inflate(R.layout.item_subcategory, row, false);
            // Zero width with weight 1 splits the row equally; the 4dp end margin here and the 4dp
            // start margin on the second card give an 8dp gap.
            LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            firstParams.setMarginEnd(dpToPx(4));
            firstCard.setLayoutParams(firstParams);

            ImageView firstIcon = firstCard.findViewById(R.id.iv_subcategory_icon);
            TextView firstName = firstCard.findViewById(R.id.tv_subcategory_name);
            firstName.setText(first.getName());
            AppImageLoader.load(firstIcon, first.getIconUrl(), R.drawable.icons, R.drawable.icons);
            // Each tap opens a new instance of this activity for the child, so drilling down the
            // category tree adds one back-stack entry per level.
            firstCard.setOnClickListener(v -> {
                Intent intent = new Intent(CategoryDetailActivity.this, CategoryDetailActivity.class);
                intent.putExtra(EXTRA_CATEGORY_ID, first.getId());
                intent.putExtra(EXTRA_CATEGORY_NAME, first.getName());
                intent.putExtra(EXTRA_CATEGORY_BANNER, first.getBannerUrl());
                startActivity(intent);
            });
            row.addView(firstCard);

            // Only true on the last row when the count is odd; for 3 items, i = 2 has no i + 1.
            if (i + 1 < subcategories.size()) {
                CategoryResponse.CategoryItem second = subcategories.get(i + 1);
                View secondCard = LayoutInflater.from(this).inflate(R.layout.item_subcategory, row, false);
                LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                secondParams.setMarginStart(dpToPx(4));
                secondCard.setLayoutParams(secondParams);

                ImageView secondIcon = secondCard.findViewById(R.id.iv_subcategory_icon);
                TextView secondName = secondCard.findViewById(R.id.tv_subcategory_name);
                secondName.setText(second.getName());
                AppImageLoader.load(secondIcon, second.getIconUrl(), R.drawable.icons, R.drawable.icons);
                secondCard.setOnClickListener(v -> {
                    Intent intent = new Intent(CategoryDetailActivity.this, CategoryDetailActivity.class);
                    intent.putExtra(EXTRA_CATEGORY_ID, second.getId());
                    intent.putExtra(EXTRA_CATEGORY_NAME, second.getName());
                    intent.putExtra(EXTRA_CATEGORY_BANNER, second.getBannerUrl());
                    startActivity(intent);
                });
                row.addView(secondCard);
            } else {
                // The spacer takes the other half of the width, so a lone card stays the same size
                // as the paired ones.
                View spacer = new View(this);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(spacer);
            }

            subcategoriesContainer.addView(row);
        }
    }

    private void loadCategoryProducts() {
        // Only reached for categories with no children; all failures here show the product empty
        // message.
        ApiClient.getInstance().getApiService().productsByCategory(parentCategoryId).enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(Call<ProductResponse> call, Response<ProductResponse> response) {
                if (!response.isSuccessful()) {
                    showProductsEmptyState();
                    return;
                }

                ProductResponse body = response.body();
                if (body == null || !body.isStatus() || body.getData() == null || body.getData().isEmpty()) {
                    showProductsEmptyState();
                    return;
                }

                showProducts(body.getData());
            }

            @Override
            public void onFailure(Call<ProductResponse> call, Throwable t) {
                showProductsEmptyState();
            }
        });
    }

    /**
     * Lists one full-width card per product, hiding the subcategory views.
     */
    private void showProducts(List<ProductResponse.ProductItem> products) {
        if (isDestroyed()) return;
        // Clearing first prevents duplicate cards if this runs again.
        productsContainer.removeAllViews();
        subcategoriesContainer.setVisibility(View.GONE);
        subcategoriesEmptyText.setVisibility(View.GONE);

        productsContainer.setVisibility(View.VISIBLE);
        productsEmptyText.setVisibility(View.GONE);

        for (ProductResponse.ProductItem item : products) {
            View card = LayoutInflater.from(this).inflate(R.layout.item_latest_product, productsContainer, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.bottomMargin = dpToPx(10);
            card.setLayoutParams(params);

            ImageView image = card.findViewById(R.id.iv_product_image);
            TextView name = card.findViewById(R.id.tv_product_name);
            TextView price = card.findViewById(R.id.tv_product_price);

            name.setText(item.getName());
            // A null price is shown as "0"; the trimmed text goes through the shared currency
            // formatter and the format string with the saved symbol.
            String numericPrice = item.getPrice() == null ? "0" : item.getPrice().trim();
            price.setText(getString(R.string.home_latest_product_price_format, formatCurrencyValue(numericPrice), getCurrencySymbol()));
            AppImageLoader.load(image, item.getImageUrl(), R.drawable.icons, R.drawable.icons);
            // The cart action gets the raw price from the reply, not the formatted display text.
            bindProductActions(card, item.getId(), item.getName(), item.getPrice(), item.getImageUrl());
            bindOpenProductDetailsClick(card, item.getId());

            productsContainer.addView(card);
        }
    }

    /**
     * Differs from showEmptyState by showing the product message rather than the subcategory one,
     * for a leaf category whose products failed or came back empty.
     */
    private void showProductsEmptyState() {
        subcategoriesContainer.setVisibility(View.GONE);
        subcategoriesEmptyText.setVisibility(View.GONE);
        productsContainer.removeAllViews();
        productsContainer.setVisibility(View.GONE);
        productsEmptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Used when the id is invalid or the category request fails, so both containers are cleared
     * and only the subcategory message shows.
     */
    private void showEmptyState() {
        subcategoriesContainer.removeAllViews();
        subcategoriesContainer.setVisibility(View.GONE);
        subcategoriesEmptyText.setVisibility(View.VISIBLE);
        productsContainer.removeAllViews();
        productsContainer.setVisibility(View.GONE);
        productsEmptyText.setVisibility(View.GONE);
    }

    /**
     * Rounds dp times screen density; for example 10dp at density 2.75 is 27.5, which rounds to 28
     * pixels.
     */
    private int dpToPx(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the first argument that is not null or blank, trimmed, and an empty string when none
     * qualifies, so callers can test isEmpty() without a null check.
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
     * Only the add-to-cart button is bound here, and only when the inflated layout has it.
     */
    private void bindProductActions(View card, long productId, String productName, String productPrice, String productImageUrl) {
        View addCartButton = card.findViewById(R.id.btn_product_add_cart);
        if (addCartButton != null) {
            addCartButton.setOnClickListener(v -> addToCart(productId, productName, productPrice, productImageUrl));
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in without placing the call; the catch
     * turns a missing dialer app into a toast.
     */
    private void openCall() {
        if (storePhone.isEmpty()) {
            Toast.makeText(this, R.string.product_action_missing_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + storePhone));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a product message to the store's WhatsApp, preferring fresh details from the server
     * over the card's own name, price and image.
     */
    private void openWhatsapp(View anchorButton, long productId, String productName, String productPrice, String productImageUrl) {
        if (storeWhatsapp.isEmpty()) {
            Toast.makeText(this, R.string.product_action_missing_whatsapp, Toast.LENGTH_SHORT).show();
            return;
        }

        // Ids of zero or below skip the lookup and send the card's values without unit or
        // category.
        if (productId <= 0) {
            openWhatsappDirect(productId, productName, productPrice, productImageUrl, null, null);
            return;
        }

        ProductDetailsCache cachedDetails = whatsappProductDetailsCache.get(productId);
        if (cachedDetails != null) {
            openWhatsappDirect(productId, cachedDetails.name, cachedDetails.price, cachedDetails.imageUrl,
                    cachedDetails.unitName, cachedDetails.categoryName);
            return;
        }

        // A second tap while that product's details are still loading only repeats the toast, so
        // no duplicate request is made.
        if (whatsappLoadingProductIds.contains(productId)) {
            Toast.makeText(this, R.string.product_action_preparing_whatsapp, Toast.LENGTH_SHORT).show();
            return;
        }

        whatsappLoadingProductIds.add(productId);
        // The button is disabled and dimmed until either callback clears it.
        setWhatsappLoadingState(anchorButton, true);
        Toast.makeText(this, R.string.product_action_preparing_whatsapp, Toast.LENGTH_SHORT).show();

        ApiClient.getInstance().getApiService().productDetails(productId).enqueue(new Callback<ProductDetailsResponse>() {
            @Override
            public void onResponse(Call<ProductDetailsResponse> call, Response<ProductDetailsResponse> response) {
                // Cleared before anything else in both callbacks, so the button is re-enabled and
                // the id can be requested again whatever the outcome.
                clearWhatsappLoading(productId, anchorButton);

                // A bad reply falls back to the card's values and caches nothing, so the next tap
                // tries the request again.
                if (!response.isSuccessful()
                        || response.body() == null
                        || !response.body().isStatus()
                        || response.body().getData() == null) {
                    openWhatsappDirect(productId, productName, productPrice, productImageUrl, null, null);
                    return;
                }

                ProductDetailsResponse.ProductDetails details = response.body().getData();
                // Server values win and card values fill blanks; if both are blank the result is
                // an empty string, which openWhatsappDirect replaces with a placeholder.
                String resolvedName = firstNotBlank(details.getName(), productName);
                String resolvedPrice = firstNotBlank(details.getPrice(), productPrice);
                String resolvedImageUrl = firstNotBlank(details.getImageUrl(), productImageUrl);
                // Unit and category are cached as received, possibly null, and get their
                // placeholders only when the message is built.
                whatsappProductDetailsCache.put(productId,
                        new ProductDetailsCache(resolvedName, resolvedPrice, resolvedImageUrl, details.getUnitName(), details.getCategoryName()));
                openWhatsappDirect(productId, resolvedName, resolvedPrice, resolvedImageUrl, details.getUnitName(), details.getCategoryName());
            }

            @Override
            public void onFailure(Call<ProductDetailsResponse> call, Throwable t) {
                clearWhatsappLoading(productId, anchorButton);
                openWhatsappDirect(productId, productName, productPrice, productImageUrl, null, null);
            }
        });
    }

    /**
     * Loading disables the button and drops it to 55% opacity; clearing restores full opacity.
     */
    private void setWhatsappLoadingState(View anchorButton, boolean loading) {
        anchorButton.setEnabled(!loading);
        anchorButton.setAlpha(loading ? 0.55f : 1f);
    }

    private void clearWhatsappLoading(long productId, View anchorButton) {
        whatsappLoadingProductIds.remove(productId);
        setWhatsappLoadingState(anchorButton, false);
    }

    /**
     * Builds the message text, swapping each blank field for a placeholder string and a blank
     * price for "0".
     */
    private void openWhatsappDirect(long productId, String productName, String productPrice, String productImageUrl,
                                    String unitName, String categoryName) {
        String displayName = (productName == null || productName.trim().isEmpty())
                ? getString(R.string.nav_products)
                : productName.trim();
        String displayPrice = (productPrice == null || productPrice.trim().isEmpty())
                ? "0"
                : productPrice.trim();
        String displayImage = (productImageUrl == null || productImageUrl.trim().isEmpty())
                ? getString(R.string.product_whatsapp_no_image)
                : productImageUrl.trim();
        String displayUnit = (unitName == null || unitName.trim().isEmpty())
                ? getString(R.string.product_whatsapp_not_specified)
                : unitName.trim();
        String displayCategory = (categoryName == null || categoryName.trim().isEmpty())
                ? getString(R.string.product_whatsapp_not_specified)
                : categoryName.trim();
        // The arguments are passed in the order name, formatted price, unit, category, image,
        // currency symbol and product web link, so they must match the positions in the format
        // string resource.
        String message = getString(
                R.string.product_whatsapp_card_message_format,
                displayName,
                formatCurrencyValue(displayPrice),
                displayUnit,
                displayCategory,
                displayImage,
                getCurrencySymbol(),
                buildProductWebUrl(productId)
        );

        // A null result means the WhatsApp setting has neither a link nor any digits.
        Uri uri = buildWhatsappUri(message);
        if (uri == null) {
            Toast.makeText(this, R.string.product_action_missing_whatsapp, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(this, R.string.product_action_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the URI that opens a chat, from either a full link or a number in the store setting.
     */
    private Uri buildWhatsappUri(String message) {
        String source = storeWhatsapp.trim();
        // URLEncoder uses form encoding, so spaces in the message become "+".
        String encoded = URLEncoder.encode(message, StandardCharsets.UTF_8);

        // A full link is used as given; a link that already carries text is left untouched.
        if (source.startsWith("http://") || source.startsWith("https://")) {
            // The separator is "&" when the link already has a query string and "?" otherwise.
            String separator = source.contains("?") ? "&" : "?";
            if (source.contains("text=")) {
                return Uri.parse(source);
            }
            return Uri.parse(source + separator + "text=" + encoded);
        }

        // Every non-digit is removed, so "+12 345-678" becomes "12345678"; a value with no digits
        // yields null.
        String numberOnly = source.replaceAll("[^0-9]", "");
        if (numberOnly.isEmpty()) {
            return null;
        }

        return Uri.parse("https://wa.me/" + numberOnly + "?text=" + encoded);
    }

    /**
     * Derives the site's product page from the API base; for example a base ending in "/api/"
     * loses the slash, then the "/api" suffix, and product 42 becomes that root plus
     * "/products/42".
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
     * Adds one unit per tap; ids of zero or below are ignored and the other parameters are not
     * read.
     */
    private void addToCart(long productId, String productName, String productPrice, String productImageUrl) {
        if (productId <= 0) {
            return;
        }

        // Without a saved session token the user is sent to the login screen and nothing is added.
        if (!isAuthenticated()) {
            Toast.makeText(this, R.string.cart_checkout_requires_login, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        ApiClient.getInstance().getApiService().addCartItem(new CartAddItemRequest(productId, 1)).enqueue(new Callback<CartResponse>() {
            @Override
            public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                if (!response.isSuccessful()) {
                    // For an HTTP error the server's message is shown when the parser finds one,
                    // else the generic failure text.
                    String message = ApiErrorParser.extractMessage(response,
                            getString(R.string.product_action_add_cart_failed));
                    Toast.makeText(CategoryDetailActivity.this, message, Toast.LENGTH_SHORT).show();
                    return;
                }

                CartResponse body = response.body();
                // A successful HTTP reply with a false status or no body still counts as a
                // failure.
                if (body == null || !body.isStatus()) {
                    Toast.makeText(CategoryDetailActivity.this, R.string.product_action_add_cart_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(CategoryDetailActivity.this, R.string.product_action_add_cart_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<CartResponse> call, Throwable t) {
                // A network failure shows the exception's message, or the generic failure text
                // when it has none.
                String message = t.getMessage() == null
                        ? getString(R.string.product_action_add_cart_failed)
                        : t.getMessage();
                Toast.makeText(CategoryDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Logged-in status is just whether a session token is stored, read fresh from a new
     * SessionManager on each check.
     */
    private boolean isAuthenticated() {
        return new SessionManager(this).hasToken();
    }

    /**
     * Ids of zero or below are ignored, so cards without a valid id do nothing when tapped.
     */
    private void openProductDetails(long productId) {
        if (productId <= 0) {
            return;
        }

        Intent intent = new Intent(this, ProductDetailsActivity.class);
        intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, productId);
        startActivity(intent);
    }

    private void bindOpenProductDetailsClick(View card, long productId) {
        View image = card.findViewById(R.id.iv_product_image);
        View name = card.findViewById(R.id.tv_product_name);
        View price = card.findViewById(R.id.tv_product_price);

        // The same listener goes on the card and on its image, name and price, so a tap on any of
        // them opens details, while the add-to-cart button keeps its own listener; views absent
        // from the layout are skipped.
        View.OnClickListener openListener = view -> openProductDetails(productId);
        card.setOnClickListener(openListener);
        if (image != null) {
            image.setOnClickListener(openListener);
        }
        if (name != null) {
            name.setOnClickListener(openListener);
        }
        if (price != null) {
            price.setOnClickListener(openListener);
        }
    }

    /**
     * Holds the values resolved from one details reply so later WhatsApp taps for that product
     * need no request.
     */
    private static class ProductDetailsCache {
        private final String name;
        private final String price;
        private final String imageUrl;
        private final String unitName;
        private final String categoryName;

        private ProductDetailsCache(String name, String price, String imageUrl, String unitName, String categoryName) {
            this.name = name;
            this.price = price;
            this.imageUrl = imageUrl;
            this.unitName = unitName;
            this.categoryName = categoryName;
        }
    }
}
