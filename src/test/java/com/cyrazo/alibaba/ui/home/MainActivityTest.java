/*
 * Drives MainActivity under Robolectric against the seeded test server, using the ShopTestCase
 * helpers: signIn opens a session, launch returns a screen whose server replies have already been
 * applied, and nextStarted and toast report what a click caused. Most tests read views by id from
 * the loaded screen, then follow clicks to the started intent or to the cart the server recorded
 * for PHONE. The preview and destroy tests instead build the activity with bare Robolectric calls,
 * so they can look at the screen before any reply is applied. Each started intent is consumed once
 * by nextStarted, so the order of clicks and checks matters.
 */
package com.cyrazo.alibaba.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.ui.auth.LoginActivity;
import com.cyrazo.alibaba.ui.cart.CartActivity;
import com.cyrazo.alibaba.ui.orders.OrdersActivity;
import com.cyrazo.alibaba.ui.products.ProductDetailsActivity;
import com.cyrazo.alibaba.ui.products.ProductsActivity;
import com.cyrazo.alibaba.ui.profile.ProfileActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The home screen against the stand-in's seed: slider, feature cards, the latest products and the
 * main category pages, its links, and adding to the cart from a latest-product card.
 */
public class MainActivityTest extends ShopTestCase {

    /**
     * Checks the seed's home content: the slides, the texts of two feature cards, the first latest
     * product and the first category cell, then where a tap on each of those two leads.
     */
    @Test
    public void homeShowsSliderFeaturesLatestProductsAndCategories() {
        signIn();
        MainActivity home = launch(MainActivity.class);

        ViewFlipper slider = home.findViewById(R.id.slider_flipper);
        // A loaded slider holds three slides; compare repliesAfterDestroyAreDropped, where no
        // reply arrives and one child remains.
        assertEquals(3, slider.getChildCount());
        View slide = slider.getChildAt(0);
        // The first slide is expected to be exactly as wide as its image's intrinsic width.
        assertEquals(slide.getWidth(), ((ImageView) slide).getDrawable().getIntrinsicWidth());
        assertEquals("حسابك", text(home, R.id.tv_feature1_title));
        assertEquals("راجع حالة طلباتك وفواتيرها", text(home, R.id.tv_feature2_text));
        assertEquals(View.VISIBLE, home.findViewById(R.id.card_feature3).getVisibility());
        ViewGroup latest = home.findViewById(R.id.ll_latest_products);
        assertEquals("حقيبة ظهر", name(latest.getChildAt(0), R.id.tv_product_name));
        // Only the grouped amount and the space after it are pinned, so the test does not depend
        // on which currency suffix follows.
        assertTrue(name(latest.getChildAt(0), R.id.tv_product_price).startsWith("27,000 "));
        ViewGroup page = (ViewGroup) ((ViewGroup) home.findViewById(R.id.ll_categories_pages)).getChildAt(0);
        assertEquals("إلكترونيات", name(page.getChildAt(0), R.id.tv_category_name));

        // Each tap starts one intent: the product card carries product id 12 and the first
        // category cell carries category id 1, and the default 0 would show that an extra is
        // missing.
        latest.getChildAt(0).performClick();
        assertEquals(12L, nextStarted().getLongExtra("extra_product_id", 0));
        page.getChildAt(0).performClick();
        assertEquals(1L, nextStarted().getLongExtra("extra_category_id", 0));
    }

    /** At most ten products in server order (newest first); top-level active categories by sort order, then id. */
    @Test
    public void latestAreCappedAndCategoriesFilteredSortedAndPaged() {
        // Adds ten top-level categories with ids 120 down to 111, all with sort order 9, each
        // named from its id; inserting them in descending order means only the id tie-break can
        // put 111 first.
        for (int id = 120; id > 110; id--) {
            server.addCategory(id, null, "قسم " + id, 9);
        }
        signIn();
        MainActivity home = launch(MainActivity.class);

        ViewGroup latest = home.findViewById(R.id.ll_latest_products);
        // The server returns more than ten latest products, but only ten cards are built; the
        // tenth, at index 9, must be the charger, which keeps server order.
        assertEquals(10, latest.getChildCount());
        assertEquals("شاحن سريع 20 واط", name(latest.getChildAt(9), R.id.tv_product_name));

        ViewGroup pages = home.findViewById(R.id.ll_categories_pages);
        // Five visible seed categories plus the ten added make fifteen; at twelve cells a page
        // this fills one page and leaves three on a second.
        assertEquals(2, pages.getChildCount());
        GridLayout first = (GridLayout) pages.getChildAt(0);
        GridLayout second = (GridLayout) pages.getChildAt(1);
        // The seed categories sort ahead of the sort-order-9 group, and within that group the
        // lowest id, 111, comes first.
        String[] firstNames = {"إلكترونيات", "ملابس", "المنزل", "مواد غذائية", "عدد وأدوات", "قسم 111"};
        for (int i = 0; i < firstNames.length; i++) {
            assertEquals(firstNames[i], name(first.getChildAt(i), R.id.tv_category_name));
        }
        assertEquals(12, first.getChildCount());
        // Cells fill rows of four columns: index 4 is row 1, column 0, and index 11 is row 2,
        // column 3.
        assertCell(first.getChildAt(4), 1, 0);
        assertCell(first.getChildAt(11), 2, 3);
        // The first page holds the five seed categories and 111 through 117, so the second page
        // starts at 118.
        assertEquals("قسم 118", name(second.getChildAt(0), R.id.tv_category_name));
        assertCell(second.getChildAt(0), 0, 0);
        assertEquals(12, second.getChildCount());
        // The second page has only three categories (118 to 120), so index 3 is a blank filler
        // cell without a name view; the page is still padded to twelve cells.
        assertNull(second.getChildAt(3).findViewById(R.id.tv_category_name));
        // Index 5 falls at row 1, column 1 (5 / 4 = 1, 5 % 4 = 1).
        assertCell(second.getChildAt(5), 1, 1);
    }

    /** A card with a blank title and text is hidden; a card with only a title keeps it and hides the text. */
    @Test
    public void blankFeatureCardIsHidden() {
        // A title of only spaces counts as blank, just like a null text, so card 2 has nothing to
        // show; card 3 loses only its empty text.
        server.setStoreSetting("home_feature_2_title", " ");
        server.setStoreSetting("home_feature_2_text", null);
        server.setStoreSetting("home_feature_3_text", "");
        signIn();
        MainActivity home = launch(MainActivity.class);

        assertEquals(View.GONE, home.findViewById(R.id.card_feature2).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.card_feature3).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tv_feature3_text).getVisibility());
    }

    @Test
    public void featureCardsAndViewAllOpenTheirScreens() {
        signIn();
        MainActivity home = launch(MainActivity.class);

        // Clickable views and their expected screens are paired by index.
        int[] ids = {R.id.card_feature1, R.id.card_feature2, R.id.card_feature3, R.id.tv_view_all_products};
        Class<?>[] screens = {ProfileActivity.class, OrdersActivity.class, CartActivity.class, ProductsActivity.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            // Each click is checked right after it, so each nextStarted call returns the intent
            // for that click.
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    /** The preview cards shown before the products arrive neither add to the cart nor open anything. */
    @Test
    public void previewCardsDoNothing() {
        signIn();
        // Only create() runs here and nothing is idled, so no server reply has arrived and the
        // latest row still holds placeholder cards.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).create().get();
        View preview = ((ViewGroup) home.findViewById(R.id.ll_latest_products)).getChildAt(0);
        assertEquals("منتج 1", name(preview, R.id.tv_product_name));

        preview.findViewById(R.id.btn_product_add_cart).performClick();
        preview.performClick();
        // Neither tap may raise a toast or start an activity.
        assertNull(toast());
        assertNull(nextStarted());
    }

    /** Replies that arrive after the screen was destroyed, as after a rotation during a slow load, are dropped. */
    @Test
    public void repliesAfterDestroyAreDropped() {
        signIn();
        // The activity is destroyed before idle() delivers the pending replies, so any reply that
        // touched the views would show up below.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).create().destroy().get();
        idle();
        // The slider keeps the single child it had before any reply, not the three a delivered
        // reply builds.
        assertEquals(1, ((ViewFlipper) home.findViewById(R.id.slider_flipper)).getChildCount());
    }

    /** One unit per tap; the stand-in's stock message on failure; a guest is sent to login. */
    @Test
    public void addToCartFromLatestCard() {
        signIn();
        MainActivity home = launch(MainActivity.class);
        ViewGroup latest = home.findViewById(R.id.ll_latest_products);

        latest.getChildAt(0).findViewById(R.id.btn_product_add_cart).performClick();
        // The add request completes asynchronously, so waitFor polls until the success toast
        // shows.
        waitFor(() -> "تمت إضافة المنتج إلى السلة".equals(toast()));
        JsonObject line = server.cartOf(PHONE).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(12, line.get("product_id").getAsLong());
        assertEquals(1, line.get("quantity").getAsInt());

        // The card at index 8 is the cable, with a stock of 3; the idle after each of the four
        // taps lets each request finish before the next, so the fourth tap asks for a fourth unit
        // and gets the server's stock message.
        View cable = latest.getChildAt(8);
        assertEquals("كابل USB-C", name(cable, R.id.tv_product_name));
        for (int i = 0; i < 4; i++) {
            cable.findViewById(R.id.btn_product_add_cart).performClick();
            idle();
        }
        assertEquals("الكمية المطلوبة من كابل USB-C تتجاوز المتوفر (3)", toast());

        // Clearing the session turns the next tap into a guest tap: it shows a login prompt and
        // opens LoginActivity, and the cart keeps its two lines, product 12 and the cable.
        new SessionManager(home).clearSession();
        cable.findViewById(R.id.btn_product_add_cart).performClick();
        assertEquals("يرجى تسجيل الدخول أولاً", toast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, server.cartOf(PHONE).getAsJsonArray("items").size());
    }

    /**
     * Spec equality compares the whole spec, so a cell placed with a span or alignment other than
     * the plain spec(row) and spec(column) fails.
     */
    private static void assertCell(View cell, int row, int column) {
        GridLayout.LayoutParams params = (GridLayout.LayoutParams) cell.getLayoutParams();
        assertEquals(GridLayout.spec(row), params.rowSpec);
        assertEquals(GridLayout.spec(column), params.columnSpec);
    }

    /**
     * Reads a TextView found anywhere in the activity.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a TextView inside one card or cell, since several cards reuse the same child ids.
     */
    private static String name(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
