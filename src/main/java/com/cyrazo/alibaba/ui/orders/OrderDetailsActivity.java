/*
 * Shows the details of one order, identified by a positive id from the intent, and lets the user
 * open the invoice screen for that same order. onCreate checks the id before looking up views or
 * setting the title, wires the invoice button, then enqueues one Retrofit request. Its reply fills
 * status, date, phone, address, notes, total and the item rows. Every failure path shows a toast
 * and switches the list to its empty message. The invoice button does not depend on that reply,
 * since it needs only the id.
 */
package com.cyrazo.alibaba.ui.orders;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.image.AppImageLoader;
import com.cyrazo.alibaba.model.CartResponse;
import com.cyrazo.alibaba.model.OrderDetailsResponse;
import com.cyrazo.alibaba.ui.base.BaseActivity;
import com.cyrazo.alibaba.ui.invoice.InvoiceActivity;
import com.google.android.material.button.MaterialButton;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderDetailsActivity extends BaseActivity {

    /**
     * Key for the order id in the starting intent; it holds the same string as InvoiceActivity's
     * key, though openInvoice passes the id under that class's constant.
     */
    public static final String EXTRA_ORDER_ID = "extra_order_id";

    /**
     * Positive once onCreate passes its check; reused for the title, the details request and the
     * invoice intent.
     */
    private long orderId;
    private TextView statusText;
    private TextView dateText;
    private TextView phoneText;
    private TextView addressText;
    private TextView notesText;
    private TextView totalText;
    private LinearLayout itemsContainer;
    private TextView itemsEmptyText;
    private MaterialButton invoiceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_order_details);

        // The default 0L for a missing extra fails the check below, so the screen closes with a
        // toast and the return skips all later setup, including view lookup.
        orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, 0L);
        if (orderId <= 0) {
            Toast.makeText(this, R.string.invoice_invalid_order, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The id is passed as a string into the title format.
        setPageTitle(getString(R.string.order_details_title, String.valueOf(orderId)));

        statusText = findViewById(R.id.tv_order_details_status);
        dateText = findViewById(R.id.tv_order_details_date);
        phoneText = findViewById(R.id.tv_order_details_phone);
        addressText = findViewById(R.id.tv_order_details_address);
        notesText = findViewById(R.id.tv_order_details_notes);
        totalText = findViewById(R.id.tv_order_details_total);
        itemsContainer = findViewById(R.id.ll_order_details_items);
        itemsEmptyText = findViewById(R.id.tv_order_details_items_empty);
        invoiceButton = findViewById(R.id.btn_order_details_invoice);

        // The button can be tapped before the details load; openInvoice uses only orderId, which
        // is already positive here.
        invoiceButton.setOnClickListener(v -> openInvoice());

        loadOrderDetails();
    }

    /**
     * Requests the order by id, and every failed outcome toasts. A non-2xx reply shows the parsed
     * server error, and a reply without body, status or data shows the generic text. A transport
     * failure shows the exception message, or the generic text when that message is null.
     */
    private void loadOrderDetails() {
        ApiClient.getInstance().getApiService().orderDetails(orderId)
                .enqueue(new Callback<OrderDetailsResponse>() {
                    @Override
                    public void onResponse(Call<OrderDetailsResponse> call, Response<OrderDetailsResponse> response) {
                        if (!response.isSuccessful()) {
                            String errorMessage = ApiErrorParser.extractMessage(response, getString(R.string.order_details_load_failed));
                            Toast.makeText(OrderDetailsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                            showItemsEmpty();
                            return;
                        }

                        OrderDetailsResponse body = response.body();
                        if (body == null || !body.isStatus() || body.getData() == null) {
                            Toast.makeText(OrderDetailsActivity.this, R.string.order_details_load_failed, Toast.LENGTH_SHORT).show();
                            showItemsEmpty();
                            return;
                        }

                        bindOrderDetails(body.getData());
                    }

                    @Override
                    public void onFailure(Call<OrderDetailsResponse> call, Throwable t) {
                        Toast.makeText(
                                OrderDetailsActivity.this,
                                t.getMessage() == null ? getString(R.string.order_details_load_failed) : t.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                        showItemsEmpty();
                    }
                });
    }

    /**
     * Fills the summary views from the order. It shows neither the customer name nor a subtotal,
     * and it reuses the invoice's format strings for phone, address, notes and total.
     */
    private void bindOrderDetails(OrderDetailsResponse.OrderDetails order) {
        // A reply that arrives after the screen was destroyed, as after a rotation during a slow
        // load, is dropped: Glide refuses to load into a destroyed activity.
        if (isDestroyed()) return;
        setOrderStatus(statusText, order.getStatus());
        dateText.setText(getString(R.string.order_date_format, formatDateTime(safe(order.getCreatedAt()))));
        phoneText.setText(getString(R.string.invoice_customer_phone_format, safe(order.getUserPhone())));
        addressText.setText(getString(R.string.invoice_customer_address_format, safe(order.getUserAddress())));

        // Null or whitespace-only notes show the "none" string rather than the "-" that safe would
        // give.
        String notes = order.getNotes() == null || order.getNotes().trim().isEmpty()
                ? getString(R.string.invoice_notes_none)
                : order.getNotes();
        notesText.setText(getString(R.string.invoice_notes_format, notes));

        // The total passes through safe, then the base class formatter, and goes with the currency
        // symbol into the two-argument format.
        totalText.setText(getString(
                R.string.invoice_total_format,
                formatCurrencyValue(safe(order.getTotal())),
                getCurrencySymbol()
        ));

        bindItems(order.getItems());
    }

    /**
     * Rebuilds the rows with the invoice row layout and ids, so both screens render items the same
     * way. Clearing first keeps a second call from duplicating rows, and a null or empty list
     * shows the empty message.
     */
    private void bindItems(List<OrderDetailsResponse.OrderItem> items) {
        itemsContainer.removeAllViews();

        if (items == null || items.isEmpty()) {
            showItemsEmpty();
            return;
        }

        for (OrderDetailsResponse.OrderItem item : items) {
            // With attachToRoot false, the row gets the parent's layout params but is added only
            // after it is bound.
            View row = LayoutInflater.from(this).inflate(
                    R.layout.item_invoice_product,
                    itemsContainer,
                    false
            );

            ImageView imageView = row.findViewById(R.id.iv_invoice_product_image);
            TextView nameText = row.findViewById(R.id.tv_invoice_product_name);
            TextView quantityText = row.findViewById(R.id.tv_invoice_product_quantity);
            TextView unitPriceText = row.findViewById(R.id.tv_invoice_product_unit_price);
            TextView lineTotalText = row.findViewById(R.id.tv_invoice_product_line_total);
            LinearLayout specsContainer = row.findViewById(R.id.ll_invoice_product_specs_container);

            nameText.setText(safe(item.getProductName()));
            quantityText.setText(getString(R.string.invoice_item_qty_format, item.getQuantity()));
            unitPriceText.setText(getString(
                    R.string.invoice_item_unit_price_format,
                    formatCurrencyValue(safe(item.getUnitPrice())),
                    getCurrencySymbol()
            ));
            lineTotalText.setText(getString(
                    R.string.invoice_item_line_total_format,
                    formatCurrencyValue(safe(item.getLineTotal())),
                    getCurrencySymbol()
            ));

            List<CartResponse.SpecificationData> specs = item.getSpecificationsData();
            if (specs != null && !specs.isEmpty()) {
                // Clears the inflated specs container so it holds only the badges created below.
                specsContainer.removeAllViews();
                for (CartResponse.SpecificationData spec : specs) {
                    TextView specTv = new TextView(this);
                    specTv.setBackgroundResource(R.drawable.spec_badge_bg);
                    specTv.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
                    specTv.setTextColor(ContextCompat.getColor(this, R.color.brand_primary));
                    specTv.setTextSize(11);
                    specTv.setTypeface(null, Typeface.BOLD);

                    // A positive quantity adds a parenthesised suffix, while zero or negative
                    // quantities are left out; for example, quantity 2 gives "Color: Red" followed
                    // by the suffix with 2.
                    String specText = spec.getSpecificationName() + ": " + spec.getValue();
                    int specQty = spec.getQuantity();
                    if (specQty > 0) {
                        specText += " (الكمية: " + specQty + ")";
                    }
                    specTv.setText(specText);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    lp.bottomMargin = dpToPx(4);
                    specTv.setLayoutParams(lp);
                    specsContainer.addView(specTv);
                }
                specsContainer.setVisibility(View.VISIBLE);
            } else {
                // With no specifications, GONE removes the container from the layout entirely.
                specsContainer.setVisibility(View.GONE);
            }

            // The same drawable is passed for both fallback arguments of the loader.
            AppImageLoader.load(
                    imageView,
                    item.getProductImageUrl(),
                    R.drawable.icons,
                    R.drawable.icons
            );

            itemsContainer.addView(row);
        }

        // Restores list visibility in case an earlier call had shown the empty state.
        itemsContainer.setVisibility(View.VISIBLE);
        itemsEmptyText.setVisibility(View.GONE);
    }

    /**
     * Shared empty state for error paths and empty lists: drops rows, hides the list and shows the
     * placeholder text.
     */
    private void showItemsEmpty() {
        itemsContainer.removeAllViews();
        itemsContainer.setVisibility(View.GONE);
        itemsEmptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the invoice for the same order, passing the id under InvoiceActivity's own key so its
     * onCreate reads it back.
     */
    private void openInvoice() {
        Intent intent = new Intent(this, InvoiceActivity.class);
        intent.putExtra(InvoiceActivity.EXTRA_ORDER_ID, orderId);
        startActivity(intent);
    }

    /**
     * Null, empty or whitespace-only values become "-"; other values come back unchanged, with no
     * trimming.
     */
    private String safe(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }

    /**
     * Scales dp by the screen density and rounds to the nearest int: 4 dp at density 1.5 gives 6
     * px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
