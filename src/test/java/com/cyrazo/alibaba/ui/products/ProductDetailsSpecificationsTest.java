package com.cyrazo.alibaba.ui.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * Picking specification values on the details screen: their quantities, the total, and what
 * adding to cart sends to the stand-in. Product 1 offers colours (black 6, white 4) and
 * capacities (128GB 5, 256GB 2); its stock is 15.
 */
public class ProductDetailsSpecificationsTest extends ShopTestCase {

    @Test
    public void tickedValuesGoToTheCartWithTheTotal() {
        signIn();
        ProductDetailsActivity details = open(1);
        click(details, R.id.btn_product_details_add_cart);
        // With nothing ticked the add is refused; the single cart line checked below proves
        // nothing was added here.
        assertEquals("اختر قيمة واحدة على الأقل من المواصفات", toast());

        ViewGroup black = row(details, 0, 0);
        ViewGroup gb128 = row(details, 1, 0);
        // A value's quantity field stays disabled until its row is ticked.
        assertFalse(quantity(gb128).isEnabled());
        black.performClick();
        assertTrue(quantity(black).isEnabled());
        // Ticking sets black to 1, and plus raises it to 2.
        black.findViewById(R.id.btn_spec_plus).performClick();
        // Clicking the checkbox, the row's first child, ticks the value the same way as tapping
        // the row.
        gb128.getChildAt(0).performClick();
        // Arabic-Indic digits are accepted: "٣" counts as 3, so the total is 2 + 3 = 5.
        quantity(gb128).setText("٣");
        assertEquals("2", quantity(black).getText().toString());
        assertEquals("5", total(details));
        // The line quantity is the sum of the picks, 5, within the product's stock of 15.
        click(details, R.id.btn_product_details_add_cart);

        assertEquals("تمت إضافة المنتج إلى السلة", toast());
        JsonArray items = server.cartOf(PHONE).getAsJsonArray("items");
        assertEquals(1, items.size());
        JsonObject line = items.get(0).getAsJsonObject();
        assertEquals(1, line.get("product_id").getAsLong());
        assertEquals(5, line.get("quantity").getAsInt());
        StringBuilder picks = new StringBuilder();
        for (JsonElement pick : line.getAsJsonArray("specifications_data")) {
            picks.append(pick.getAsJsonObject().get("value").getAsString()).append('x')
                    .append(pick.getAsJsonObject().get("quantity").getAsInt()).append(' ');
        }
        // Picks are sent in display order, group by group, each with its own quantity.
        assertEquals("أسودx2 128GBx3 ", picks.toString());
    }

    /**
     * Minus stops at 1; unticking resets a value to 0 and drops it from the total; a blank
     * quantity adds nothing; with nothing ticked the total is 1.
     */
    @Test
    public void quantityLimitsAndTotal() {
        signIn();
        ProductDetailsActivity details = open(1);
        ViewGroup black = row(details, 0, 0);
        ViewGroup white = row(details, 0, 1);
        black.performClick();
        // Minus on a quantity of 1 leaves it at 1.
        black.findViewById(R.id.btn_spec_minus).performClick();
        assertEquals("1", quantity(black).getText().toString());
        white.performClick();
        quantity(white).setText("4");
        // 1 black plus 4 white gives 5.
        assertEquals("5", total(details));

        white.performClick();
        assertEquals("0", quantity(white).getText().toString());
        assertFalse(quantity(white).isEnabled());
        // Unticking white drops its 4, leaving black's 1.
        assertEquals("1", total(details));
        quantity(black).setText("");
        // A blank quantity counts as 0, so the total is 0 even though black is still ticked.
        assertEquals("0", total(details));
        black.performClick();
        // Unticking black leaves nothing ticked, and the total reads 1, the single unit added
        // without picks.
        assertEquals("1", total(details));
    }

    /** A ticked value with quantity 0 is no choice; a quantity past a value's stock is refused by the stand-in. */
    @Test
    public void addToCartRefusals() {
        signIn();
        ProductDetailsActivity details = open(1);
        ViewGroup black = row(details, 0, 0);
        black.performClick();
        // A ticked value with quantity 0 counts as no pick at all.
        quantity(black).setText("0");
        click(details, R.id.btn_product_details_add_cart);
        assertEquals("اختر قيمة واحدة على الأقل من المواصفات", toast());

        // 9 is within the product's stock of 15 but over black's 6; the server refuses it and the
        // cart stays empty.
        quantity(black).setText("9");
        click(details, R.id.btn_product_details_add_cart);
        assertEquals("الكمية المطلوبة من أسود تتجاوز المتوفر (6)", toast());
        assertEquals(0, server.cartOf(PHONE).getAsJsonArray("items").size());
    }

    @Test
    public void productWithoutSpecificationsAddsOne() {
        signIn();
        // Product 2 has no specifications, so one unit is added with an empty picks list.
        click(open(2), R.id.btn_product_details_add_cart);

        JsonObject line = server.cartOf(PHONE).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(2, line.get("product_id").getAsLong());
        assertEquals(1, line.get("quantity").getAsInt());
        assertEquals(0, line.getAsJsonArray("specifications_data").size());

        // The lamp's only specification group has no values, so there is nothing to pick.
        click(open(8), R.id.btn_product_details_add_cart);
        // The lamp becomes the cart's second line, after product 2.
        assertEquals(8, server.cartOf(PHONE).getAsJsonArray("items").get(1).getAsJsonObject().get("product_id").getAsLong());
    }

    private static ProductDetailsActivity open(long id) {
        Intent intent = new Intent().putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, id);
        return launch(ProductDetailsActivity.class, intent);
    }

    /** The row of one value: checkbox (first child, its id replaced by the value's), -, quantity, +. */
    private static ViewGroup row(ProductDetailsActivity details, int group, int value) {
        ViewGroup groups = details.findViewById(R.id.ll_product_specifications);
        // Group and value are zero-based display indexes; each group view holds its values in
        // ll_spec_values_container.
        ViewGroup values = groups.getChildAt(group).findViewById(R.id.ll_spec_values_container);
        return (ViewGroup) values.getChildAt(value);
    }

    private static EditText quantity(ViewGroup row) {
        return row.findViewById(R.id.et_spec_qty);
    }

    private static String total(ProductDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.tv_spec_total_qty_value)).getText().toString();
    }
}
