/*
 * Shows the cart's subtotal and total and places an order with optional notes. When no token is
 * stored, onCreate sends the user to login and closes this screen. Otherwise it fetches the cart;
 * an empty or failed cart leaves zero totals and a disabled place-order button. placeOrder checks
 * the token again and posts the trimmed notes. On success it opens InvoiceActivity with the new
 * order's id and closes this screen.
 */
package com.cyrazo.alibaba.ui.cart;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.data.remote.ApiErrorParser;
import com.cyrazo.alibaba.model.CartResponse;
import com.cyrazo.alibaba.model.OrderDetailsResponse;
import com.cyrazo.alibaba.request.CreateOrderRequest;
import com.cyrazo.alibaba.ui.auth.LoginActivity;
import com.cyrazo.alibaba.ui.base.BaseActivity;
import com.cyrazo.alibaba.ui.invoice.InvoiceActivity;
import com.google.android.material.button.MaterialButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckoutActivity extends BaseActivity {

    private TextView subtotalText;
    private TextView totalText;
    private TextView emptyText;
    private EditText notesInput;
    /**
     * Disabled while the summary loads and while an order request runs; showEmptyState leaves it
     * disabled.
     */
    private MaterialButton placeOrderButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageContent(R.layout.activity_checkout);
        setPageTitle(getString(R.string.checkout_title));

        subtotalText = findViewById(R.id.tv_checkout_subtotal);
        totalText = findViewById(R.id.tv_checkout_total);
        emptyText = findViewById(R.id.tv_checkout_empty);
        notesInput = findViewById(R.id.et_checkout_notes);
        placeOrderButton = findViewById(R.id.btn_place_order);

        placeOrderButton.setOnClickListener(v -> placeOrder());

        // Calling finish and then returning keeps the cart from being fetched for a user with no
        // token.
        if (!isAuthenticated()) {
            Toast.makeText(this, R.string.cart_checkout_requires_login, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        loadCheckoutSummary();
    }

    private void loadCheckoutSummary() {
        // Disabled until the totals arrive. Each callback path turns it back on, and
        // showEmptyState then turns it off again, so an empty cart stays disabled.
        placeOrderButton.setEnabled(false);
        ApiClient.getInstance().getApiService().cart().enqueue(new Callback<CartResponse>() {
            @Override
            public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                placeOrderButton.setEnabled(true);
                if (!response.isSuccessful()) {
                    String apiMessage = ApiErrorParser.extractMessage(response, getString(R.string.cart_load_failed));
                    Toast.makeText(CheckoutActivity.this, apiMessage, Toast.LENGTH_SHORT).show();
                    showEmptyState();
                    return;
                }

                CartResponse body = response.body();
                // An empty item list also counts as empty here, so no order can be placed for it.
                if (body == null || !body.isStatus() || body.getData() == null || body.getData().getItems() == null || body.getData().getItems().isEmpty()) {
                    showEmptyState();
                    return;
                }

                CartResponse.CartData data = body.getData();
                // Subtotal and total both come from the server; nothing is summed on the device.
                subtotalText.setText(getString(
                        R.string.cart_price_format,
                        formatCurrencyValue(formatMoney(data.getSubtotal())),
                        getCurrencySymbol()
                ));
                totalText.setText(getString(
                        R.string.cart_price_format,
                        formatCurrencyValue(formatMoney(data.getTotal())),
                        getCurrencySymbol()
                ));
                emptyText.setVisibility(View.GONE);
                placeOrderButton.setEnabled(true);
            }

            @Override
            public void onFailure(Call<CartResponse> call, Throwable t) {
                placeOrderButton.setEnabled(true);
                showEmptyState();
                String message = t.getMessage() == null ? getString(R.string.cart_load_failed) : t.getMessage();
                Toast.makeText(CheckoutActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showEmptyState() {
        // Zero is passed as an already formatted string, the same text formatMoney gives for 0.0.
        subtotalText.setText(getString(R.string.cart_price_format, formatCurrencyValue("0"), getCurrencySymbol()));
        totalText.setText(getString(R.string.cart_price_format, formatCurrencyValue("0"), getCurrencySymbol()));
        emptyText.setVisibility(View.VISIBLE);
        placeOrderButton.setEnabled(false);
    }

    private void placeOrder() {
        // The token is checked again when the button is tapped, so a session whose token was
        // cleared goes to login instead of sending the order.
        if (!isAuthenticated()) {
            Toast.makeText(this, R.string.cart_checkout_requires_login, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        placeOrderButton.setEnabled(false);
        // The button shows a loading label while the request runs; both callbacks restore the
        // normal label first.
        placeOrderButton.setText(R.string.cart_checkout_loading);

        // Notes are trimmed, and an empty field sends an empty string.
        String notes = notesInput.getText() == null ? "" : notesInput.getText().toString().trim();
        ApiClient.getInstance().getApiService().createOrder(new CreateOrderRequest(notes))
                .enqueue(new Callback<OrderDetailsResponse>() {
                    @Override
                    public void onResponse(Call<OrderDetailsResponse> call, Response<OrderDetailsResponse> response) {
                        placeOrderButton.setEnabled(true);
                        placeOrderButton.setText(R.string.checkout_place_order_button);
                        if (!response.isSuccessful()) {
                            String apiMessage = ApiErrorParser.extractMessage(response, getString(R.string.cart_checkout_failed));
                            Toast.makeText(CheckoutActivity.this, apiMessage, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        OrderDetailsResponse body = response.body();
                        if (body == null || !body.isStatus() || body.getData() == null) {
                            Toast.makeText(CheckoutActivity.this, R.string.cart_checkout_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(CheckoutActivity.this, R.string.cart_checkout_success, Toast.LENGTH_SHORT).show();

                        Intent invoiceIntent = new Intent(CheckoutActivity.this, InvoiceActivity.class);
                        // Only the new order's id is passed to the invoice screen.
                        invoiceIntent.putExtra(InvoiceActivity.EXTRA_ORDER_ID, body.getData().getId());
                        startActivity(invoiceIntent);
                        // Checkout is finished, so Back from the invoice does not return to an
                        // order that was already placed.
                        finish();
                    }

                    @Override
                    public void onFailure(Call<OrderDetailsResponse> call, Throwable t) {
                        placeOrderButton.setEnabled(true);
                        placeOrderButton.setText(R.string.checkout_place_order_button);
                        String message = t.getMessage() == null ? getString(R.string.cart_checkout_failed) : t.getMessage();
                        Toast.makeText(CheckoutActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Any stored token in SessionManager counts as logged in; this method does not check it with
     * the server.
     */
    private boolean isAuthenticated() {
        return new SessionManager(this).hasToken();
    }

    /**
     * Uses the same whole-unit US-format rounding as CartActivity; with half-even rounding, 99.5
     * becomes "100".
     */
    private String formatMoney(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        return format.format(value);
    }
}
