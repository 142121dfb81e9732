/*
 * Places orders through the app's own API client and checks how OrdersActivity lists them: newest
 * first, with status, status colour, a reformatted date, line count and total, and a tap target
 * for the details and the invoice. placeOrder is shared with the invoice and order-details tests.
 * Each call fills the signed-in user's cart and then turns it into an order, so signIn must come
 * first.
 */
package com.cyrazo.alibaba.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.request.CartAddItemRequest;
import com.cyrazo.alibaba.request.CreateOrderRequest;
import com.cyrazo.alibaba.ui.invoice.InvoiceActivity;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

/**
 * The orders list against the stand-in: its rows and where they lead.
 */
public class OrdersActivityTest extends ShopTestCase {

    /**
     * Orders two of product 5 in size M and one of product 8 through the app's API, as checkout
     * would, and returns the new order's id.
     */
    public static long placeOrder(String notes) throws IOException {
        // execute() runs each call synchronously, so both cart lines exist before createOrder
        // turns the cart into an order.
        ApiClient.getInstance().getApiService().addCartItem(new CartAddItemRequest(5, 2,
                List.of(new CartAddItemRequest.SpecificationRequest(3, 6, 2)))).execute();
        ApiClient.getInstance().getApiService().addCartItem(new CartAddItemRequest(8, 1)).execute();
        // If the reply is an error, body() is null under Retrofit and this line throws instead of
        // returning an id.
        return ApiClient.getInstance().getApiService().createOrder(new CreateOrderRequest(notes))
                .execute().body().getData().getId();
    }

    /**
     * Package-visible so OrderDetailsActivityTest can reuse it on its rows.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOrdersAndOpensDetailsAndInvoice() throws IOException {
        signIn();
        placeOrder("");
        // Two orders are placed and the list is expected newest first, so row 0 must be the second
        // one.
        long newest = placeOrder("");
        OrdersActivity activity = launch(OrdersActivity.class);

        ViewGroup rows = activity.findViewById(R.id.ll_orders);
        assertEquals(2, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("طلب رقم #" + newest, text(row, R.id.tv_order_number));
        TextView status = row.findViewById(R.id.tv_order_status);
        assertEquals("الحالة: قيد الانتظار", status.getText().toString());
        // A pending order's status text uses the status_pending colour.
        assertEquals(activity.getColor(R.color.status_pending), status.getCurrentTextColor());
        // The raw created_at of the newest order, the first one ordersOf returns, must not appear
        // in the row, so the date has to be reformatted rather than copied.
        String placedAt = server.ordersOf(PHONE).get(0).getAsJsonObject().get("created_at").getAsString();
        assertTrue(text(row, R.id.tv_order_date).startsWith("التاريخ: "));
        assertFalse(text(row, R.id.tv_order_date).contains(placedAt));
        // The count is of order lines, not units: two lines, even though three units were ordered
        // (2 + 1).
        assertEquals("عدد المنتجات: 2", text(row, R.id.tv_order_items_count));
        assertEquals("48,500 ر.ي", text(row, R.id.tv_order_total));

        // Tapping the row opens the details screen, and the invoice button inside the row opens
        // the invoice; both carry the newest order's id.
        row.performClick();
        Intent details = nextStarted();
        assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(newest, details.getLongExtra(OrderDetailsActivity.EXTRA_ORDER_ID, 0));
        row.findViewById(R.id.btn_open_invoice).performClick();
        Intent invoice = nextStarted();
        assertEquals(InvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        assertEquals(newest, invoice.getLongExtra(InvoiceActivity.EXTRA_ORDER_ID, 0));
    }

    @Test
    public void noOrdersShowsEmptyText() {
        signIn();
        OrdersActivity activity = launch(OrdersActivity.class);
        // With no orders, the empty text shows and the list is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_orders_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_orders).getVisibility());
    }
}
