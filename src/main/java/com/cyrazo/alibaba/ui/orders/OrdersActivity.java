/*
 * Fetches the order list from the remote API once, when the screen is created, and renders one
 * inflated summary row per order into a vertical container. If there are no orders, it shows an
 * empty-state message instead. Both API callbacks end in either showOrders or showEmptyState,
 * which toggle the two views so only one is visible at a time. Each row has two tap targets, the
 * row itself and its invoice button. Each passes the order's id as a long extra to the details or
 * invoice screen.
 */
package com.cyrazo.alibaba.ui.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.model.OrderListResponse;
import com.cyrazo.alibaba.ui.base.BaseActivity;
import com.cyrazo.alibaba.ui.invoice.InvoiceActivity;
import com.google.android.material.button.MaterialButton;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrdersActivity extends BaseActivity {

    private LinearLayout ordersContainer;
    private TextView ordersEmptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_orders);
        setPageTitle(getString(R.string.orders_title));

        ordersContainer = findViewById(R.id.ll_orders);
        ordersEmptyText = findViewById(R.id.tv_orders_empty);

        loadOrders();
    }

    private void loadOrders() {
        // The call is asynchronous, and on Android Retrofit delivers these callbacks on the main
        // thread, which is why they can touch views directly.
        ApiClient.getInstance().getApiService().orders().enqueue(new Callback<OrderListResponse>() {
            @Override
            public void onResponse(Call<OrderListResponse> call, Response<OrderListResponse> response) {
                // A non-2xx HTTP reply: the parser pulls a message from the error response,
                // falling back to the orders_load_failed string, and the screen switches to the
                // empty state.
                if (!response.isSuccessful()) {
                    String error = ApiErrorParser.extractMessage(response, getString(R.string.orders_load_failed));
                    Toast.makeText(OrdersActivity.this, error, Toast.LENGTH_SHORT).show();
                    showEmptyState();
                    return;
                }

                OrderListResponse body = response.body();
                // A successful HTTP reply can still carry status false, no data or an empty list;
                // each of these shows the empty state with no toast.
                if (body == null || !body.isStatus() || body.getData() == null || body.getData().isEmpty()) {
                    showEmptyState();
                    return;
                }

                showOrders(body.getData());
            }

            @Override
            public void onFailure(Call<OrderListResponse> call, Throwable t) {
                // Transport-level failure such as no connection or an unreadable body; the
                // throwable's message is shown, or the fallback string when that message is null.
                showEmptyState();
                Toast.makeText(OrdersActivity.this,
                        t.getMessage() == null ? getString(R.string.orders_load_failed) : t.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showOrders(List<OrderListResponse.OrderSummary> orders) {
        // Clears earlier rows so a repeated load replaces the list instead of appending to it.
        ordersContainer.removeAllViews();
        for (OrderListResponse.OrderSummary order : orders) {
            // attachToRoot is false so the row gets the container's layout params but is only
            // added explicitly once fully bound.
            View row = LayoutInflater.from(this).inflate(R.layout.item_order_summary, ordersContainer, false);
            TextView numberText = row.findViewById(R.id.tv_order_number);
            TextView statusText = row.findViewById(R.id.tv_order_status);
            TextView dateText = row.findViewById(R.id.tv_order_date);
            TextView itemsCountText = row.findViewById(R.id.tv_order_items_count);
            TextView totalText = row.findViewById(R.id.tv_order_total);
            MaterialButton openInvoiceButton = row.findViewById(R.id.btn_open_invoice);

            numberText.setText(getString(R.string.order_number_format, String.valueOf(order.getId())));
            setOrderStatus(statusText, order.getStatus());
            // safe turns a null or blank timestamp into "-" before it reaches the shared
            // formatter.
            dateText.setText(getString(R.string.order_date_format, formatDateTime(safe(order.getCreatedAt()))));
            itemsCountText.setText(getString(R.string.order_items_count_format, order.getItemsCount()));
            totalText.setText(getString(R.string.cart_price_format, formatCurrencyValue(safe(order.getTotal())), getCurrencySymbol()));

            // Each lambda captures its own loop variable, so every row opens the id of the order
            // it was built for.
            row.setOnClickListener(v -> openOrderDetails(order.getId()));
            // The button handles its own clicks, so tapping it opens the invoice rather than also
            // triggering the row's details handler.
            openInvoiceButton.setOnClickListener(v -> openInvoice(order.getId()));
            ordersContainer.addView(row);
        }

        ordersContainer.setVisibility(View.VISIBLE);
        ordersEmptyText.setVisibility(View.GONE);
    }

    /**
     * Also removes rows so no stale list remains behind the hidden container.
     */
    private void showEmptyState() {
        ordersContainer.removeAllViews();
        ordersContainer.setVisibility(View.GONE);
        ordersEmptyText.setVisibility(View.VISIBLE);
    }

    private void openInvoice(long orderId) {
        Intent intent = new Intent(this, InvoiceActivity.class);
        intent.putExtra(InvoiceActivity.EXTRA_ORDER_ID, orderId);
        startActivity(intent);
    }

    private void openOrderDetails(long orderId) {
        Intent intent = new Intent(this, OrderDetailsActivity.class);
        intent.putExtra(OrderDetailsActivity.EXTRA_ORDER_ID, orderId);
        startActivity(intent);
    }

    /**
     * Example: null or "   " gives "-", while " 12 " is returned untrimmed as " 12 ".
     */
    private String safe(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }
}
