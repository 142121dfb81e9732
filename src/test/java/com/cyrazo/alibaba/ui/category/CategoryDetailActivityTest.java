/*
 * Walks the category pages opened from home down a seeded three-level tree, then checks the empty
 * states and adding to the cart from a product card. Each level is reached by clicking a card and
 * launching the intent that click started, so the extras flow as they do in the app. Subcategories
 * are laid out in rows with two slots; a leaf hides that section and lists its products instead.
 */
package com.cyrazo.alibaba.ui.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.ui.home.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The category page opened from home, one level after another down the stand-in's seeded tree
 * (إلكترونيات &gt; إكسسوارات &gt; شواحن وكابلات).
 */
public class CategoryDetailActivityTest extends ShopTestCase {

    @Test
    public void subcategoriesNestDownToALeafThatListsItsProducts() {
        signIn();
        MainActivity home = launch(MainActivity.class);
        // Takes the first page of home's category pages; its first child is the top-level category
        // opened here.
        ViewGroup page = (ViewGroup) ((ViewGroup) home.findViewById(R.id.ll_categories_pages)).getChildAt(0);
        page.getChildAt(0).performClick();
        CategoryDetailActivity electronics = launch(CategoryDetailActivity.class, nextStarted());
        assertEquals("إلكترونيات", electronics.getSupportActionBar().getTitle().toString());

        ViewGroup rows = electronics.findViewById(R.id.ll_subcategories);
        // The top category's two subcategories share a single row.
        assertEquals(1, rows.getChildCount());
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        assertEquals("هواتف", text(row.getChildAt(0), R.id.tv_subcategory_name));
        assertEquals("إكسسوارات", text(row.getChildAt(1), R.id.tv_subcategory_name));

        row.getChildAt(1).performClick();
        CategoryDetailActivity accessories = launch(CategoryDetailActivity.class, nextStarted());
        row = (ViewGroup) ((ViewGroup) accessories.findViewById(R.id.ll_subcategories)).getChildAt(0);
        assertEquals(2, row.getChildCount());
        // Accessories has a single subcategory, so the row's second slot is a filler without a
        // name view and findViewById returns null.
        assertNull(row.getChildAt(1).findViewById(R.id.tv_subcategory_name));

        row.getChildAt(0).performClick();
        CategoryDetailActivity cables = launch(CategoryDetailActivity.class, nextStarted());
        ViewGroup products = cables.findViewById(R.id.ll_category_products);
        // Cables is a leaf: the subcategory section is hidden and its two products are listed.
        assertEquals(View.GONE, cables.findViewById(R.id.ll_subcategories).getVisibility());
        assertEquals(2, products.getChildCount());
        assertEquals("كابل USB-C", text(products.getChildAt(0), R.id.tv_product_name));
        assertEquals("شاحن سريع 20 واط", text(products.getChildAt(1), R.id.tv_product_name));
        products.getChildAt(1).performClick();
        // The product card starts the product screen with its id under "extra_product_id"; the
        // second card is product 3.
        assertEquals(3L, nextStarted().getLongExtra("extra_product_id", 0));
    }

    /** A leaf without products shows the products' empty text; a page without an id shows the subcategories' one. */
    @Test
    public void emptyCategoryShowsItsEmptyText() {
        signIn();
        // Category 5 is a leaf with no products, so only the products' empty text shows.
        CategoryDetailActivity tools = launch(CategoryDetailActivity.class, open(5));
        assertEquals(View.VISIBLE, tools.findViewById(R.id.tv_category_products_empty).getVisibility());
        assertEquals(View.GONE, tools.findViewById(R.id.tv_subcategories_empty).getVisibility());

        // With id 0 the page shows the subcategories' empty text and hides the products' one.
        CategoryDetailActivity none = launch(CategoryDetailActivity.class, open(0));
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_subcategories_empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.tv_category_products_empty).getVisibility());
    }

    /** One unit lands in the stand-in's cart; past the stock the server's message is shown. */
    @Test
    public void addToCartFromCategoryCard() {
        signIn();
        // Category 8 is opened directly; its first card is product 4, and each click of its add
        // button sends one unit.
        CategoryDetailActivity cables = launch(CategoryDetailActivity.class, open(8));
        View add = ((ViewGroup) cables.findViewById(R.id.ll_category_products)).getChildAt(0)
                .findViewById(R.id.btn_product_add_cart);

        add.performClick();
        // The add request completes after the click, so waitFor polls until the success toast
        // appears.
        waitFor(() -> "تمت إضافة المنتج إلى السلة".equals(toast()));
        JsonObject line = server.cartOf(PHONE).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(4, line.get("product_id").getAsLong());
        assertEquals(1, line.get("quantity").getAsInt());

        // Three more clicks ask for units 2, 3 and 4; the stock is 3, so the last request is
        // refused and the server's message, naming that stock, is the final toast.
        for (int i = 0; i < 3; i++) {
            add.performClick();
            idle();
        }
        assertEquals("الكمية المطلوبة من كابل USB-C تتجاوز المتوفر (3)", toast());
    }

    /**
     * Builds a launch intent for a category id, so a page can be opened without going through
     * home.
     */
    private static Intent open(long id) {
        return new Intent(RuntimeEnvironment.getApplication(), CategoryDetailActivity.class)
                .putExtra(CategoryDetailActivity.EXTRA_CATEGORY_ID, id);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
