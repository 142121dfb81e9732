/*
 * Builds an invoice screen for one order whose id arrives as an intent extra, and closes at once
 * if that id is missing or not positive. After binding its views, onCreate starts two independent
 * Retrofit requests. The store settings reply fills the header email and address, and the order
 * invoice reply fills the order, customer, totals and item rows. The two callbacks may finish in
 * either order because each writes only its own views. Every failure path still leaves the screen
 * defined: the header falls back to "-" placeholders and the item list switches to its empty
 * message.
 */
package com.cyrazo.alibaba.ui.invoice;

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
import com.cyrazo.alibaba.model.StoreSettingsResponse;
import com.cyrazo.alibaba.ui.base.BaseActivity;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InvoiceActivity extends BaseActivity {

    /**
     * Intent key for the order id; OrderDetailsActivity puts its id under this constant when it
     * opens the invoice.
     */
    public static final String EXTRA_ORDER_ID = "extra_order_id";

    /**
     * Read by loadInvoice as the request parameter; onCreate stops before any request unless this
     * is positive.
     */
    private long orderId;

    private TextView factoryEmailText;
    private TextView factoryAddressText;
    private TextView orderNumberText;
    private TextView orderStatusText;
    private TextView orderDateText;
    private TextView customerNameText;
    private TextView customerPhoneText;
    private TextView customerAddressText;
    private TextView orderNotesText;
    private TextView subtotalText;
    private TextView totalText;
    private LinearLayout itemsContainer;
    private TextView itemsEmptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_invoice);
        setPageTitle(getString(R.string.invoice_title));

        // A missing extra yields the default 0, which the check below treats as invalid.
        orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, 0);

        // Views are looked up before the id check, so these fields are set even on the path that
        // finishes early.
        factoryEmailText = findViewById(R.id.tv_invoice_factory_email);
        factoryAddressText = findViewById(R.id.tv_invoice_factory_address);
        orderNumberText = findViewById(R.id.tv_invoice_order_number);
        orderStatusText = findViewById(R.id.tv_invoice_order_status);
        orderDateText = findViewById(R.id.tv_invoice_order_date);
        customerNameText = findViewById(R.id.tv_invoice_customer_name);
        customerPhoneText = findViewById(R.id.tv_invoice_customer_phone);
        customerAddressText = findViewById(R.id.tv_invoice_customer_address);
        orderNotesText = findViewById(R.id.tv_invoice_notes);
        subtotalText = findViewById(R.id.tv_invoice_subtotal);
        totalText = findViewById(R.id.tv_invoice_total);
        itemsContainer = findViewById(R.id.ll_invoice_items);
        itemsEmptyText = findViewById(R.id.tv_invoice_items_empty);

        // Zero or negative ids never reach the server: the user gets a short toast, the activity
        // finishes, and the return keeps both loads below from starting.
        if (orderId <= 0) {
            Toast.makeText(this, R.string.invoice_invalid_order, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Both requests are enqueued back to back and run concurrently; neither waits for the
        // other.
        loadFactoryHeader();
        loadInvoice();
    }

    /**
     * Fetches store settings for the header. Every outcome ends in bindFactoryHeader: an HTTP
     * error, a missing body, a false status flag, missing data or a network failure binds nulls.
     * So the header text is always replaced, and only a fully valid reply supplies real values.
     */
    private void loadFactoryHeader() {
        ApiClient.getInstance().getApiService().storeSettings()
                .enqueue(new Callback<StoreSettingsResponse>() {
                    @Override
                    public void onResponse(Call<StoreSettingsResponse> call, Response<StoreSettingsResponse> response) {
                        if (!response.isSuccessful()) {
                            bindFactoryHeader(null, null);
                            return;
                        }
                        StoreSettingsResponse body = response.body();
                        if (body == null || !body.isStatus() || body.getData() == null) {
                            bindFactoryHeader(null, null);
                            return;
                        }
                        StoreSettingsResponse.StoreSettingsData data = body.getData();
                        bindFactoryHeader(data.getFooterEmail(), data.getFooterAddress());
                    }

                    @Override
                    public void onFailure(Call<StoreSettingsResponse> call, Throwable t) {
                        bindFactoryHeader(null, null);
                    }
                });
    }

    /**
     * Fills both header lines through their format strings; null or blank values pass through safe
     * and appear as "-".
     */
    private void bindFactoryHeader(String footerEmail, String footerAddress) {
        factoryEmailText.setText(getString(R.string.invoice_factory_email_format, safe(footerEmail)));
        factoryAddressText.setText(getString(R.string.invoice_factory_address_format, safe(footerAddress)));
    }

    /**
     * Fetches the invoice by id. An unsuccessful HTTP reply toasts the server's parsed error
     * message, or the generic load-failed text, and shows the empty state. A reply with no body, a
     * false status or no data shows only the empty state, with no toast.
     */
    private void loadInvoice() {
        ApiClient.getInstance().getApiService().orderInvoice(orderId)
                .enqueue(new Callback<OrderDetailsResponse>() {
                    @Override
                    public void onResponse(Call<OrderDetailsResponse> call, Response<OrderDetailsResponse> response) {
                        if (!response.isSuccessful()) {
                            String errorMessage = ApiErrorParser.extractMessage(response, getString(R.string.invoice_load_failed));
                            Toast.makeText(InvoiceActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                            showItemsEmpty();
                            return;
                        }
                        OrderDetailsResponse body = response.body();
                        if (body == null || !body.isStatus() || body.getData() == null) {
                            showItemsEmpty();
                            return;
                        }
                        showInvoice(body.getData());
                    }

                    @Override
                    public void onFailure(Call<OrderDetailsResponse> call, Throwable t) {
                        showItemsEmpty();
                        // Throwable messages can be null, so the generic load-failed string takes
                        // their place.
                        Toast.makeText(
                                InvoiceActivity.this,
                                t.getMessage() == null ? getString(R.string.invoice_load_failed) : t.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
    }

    /**
     * Writes every order field into its view, then builds the item rows; string fields pass
     * through safe so absent values read "-".
     */
    private void showInvoice(OrderDetailsResponse.OrderDetails order) {
        // A reply that arrives after the screen was destroyed, as after a rotation during a slow
        // load, is dropped: Glide refuses to load into a destroyed activity.
        if (isDestroyed()) return;
        orderNumberText.setText(getString(R.string.order_number_format, String.valueOf(order.getId())));
        setOrderStatus(orderStatusText, order.getStatus());
        orderDateText.setText(getString(R.string.order_date_format, formatDateTime(safe(order.getCreatedAt()))));

        customerNameText.setText(getString(R.string.invoice_customer_name_format, safe(order.getUserName())));
        customerPhoneText.setText(getString(R.string.invoice_customer_phone_format, safe(order.getUserPhone())));
        customerAddressText.setText(getString(R.string.invoice_customer_address_format, safe(order.getUserAddress())));

        // Null or whitespace-only notes use the dedicated "none" string instead of the "-" that
        // safe would give; non-blank notes are shown untrimmed.
        String notes = order.getNotes() == null || order.getNotes().trim().isEmpty()
                ? getString(R.string.invoice_notes_none)
                : order.getNotes();
        orderNotesText.setText(getString(R.string.invoice_notes_format, notes));

        // Subtotal and total follow one pattern: the value passes through safe, is formatted by
        // the base class, and goes with the currency symbol into a two-argument format string.
        subtotalText.setText(getString(
                R.string.invoice_subtotal_format,
                formatCurrencyValue(safe(order.getSubtotal())),
                getCurrencySymbol()
        ));
        totalText.setText(getString(
                R.string.invoice_total_format,
                formatCurrencyValue(safe(order.getTotal())),
                getCurrencySymbol()
        ));

        // Rows are built last, so a null or empty item list affects only the list area and not the
        // fields already set.
        showInvoiceItems(order.getItems());
    }

    /**
     * Rebuilds the item list from scratch; clearing first means a repeated call never stacks rows
     * from an earlier response. A null or empty list shows the empty message instead.
     */
    private void showInvoiceItems(List<OrderDetailsResponse.OrderItem> items) {
        itemsContainer.removeAllViews();
        if (items == null || items.isEmpty()) {
            showItemsEmpty();
            return;
        }

        for (OrderDetailsResponse.OrderItem item : items) {
            // Inflating with the container as parent but attachToRoot false gives the row the
            // container's layout params. The row stays detached until it is fully bound and added
            // at the end of the loop body.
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
            // The quantity is passed to the format string as a number, not through safe.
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

            // Each specification becomes a bold badge; rows without specifications hide the
            // container so it takes no space.
            List<CartResponse.SpecificationData> specs = item.getSpecificationsData();
            if (specs != null && !specs.isEmpty()) {
                // Clears whatever the inflated row layout holds in this container so only the
                // badges built here show.
                specsContainer.removeAllViews();
                for (CartResponse.SpecificationData spec : specs) {
                    TextView specTv = new TextView(this);
                    specTv.setBackgroundResource(R.drawable.spec_badge_bg);
                    // Padding and margin are given in dp and converted to pixels, so badges keep
                    // the same physical size across densities; one-argument setTextSize takes sp.
                    specTv.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
                    specTv.setTextColor(ContextCompat.getColor(this, R.color.brand_primary));
                    specTv.setTextSize(11);
                    specTv.setTypeface(null, Typeface.BOLD);

                    // The text is name, colon, value, and a positive quantity adds a parenthesised
                    // suffix. For example, name Size, value L, quantity 3 gives "Size: L" plus the
                    // suffix with 3, while quantity 0 leaves just "Size: L".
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
                specsContainer.setVisibility(View.GONE);
            }

            // The same drawable is passed for both fallback arguments of the loader.
            AppImageLoader.load(
                    imageView,
                    item.getProductImageUrl(),
                    R.drawable.icons,
                    R.drawable.icons
            );

            // The row joins the container only after all its views are filled.
            itemsContainer.addView(row);
        }

        // Visibility flips only after the loop, restoring the list if an earlier call had shown
        // the empty state.
        itemsContainer.setVisibility(View.VISIBLE);
        itemsEmptyText.setVisibility(View.GONE);
    }

    /**
     * Multiplies dp by the screen density and rounds to the nearest int: 10 dp at density 2.75 is
     * 27.5 px, rounded to 28.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Shared empty state for error paths and empty lists: drops any rows, hides the list and shows
     * the placeholder text.
     */
    private void showItemsEmpty() {
        itemsContainer.removeAllViews();
        itemsContainer.setVisibility(View.GONE);
        itemsEmptyText.setVisibility(View.VISIBLE);
    }

    /**
     * Null, empty and whitespace-only values become "-". Anything else is returned unchanged and
     * untrimmed, so " A " stays " A ".
     */
    private String safe(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }
}
