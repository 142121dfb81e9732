/*
 * Shows the whole catalogue as a two-column grid of product cards, with add-to-cart and
 * open-details actions on each card. The list is fetched once in onCreate and kept in allProducts;
 * every search edit and every reply re-runs showFilteredProducts on that kept copy.
 * showFilteredProducts then hands the matches to showProducts, which rebuilds the grid from
 * scratch. A card tap opens ProductDetailsActivity by id, and the cart button sends a one-unit add
 * request for a signed-in user.
 */
package com.cyrazo.alibaba.ui.products;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.image.AppImageLoader;
import com.cyrazo.alibaba.model.CartResponse;
import com.cyrazo.alibaba.model.ProductResponse;
import com.cyrazo.alibaba.request.CartAddItemRequest;
import com.cyrazo.alibaba.ui.auth.LoginActivity;
import com.cyrazo.alibaba.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every product, two cards to a row, with a search by name that filters the loaded list as the
 * user types; no request is sent per keystroke.
 */
public class ProductsActivity extends BaseActivity {
    /**
     * Sets both the card width and each card's grid cell. The 48dp taken off the screen width
     * equals 32dp of page padding plus 8dp of margin for each of two cards, so changing this count
     * also needs that 48 changed.
     */
    private static final int PRODUCT_COLUMNS = 2;

    private GridLayout productsGrid;
    private EditText searchInput;
    private TextView searchMetaText;
    private TextView emptyText;
    /**
     * Holds the last loaded products in server order. Only the load callbacks clear and refill it;
     * filtering reads it and never changes it.
     */
    private final List<ProductResponse.ProductItem> allProducts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session BaseActivity has already sent the user to login and inflated nothing.
        if (isFinishing()) {
            return;
        }
        setPageContent(R.layout.activity_products);
        setPageTitle(getString(R.string.nav_products));

        productsGrid = findViewById(R.id.gl_all_products);
        searchInput = findViewById(R.id.et_products_search);
        searchMetaText = findViewById(R.id.tv_products_search_meta);
        emptyText = findViewById(R.id.tv_all_products_empty);

        // Only afterTextChanged does work. Each edit re-filters the loaded list locally, so typing
        // before the reply arrives filters an empty list and shows zero results.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showFilteredProducts();
            }
        });

        // This is the only call that fetches products, so the list is not refreshed while the
        // screen stays open.
        loadProducts();
    }

    private void loadProducts() {
        // Retrofit on Android delivers these callbacks on the main thread, so they can touch the
        // views and allProducts directly.
        ApiClient.getInstance().getApiService().products().enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(@NonNull Call<ProductResponse> call, @NonNull Response<ProductResponse> response) {
                // Clearing first means an unusable reply shows the empty state instead of leaving
                // older products on screen.
                allProducts.clear();
                ProductResponse body = response.body();
                // Any unusable reply leaves the list empty, which shows the empty text.
                if (response.isSuccessful() && body != null && body.isStatus() && body.getData() != null) {
                    allProducts.addAll(body.getData());
                }
                // Filtering again, rather than showing everything, keeps any text typed while the
                // request was in flight.
                showFilteredProducts();
            }

            @Override
            public void onFailure(@NonNull Call<ProductResponse> call, @NonNull Throwable t) {
                // A network failure ends in the same empty state as an empty reply, with no toast.
                allProducts.clear();
                showFilteredProducts();
            }
        });
    }

    /**
     * Keeps the products whose name contains the typed text, ignoring case and surrounding spaces,
     * in server order; an empty search keeps them all.
     */
    private void showFilteredProducts() {
        // The query is trimmed and lower-cased. For example, "  Shoe " becomes "shoe", which
        // matches the name "Running SHOES". Locale.ROOT keeps the case mapping the same on every
        // device language.
        String query = searchInput.getText() == null
                ? ""
                : searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<ProductResponse.ProductItem> matches = new ArrayList<>();
        for (ProductResponse.ProductItem item : allProducts) {
            // A product with no name is treated as "", so it matches only an empty query.
            String name = item.getName() == null ? "" : item.getName().toLowerCase(Locale.ROOT);
            if (query.isEmpty() || name.contains(query)) {
                matches.add(item);
            }
        }

        // The count is shown even when it is zero.
        searchMetaText.setText(getString(R.string.products_search_results_format, matches.size()));
        searchMetaText.setVisibility(View.VISIBLE);
        showProducts(matches);
    }

    private void showProducts(List<ProductResponse.ProductItem> products) {
        // A reply that arrives after the screen was destroyed, as after a rotation during a slow
        // load, is dropped: Glide refuses to load into a destroyed activity.
        if (isDestroyed()) return;
        // Every call rebuilds the grid from nothing; without this, each keystroke would append a
        // second set of cards.
        productsGrid.removeAllViews();
        if (products.isEmpty()) {
            productsGrid.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            return;
        }

        // Two cards share the width left by the page's 32dp of padding, each with 4dp on either
        // side.
        int cardWidth = (getResources().getDisplayMetrics().widthPixels - dpToPx(48)) / PRODUCT_COLUMNS;

        for (int index = 0; index < products.size(); index++) {
            ProductResponse.ProductItem item = products.get(index);
            View itemView = LayoutInflater.from(this)
                    .inflate(R.layout.item_latest_product, productsGrid, false);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // For example, a 1080px-wide screen at density 3 gives dpToPx(48) = 144, so each card
            // is (1080 − 144) / 2 = 468px wide.
            params.width = cardWidth;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Cards fill row by row. Index 5 goes to column 5 % 2 = 1 and row 5 / 2 = 2, which is
            // the second card of the third row.
            params.columnSpec = GridLayout.spec(index % PRODUCT_COLUMNS);
            params.rowSpec = GridLayout.spec(index / PRODUCT_COLUMNS);
            // These 4dp on each side are the margins that the 48dp deduction in the width allows
            // for.
            params.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
            itemView.setLayoutParams(params);

            ImageView imageView = itemView.findViewById(R.id.iv_product_image);
            TextView nameView = itemView.findViewById(R.id.tv_product_name);
            TextView priceView = itemView.findViewById(R.id.tv_product_price);

            nameView.setText(item.getName());
            // A missing price is shown as "0". The trimmed value is formatted and then placed with
            // the currency symbol into the price string.
            String priceValue = item.getPrice() == null ? "0" : item.getPrice().trim();
            priceView.setText(getString(R.string.home_latest_product_price_format, formatCurrencyValue(priceValue), getCurrencySymbol()));
            // The same drawable serves as both the placeholder and the error image.
            AppImageLoader.load(imageView, item.getImageUrl(), R.drawable.icons, R.drawable.icons);
            // Each lambda captures this card's id, so a listener set on a card always acts on that
            // card's product.
            bindProductActions(itemView, item.getId());
            bindOpenProductDetailsClick(itemView, item.getId());
            productsGrid.addView(itemView);
        }

        // The grid is made visible only after all cards are added, and this also undoes an earlier
        // empty state.
        emptyText.setVisibility(View.GONE);
        productsGrid.setVisibility(View.VISIBLE);
    }

    private void bindProductActions(View itemView, long productId) {
        View addCartButton = itemView.findViewById(R.id.btn_product_add_cart);
        // If the layout has no cart button, the card simply has no cart action.
        if (addCartButton != null) {
            addCartButton.setOnClickListener(v -> addToCart(productId));
        }
    }

    /**
     * The card and its image, name and price all open the details; only the add-to-cart button
     * does something else.
     */
    private void bindOpenProductDetailsClick(View itemView, long productId) {
        View imageView = itemView.findViewById(R.id.iv_product_image);
        View nameView = itemView.findViewById(R.id.tv_product_name);
        View priceView = itemView.findViewById(R.id.tv_product_price);
        // A single listener object is shared by the card and its three child views.
        View.OnClickListener openProductListener = v -> openProductDetails(productId);

        // Children that have their own listener take the tap themselves, which is why each child
        // gets the same listener as the card.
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

    private void openProductDetails(long productId) {
        // A product with an id of zero or below opens nothing.
        if (productId <= 0) {
            return;
        }
        Intent intent = new Intent(this, ProductDetailsActivity.class);
        // The id is passed as a long extra under the details screen's key.
        intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, productId);
        startActivity(intent);
    }

    /**
     * Each tap adds one unit, as the home cards do; a guest is sent to login instead.
     */
    private void addToCart(long productId) {
        // A product with an id of zero or below adds nothing to the cart.
        if (productId <= 0) {
            return;
        }

        // The stored token is checked on every tap, so signing in elsewhere takes effect without
        // reloading this screen.
        if (!new SessionManager(this).hasToken()) {
            Toast.makeText(this, R.string.cart_checkout_requires_login, Toast.LENGTH_SHORT).show();
            // This screen is not finished, so pressing back from login returns to the products.
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // Each tap sends its own request for a quantity of one, so two quick taps make two
        // requests.
        ApiClient.getInstance().getApiService().addCartItem(new CartAddItemRequest(productId, 1))
                .enqueue(new Callback<CartResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<CartResponse> call, @NonNull Response<CartResponse> response) {
                        // For an HTTP error, the server's own message is shown when ApiErrorParser
                        // can read one; otherwise the generic failure text is used.
                        if (!response.isSuccessful()) {
                            String message = ApiErrorParser.extractMessage(response, getString(R.string.product_action_add_cart_failed));
                            Toast.makeText(ProductsActivity.this, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        CartResponse body = response.body();
                        // A successful HTTP reply can still report failure through a missing body
                        // or a false status.
                        if (body == null || !body.isStatus()) {
                            Toast.makeText(ProductsActivity.this, R.string.product_action_add_cart_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(ProductsActivity.this, R.string.product_action_add_cart_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(@NonNull Call<CartResponse> call, @NonNull Throwable t) {
                        // For a network failure, the exception's message is shown if it has one;
                        // otherwise the generic failure text is shown.
                        Toast.makeText(ProductsActivity.this,
                                t.getMessage() == null ? getString(R.string.product_action_add_cart_failed) : t.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private int dpToPx(int dp) {
        // The result is rounded to the nearest pixel. For example, 4dp at density 2.625 is 10.5,
        // which becomes 11px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
