/*
 * Checks checkout against carts built with CartActivityTest.addToCart. It covers the totals for a
 * filled cart, placing an order and where the app goes next, the disabled button for an empty
 * cart, and a session that ends while the screen is open. Results are read back from the test
 * server's orders and cart for PHONE.
 */
package com.cyrazo.alibaba.ui.cart;

import static com.cyrazo.alibaba.ui.cart.CartActivityTest.addToCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.ui.auth.LoginActivity;
import com.cyrazo.alibaba.ui.invoice.InvoiceActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.IOException;

/**
 * Checkout against the stand-in: the cart's totals, placing the order and the empty cart.
 */
public class CheckoutActivityTest extends ShopTestCase {

    @Test
    public void placesOrderWithNotesAndOpensItsInvoice() throws IOException {
        signIn();
        addToCart(2, 2);
        addToCart(3, 1);
        CheckoutActivity activity = launch(CheckoutActivity.class);
        assertEquals("105,000 ر.ي", ((TextView) activity.findViewById(R.id.tv_checkout_subtotal)).getText().toString());
        // For this cart the total is expected to equal the subtotal, and the empty text stays
        // hidden.
        assertEquals("105,000 ر.ي", ((TextView) activity.findViewById(R.id.tv_checkout_total)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_checkout_empty).getVisibility());

        ((EditText) activity.findViewById(R.id.et_checkout_notes)).setText("  التوصيل مساءً ");
        // The notes were typed with spaces around them; the stored notes must come back trimmed.
        click(activity, R.id.btn_place_order);

        JsonObject order = server.ordersOf(PHONE).get(0).getAsJsonObject();
        assertEquals("التوصيل مساءً", order.get("notes").getAsString());
        // items_count is 2 for two lines even though three units were added, so it counts lines,
        // not units.
        assertEquals(2, order.get("items_count").getAsInt());
        // Placing the order empties the customer's cart on the server.
        assertEquals(0, server.cartOf(PHONE).getAsJsonArray("items").size());
        assertEquals("تم إرسال طلبك بنجاح", toast());
        Intent invoice = nextStarted();
        assertEquals(InvoiceActivity.class.getName(), invoice.getComponent().getClassName());
        // The invoice intent must carry the new order's id from the server record; 0 is only the
        // default read when the extra is absent.
        assertEquals(order.get("id").getAsLong(), invoice.getLongExtra(InvoiceActivity.EXTRA_ORDER_ID, 0));
        // Checkout finishes itself after handing over to the invoice screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyCartCannotBeOrdered() {
        signIn();
        CheckoutActivity activity = launch(CheckoutActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_checkout_empty).getVisibility());
        assertEquals("0 ر.ي", ((TextView) activity.findViewById(R.id.tv_checkout_total)).getText().toString());
        // With no lines the total reads 0 and the place button is disabled, so no order request
        // can be made.
        assertFalse(activity.findViewById(R.id.btn_place_order).isEnabled());
    }

    /** The session can end while the screen is open: placing the order then goes to login. */
    @Test
    public void placingWithoutSessionGoesToLogin() throws IOException {
        signIn();
        addToCart(2, 1);
        CheckoutActivity activity = launch(CheckoutActivity.class);
        // Clearing the session after launch models a session that ended while the screen is open;
        // the click must then send the user to login.
        new SessionManager(activity).clearSession();
        click(activity, R.id.btn_place_order);
        assertEquals("يرجى تسجيل الدخول أولاً", toast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The redirect happens without any order reaching the server.
        assertEquals(0, server.ordersOf(PHONE).size());
    }
}
