/*
 * Checks the all-products grid against the twelve products seeded on the test server: the count
 * line, filtering as the search text changes, opening a card, and adding to cart from a card as a
 * signed-in user and as a guest. Each test signs in, launches ProductsActivity and sets the search
 * EditText directly, so filtering must run on text change with no submit step. Small helpers read
 * the count line and a card's name.
 */
package com.cyrazo.alibaba.ui.products;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.ui.auth.LoginActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * All products with the search as typed, against the stand-in's twelve seeded products.
 */
public class ProductsActivityTest extends ShopTestCase {

    @Test
    public void listsAllProductsSearchesAsTypedAndOpensDetails() {
        signIn();
        ProductsActivity screen = launch(ProductsActivity.class);
        ViewGroup grid = screen.findViewById(R.id.gl_all_products);
        // The grid holds one card per product, so its child count doubles as the match count shown
        // in the count line.
        assertEquals(12, grid.getChildCount());
        assertEquals("عدد المنتجات: 12", meta(screen));

        // Setting the text alone must refilter; the single match is product 11, as the click check
        // shows.
        search(screen, "ساعة");
        assertEquals(1, grid.getChildCount());
        assertEquals("عدد المنتجات: 1", meta(screen));
        grid.getChildAt(0).performClick();
        // A card click only starts an intent; nextStarted reads its product id, falling back to 0
        // when the extra is absent.
        assertEquals(11L, nextStarted().getLongExtra("extra_product_id", 0));

        // A query with no match hides the grid and shows the empty text, while the count line
        // stays visible and reads 0.
        search(screen, "حاسوب");
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_all_products_empty).getVisibility());
        assertEquals("عدد المنتجات: 0", meta(screen));
    }

    /** The name must contain the query, ignoring case and surrounding spaces; a blank query keeps all, in server order. */
    @Test
    public void searchIgnoresCaseAndSpaces() {
        signIn();
        ProductsActivity screen = launch(ProductsActivity.class);
        ViewGroup grid = screen.findViewById(R.id.gl_all_products);

        // Surrounding spaces are trimmed and case is ignored, so "  usb-c " matches the name
        // containing USB-C.
        search(screen, "  usb-c ");
        assertEquals(1, grid.getChildCount());
        assertEquals("كابل USB-C", name(grid.getChildAt(0)));

        // The query is a substring of both names, one of which carries an extra trailing letter,
        // so this tests containment, not whole-word matching; the two results keep server order.
        search(screen, "ذكي");
        assertEquals(2, grid.getChildCount());
        assertEquals("ساعة ذكية", name(grid.getChildAt(0)));
        assertEquals("هاتف ذكي X1", name(grid.getChildAt(1)));

        // A query of only spaces trims to blank and restores all twelve cards, with the empty text
        // hidden again.
        search(screen, "   ");
        assertEquals(12, grid.getChildCount());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_all_products_empty).getVisibility());
    }

    /** One unit lands in the stand-in's cart; a guest is sent to login instead. */
    @Test
    public void addToCartFromProductCard() {
        signIn();
        ProductsActivity screen = launch(ProductsActivity.class);
        // Narrows the grid to one card, product 5 according to the cart check.
        search(screen, "قميص");
        View card = ((ViewGroup) screen.findViewById(R.id.gl_all_products)).getChildAt(0);

        // The add goes over the network, so the test waits for the success toast before reading
        // the server's cart.
        card.findViewById(R.id.btn_product_add_cart).performClick();
        waitFor(() -> "تمت إضافة المنتج إلى السلة".equals(toast()));
        // The first cart line must be product 5 with quantity 1.
        JsonObject line = server.cartOf(PHONE).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(5, line.get("product_id").getAsLong());
        assertEquals(1, line.get("quantity").getAsInt());

        // Clearing the session on the same open screen makes the next tap a guest tap, so the card
        // button must check the session when clicked.
        new SessionManager(screen).clearSession();
        card.findViewById(R.id.btn_product_add_cart).performClick();
        // A guest gets the sign-in toast and is sent to LoginActivity.
        assertEquals("يرجى تسجيل الدخول أولاً", toast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * setText fires the field's TextWatchers synchronously, which lets tests check search-as-typed
     * results right after this call.
     */
    private static void search(ProductsActivity screen, String query) {
        ((EditText) screen.findViewById(R.id.et_products_search)).setText(query);
    }

    /**
     * The count line reads the number of products currently shown.
     */
    private static String meta(ProductsActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_products_search_meta)).getText().toString();
    }

    /**
     * Reads the name shown on one product card.
     */
    private static String name(View card) {
        return ((TextView) card.findViewById(R.id.tv_product_name)).getText().toString();
    }
}
