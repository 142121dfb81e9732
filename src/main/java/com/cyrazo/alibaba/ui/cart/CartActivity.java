/*
 * Shows the shopping cart held on the server as a list of inflated item rows, and lets the user
 * change a row's quantity or remove it. onCreate fetches the cart. Each successful fetch, quantity
 * update or removal returns the full cart, and renderCart redraws the list from scratch. Failures
 * show toasts, and a failed first load also falls back to the empty state. Each quantity field
 * keeps its last committed quantity in its default view tag and its limit under tag_max_quantity;
 * commitManualQuantity reads both to check typed input before updateQuantity is sent.
 */
package com.cyrazo.alibaba.ui.cart;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.image.AppImageLoader;
import com.cyrazo.alibaba.model.CartResponse;
import com.cyrazo.alibaba.request.CartUpdateQuantityRequest;
import com.cyrazo.alibaba.ui.base.BaseActivity;
import com.google.android.material.button.MaterialButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CartActivity extends BaseActivity {

    /**
     * Holds one inflated item_cart_product row per cart item; it is cleared before each render and
     * by showCartEmpty.
     */
    private LinearLayout cartItemsContainer;
    private TextView cartEmptyText;
    /**
     * Shown only when at least one row is rendered, and the only control that setActionsEnabled
     * toggles while a request runs.
     */
    private MaterialButton goToCheckoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_cart);
        setPageTitle(getString(R.string.cart_title));

        cartItemsContainer = findViewById(R.id.ll_cart_items);
        cartEmptyText = findViewById(R.id.tv_cart_empty);
        goToCheckoutButton = findViewById(R.id.btn_go_to_checkout);

        goToCheckoutButton.setOnClickListener(v -> openCheckoutPage());

        // The cart is fetched on every creation, so a recreated screen reloads its rows from the
        // server instead of restoring them.
        loadCart();
    }

    private void loadCart() {
        // Checkout stays disabled until the reply arrives; every branch of both callbacks turns it
        // back on.
        setActionsEnabled(false);
        ApiClient.getInstance().getApiService().cart().enqueue(new Callback<CartResponse>() {
            @Override
            public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                setActionsEnabled(true);
                // An HTTP error shows the message ApiErrorParser extracts, with cart_load_failed
                // as the fallback, and then clears the list.
                if (!response.isSuccessful()) {
                    String apiMessage = ApiErrorParser.extractMessage(response, getString(R.string.cart_load_failed));
                    Toast.makeText(CartActivity.this, apiMessage, Toast.LENGTH_SHORT).show();
                    showCartEmpty();
                    return;
                }

                CartResponse body = response.body();
                // A 2xx reply with no body, a false status or no data is shown as an empty cart
                // without a toast.
                if (body == null || !body.isStatus() || body.getData() == null) {
                    showCartEmpty();
                    return;
                }
                renderCart(body.getData());
            }

            @Override
            public void onFailure(Call<CartResponse> call, Throwable t) {
                setActionsEnabled(true);
                showCartEmpty();
                // The Throwable's message can be null, and then the string resource is shown
                // instead.
                String message = t.getMessage() == null ? getString(R.string.cart_load_failed) : t.getMessage();
                Toast.makeText(CartActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the whole list from the server's cart data; the first load, quantity updates and
     * removals all call it with the full cart they receive.
     */
    private void renderCart(CartResponse.CartData cartData) {
        // A reply that arrives after the screen was destroyed, as after a rotation during a slow
        // load, is dropped: Glide refuses to load into a destroyed activity.
        if (isDestroyed()) return;
        // Old rows are removed first, so re-rendering after an update does not append duplicate
        // rows.
        cartItemsContainer.removeAllViews();

        List<CartResponse.CartItem> items = cartData.getItems();
        // A null or empty item list, as after removing the last item, switches to the empty state.
        if (items == null || items.isEmpty()) {
            showCartEmpty();
            return;
        }

        for (CartResponse.CartItem item : items) {
            View itemView = LayoutInflater.from(this)
                    .inflate(R.layout.item_cart_product, cartItemsContainer, false);

            ImageView image = itemView.findViewById(R.id.iv_cart_product_image);
            TextView name = itemView.findViewById(R.id.tv_cart_product_name);
            TextView price = itemView.findViewById(R.id.tv_cart_product_price);
            TextView lineTotal = itemView.findViewById(R.id.tv_cart_line_total);
            EditText quantityInput = itemView.findViewById(R.id.tv_cart_quantity);
            View removeButton = itemView.findViewById(R.id.btn_remove_item);

            name.setText(item.getName());
            // The price is rounded to whole units by formatMoney, then passed to
            // formatCurrencyValue and placed with getCurrencySymbol into cart_price_format.
            price.setText(getString(
                    R.string.cart_price_format,
                    formatCurrencyValue(formatMoney(item.getPrice())),
                    getCurrencySymbol()
            ));
            lineTotal.setText(getString(
                    R.string.cart_line_total_format,
                    formatCurrencyValue(formatMoney(item.getLineTotal())),
                    getCurrencySymbol()
            ));

            // Both values are clamped to at least 1. A server quantity of 0 shows as 1, and a max
            // of 0 becomes 1, so commitManualQuantity rejects any value above 1.
            int currentQuantity = Math.max(1, item.getQuantity());
            int maxQuantity = Math.max(1, item.getMaxQuantity());
            quantityInput.setText(String.valueOf(currentQuantity));
            // The default tag keeps the committed quantity and tag_max_quantity keeps the limit;
            // commitManualQuantity checks typed text against both.
            quantityInput.setTag(currentQuantity);
            quantityInput.setTag(R.id.tag_max_quantity, maxQuantity);

            // عرض تفاصيل المواصفات إن وُجدت
            LinearLayout specsContainer = itemView.findViewById(R.id.ll_cart_specs_container);
            List<CartResponse.SpecificationData> specsData = item.getSpecificationsData();

            if (specsData != null && !specsData.isEmpty()) {
                // Any views already in the inflated container are dropped before one TextView is
                // added per specification.
                specsContainer.removeAllViews();

                for (CartResponse.SpecificationData spec : specsData) {
                    TextView specTextView = new TextView(CartActivity.this);
                    specTextView.setBackgroundResource(R.drawable.spec_badge_bg);
                    // Padding is 10dp by 6dp; on a screen with density 2.5 that is 25px by 15px.
                    specTextView.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
                    specTextView.setTextColor(getResources().getColor(R.color.brand_primary));
                    specTextView.setTextSize(11);
                    specTextView.setTypeface(null, android.graphics.Typeface.BOLD);

                    String specText = spec.getSpecificationName() + ": " + spec.getValue();
                    int specQuantity = spec.getQuantity();
                    // A spec's own quantity is appended only when it is positive, so a quantity of
                    // 0 shows just the name and value.
                    if (specQuantity > 0) {
                        specText += " (الكمية: " + specQuantity + ")";
                    }
                    specTextView.setText(specText);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.bottomMargin = dpToPx(4);
                    specTextView.setLayoutParams(params);

                    specsContainer.addView(specTextView);
                }

                specsContainer.setVisibility(View.VISIBLE);
            } else {
                specsContainer.setVisibility(View.GONE);
            }

            AppImageLoader.load(image, item.getImageUrl(), R.drawable.icons, R.drawable.icons);

            // specKey tells apart the variants of one product; the listeners below capture it and
            // send it with updates and removals.
            String specKey = item.getSpecKey();

            quantityInput.setOnEditorActionListener((v, actionId, event) -> {
                // The Done, Go and Send IME actions commit, as does a hardware Enter key-down.
                // Returning true consumes the event, and any other action falls through to default
                // handling.
                boolean shouldCommit = actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);

                if (shouldCommit) {
                    commitManualQuantity(quantityInput, item.getProductId(), specKey);
                }
                return shouldCommit;
            });

            // Losing focus also commits, so a value typed without pressing an IME action is still
            // sent.
            quantityInput.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    commitManualQuantity(quantityInput, item.getProductId(), specKey);
                }
            });

            // The remove tap goes straight to the server with no confirmation step.
            removeButton.setOnClickListener(v -> removeItem(item.getProductId(), specKey));

            cartItemsContainer.addView(itemView);
        }

        // Reached only after at least one row has been added.
        cartEmptyText.setVisibility(View.GONE);
        cartItemsContainer.setVisibility(View.VISIBLE);
        goToCheckoutButton.setVisibility(View.VISIBLE);
    }

    /**
     * Used for load failures and empty carts; a failed quantity update or removal keeps the
     * current list instead.
     */
    private void showCartEmpty() {
        cartItemsContainer.removeAllViews();
        cartItemsContainer.setVisibility(View.GONE);
        cartEmptyText.setVisibility(View.VISIBLE);
        goToCheckoutButton.setVisibility(View.GONE);
    }

    /**
     * committedQuantity is the value before this change and restores the field on any failure. On
     * success the list is re-rendered from the reply, which replaces this field.
     */
    private void updateQuantity(long productId, int quantity, String specKey, EditText quantityInput, int committedQuantity) {
        setActionsEnabled(false);

        // A null or empty specKey uses the request that carries only the quantity.
        CartUpdateQuantityRequest request = (specKey != null && !specKey.isEmpty())
                ? new CartUpdateQuantityRequest(quantity, specKey)
                : new CartUpdateQuantityRequest(quantity);

        ApiClient.getInstance().getApiService().updateCartItemQuantity(productId, request)
                .enqueue(new Callback<CartResponse>() {
                    @Override
                    public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                        setActionsEnabled(true);
                        if (!response.isSuccessful()) {
                            String apiMessage = ApiErrorParser.extractMessage(response, getString(R.string.cart_update_failed));
                            Toast.makeText(CartActivity.this, apiMessage, Toast.LENGTH_SHORT).show();
                            // On failure the list is not re-rendered, so the input and its tag go
                            // back to the quantity the server still holds.
                            quantityInput.setTag(committedQuantity);
                            quantityInput.setText(String.valueOf(committedQuantity));
                            return;
                        }

                        CartResponse body = response.body();
                        if (body == null || !body.isStatus() || body.getData() == null) {
                            Toast.makeText(CartActivity.this, R.string.cart_update_failed, Toast.LENGTH_SHORT).show();
                            quantityInput.setTag(committedQuantity);
                            quantityInput.setText(String.valueOf(committedQuantity));
                            return;
                        }
                        renderCart(body.getData());
                    }

                    @Override
                    public void onFailure(Call<CartResponse> call, Throwable t) {
                        setActionsEnabled(true);
                        String message = t.getMessage() == null ? getString(R.string.cart_update_failed) : t.getMessage();
                        Toast.makeText(CartActivity.this, message, Toast.LENGTH_SHORT).show();
                        quantityInput.setTag(committedQuantity);
                        quantityInput.setText(String.valueOf(committedQuantity));
                    }
                });
    }

    /**
     * Unlike updateQuantity, this sends a null specKey as an empty string. Failures only show a
     * toast, because the list was never changed on the device.
     */
    private void removeItem(long productId, String specKey) {
        setActionsEnabled(false);
        ApiClient.getInstance().getApiService().removeCartItem(productId, specKey == null ? "" : specKey)
                .enqueue(new Callback<CartResponse>() {
                    @Override
                    public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                        setActionsEnabled(true);
                        if (!response.isSuccessful()) {
                            String apiMessage = ApiErrorParser.extractMessage(response, getString(R.string.cart_remove_failed));
                            Toast.makeText(CartActivity.this, apiMessage, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        CartResponse body = response.body();
                        if (body == null || !body.isStatus() || body.getData() == null) {
                            Toast.makeText(CartActivity.this, R.string.cart_remove_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        renderCart(body.getData());
                    }

                    @Override
                    public void onFailure(Call<CartResponse> call, Throwable t) {
                        setActionsEnabled(true);
                        String message = t.getMessage() == null ? getString(R.string.cart_remove_failed) : t.getMessage();
                        Toast.makeText(CartActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void openCheckoutPage() {
        startActivity(new Intent(this, CheckoutActivity.class));
    }

    /**
     * Rounds to a whole number with US grouping whatever the device locale; with DecimalFormat's
     * default half-even rounding, 1234.56 becomes "1,235".
     */
    private String formatMoney(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        return format.format(value);
    }

    /**
     * Only the checkout button is toggled; quantity fields and remove buttons stay usable while a
     * request runs.
     */
    private void setActionsEnabled(boolean enabled) {
        goToCheckoutButton.setEnabled(enabled);
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Checks the field's text against its tags and sends an update only for a new quantity within
     * range. Each rejected value puts the last committed number back in the field and leaves the
     * tags unchanged.
     */
    private void commitManualQuantity(EditText quantityInput, long productId, String specKey) {
        // If the tags are missing, the current quantity falls back to 1 and the max to 999.
        int currentQuantity = quantityInput.getTag() instanceof Integer
                ? (Integer) quantityInput.getTag()
                : 1;
        int maxQuantity = quantityInput.getTag(R.id.tag_max_quantity) instanceof Integer
                ? (Integer) quantityInput.getTag(R.id.tag_max_quantity)
                : 999;
        String rawValue = quantityInput.getText() == null
                ? ""
                : quantityInput.getText().toString().trim();

        // Blank input resets the field with no toast.
        if (TextUtils.isEmpty(rawValue)) {
            quantityInput.setText(String.valueOf(currentQuantity));
            return;
        }

        int requestedQuantity;
        try {
            requestedQuantity = Integer.parseInt(rawValue);
        } catch (NumberFormatException exception) {
            quantityInput.setText(String.valueOf(currentQuantity));
            Toast.makeText(this, R.string.cart_update_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Zero and negative values are refused; items are removed only through the remove button.
        if (requestedQuantity <= 0) {
            quantityInput.setText(String.valueOf(currentQuantity));
            Toast.makeText(this, R.string.cart_update_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, with a max of 5, typing 7 puts the old value back and the toast names the
        // limit 5.
        if (requestedQuantity > maxQuantity) {
            quantityInput.setText(String.valueOf(currentQuantity));
            Toast.makeText(this, getString(R.string.cart_max_quantity_exceeded, maxQuantity), Toast.LENGTH_SHORT).show();
            return;
        }

        // Entering the same number again sends no request.
        if (requestedQuantity == currentQuantity) {
            return;
        }

        // The tag is set before the request so a following blur commit sees an equal value and
        // skips; a failed request puts the last committed quantity back.
        quantityInput.setTag(requestedQuantity);
        updateQuantity(productId, requestedQuantity, specKey, quantityInput, currentQuantity);
    }
}
