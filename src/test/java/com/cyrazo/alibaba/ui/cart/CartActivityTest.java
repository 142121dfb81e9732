/*
 * Exercises the cart screen with lines added beforehand through the app's own API client, then
 * compares what the screen shows with the cart the test server holds for PHONE. The first test
 * walks one cart from two lines to empty: rendering, a typed quantity, removal, checkout and the
 * empty state. The second covers how a typed quantity is committed, which values are refused and
 * restored, and what happens once the line has left the server.
 */
package com.cyrazo.alibaba.ui.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.data.remote.ApiClient;
import com.cyrazo.alibaba.request.CartAddItemRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

/**
 * The cart screen against the stand-in: its lines, typed quantities, removal and the empty cart.
 */
public class CartActivityTest extends ShopTestCase {

    /** Puts products in the signed-in customer's cart through the app's own API, as a product screen would. */
    static void addToCart(long productId, int quantity, CartAddItemRequest.SpecificationRequest... specs) throws IOException {
        // A request without specs uses the two-argument constructor; specs, when given, are passed
        // as a list.
        CartAddItemRequest request = specs.length == 0
                ? new CartAddItemRequest(productId, quantity)
                : new CartAddItemRequest(productId, quantity, List.of(specs));
        // execute() runs the call synchronously and the response must be successful, so a failed
        // add stops the test at setup rather than at a later, less clear assertion.
        assertTrue(ApiClient.getInstance().getApiService().addCartItem(request).execute().isSuccessful());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int lineQuantity(int line) {
        // Reads the quantity of the line at the given index straight from the server's cart JSON,
        // so assertions check what was stored, not what the field displays.
        return server.cartOf(PHONE).getAsJsonArray("items").get(line).getAsJsonObject().get("quantity").getAsInt();
    }

    @Test
    public void showsLinesChangesQuantityRemovesAndEmpties() throws IOException {
        signIn();
        // The spec (1, 1, 2) puts two units of one colour on product 1's line; the screen renders
        // it as the spec row asserted below, showing quantity 2.
        addToCart(1, 2, new CartAddItemRequest.SpecificationRequest(1, 1, 2));
        addToCart(2, 1);
        CartActivity activity = launch(CartActivity.class);

        ViewGroup lines = activity.findViewById(R.id.ll_cart_items);
        assertEquals(2, lines.getChildCount());
        View phone = lines.getChildAt(0);
        assertEquals("هاتف ذكي X1", text(phone, R.id.tv_cart_product_name));
        assertEquals("250,000 ر.ي", text(phone, R.id.tv_cart_product_price));
        // The line total is unit price times quantity: 250,000 × 2 = 500,000, and after the edit
        // below 250,000 × 3 = 750,000.
        assertEquals("الإجمالي: 500,000 ر.ي", text(phone, R.id.tv_cart_line_total));
        ViewGroup specs = phone.findViewById(R.id.ll_cart_specs_container);
        assertEquals(View.VISIBLE, specs.getVisibility());
        assertEquals("اللون: أسود (الكمية: 2)", ((TextView) specs.getChildAt(0)).getText().toString());
        // The second line was added without specs, so its spec container is hidden.
        assertEquals(View.GONE, lines.getChildAt(1).findViewById(R.id.ll_cart_specs_container).getVisibility());

        EditText quantity = phone.findViewById(R.id.tv_cart_quantity);
        quantity.setText("3");
        // Pressing Done commits the typed value: the server line must read 3, and the row, looked
        // up again through lines, shows the new total.
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(3, lineQuantity(0));
        assertEquals("الإجمالي: 750,000 ر.ي", text(lines.getChildAt(0), R.id.tv_cart_line_total));

        // Removing the second line, the one without specs, leaves one line both on the server and
        // on screen.
        lines.getChildAt(1).findViewById(R.id.btn_remove_item).performClick();
        idle();
        assertEquals(1, server.cartOf(PHONE).getAsJsonArray("items").size());
        assertEquals(1, lines.getChildCount());

        click(activity, R.id.btn_go_to_checkout);
        assertEquals(CheckoutActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Removing the last line switches the screen to its empty state: empty text shown,
        // checkout button hidden, server cart empty.
        lines.getChildAt(0).findViewById(R.id.btn_remove_item).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_cart_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_go_to_checkout).getVisibility());
        assertEquals(0, server.cartOf(PHONE).getAsJsonArray("items").size());
    }

    /** Leaving the field commits; empty, non-numeric, zero and over-stock values are put back. */
    @Test
    public void typedQuantityRules() throws IOException {
        signIn();
        addToCart(4, 1);
        CartActivity activity = launch(CartActivity.class);
        EditText quantity = activity.findViewById(R.id.tv_cart_quantity);

        // Here the value is committed by moving focus away instead of pressing Done; the checkout
        // button is made focusable in touch mode so that requestFocus can take focus from the
        // field.
        quantity.requestFocus();
        quantity.setText("2");
        activity.findViewById(R.id.btn_go_to_checkout).setFocusableInTouchMode(true);
        activity.findViewById(R.id.btn_go_to_checkout).requestFocus();
        idle();
        assertEquals(2, lineQuantity(0));
        quantity = activity.findViewById(R.id.tv_cart_quantity);

        // Each case is {typed text, expected toast}, and each must leave the field showing 2 and
        // the server line at 2. Empty text is put back with no toast (null); non-numeric text and
        // zero get the general failure; 4 exceeds product 4's stock of 3 and gets the limit
        // message.
        String[][] cases = {
                {"", null},
                {"abc", "تعذر تحديث الكمية"},
                {"0", "تعذر تحديث الكمية"},
                {"4", "الحد الأقصى لهذا المنتج 3"},
        };
        for (String[] c : cases) {
            // Resetting the toasts first means a toast left by an earlier case cannot satisfy this
            // one, which matters above all for the null expected on empty input.
            ShadowToast.reset();
            quantity.setText(c[0]);
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
            assertEquals("2", quantity.getText().toString());
            assertEquals(c[1], toast());
            assertEquals(2, lineQuantity(0));
        }

        // The line is gone from the server meanwhile: the refused value is put back, and typing
        // it again is sent again.
        assertTrue(ApiClient.getInstance().getApiService().removeCartItem(4, "").execute().isSuccessful());
        // Two rounds: each time the refused 3 is put back to 2 and the not-in-cart toast appears,
        // so a value typed again is sent again rather than skipped.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            quantity.setText("3");
            quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
            assertEquals("2", quantity.getText().toString());
            assertEquals("المنتج غير موجود في السلة", toast());
        }
    }
}
