/*
 * Checks the bottom navigation bar from both sides: clicking each tab starts its screen, and each
 * tabbed screen, launched on its own, marks its own tab. The contact screen has no tab, so it
 * serves as the starting point. It marks the home tab but starts nothing when launched.
 */
package com.cyrazo.alibaba.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.ui.cart.CartActivity;
import com.cyrazo.alibaba.ui.contact.ContactUsActivity;
import com.cyrazo.alibaba.ui.home.MainActivity;
import com.cyrazo.alibaba.ui.orders.OrdersActivity;
import com.cyrazo.alibaba.ui.products.ProductsActivity;
import com.cyrazo.alibaba.ui.profile.ProfileActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

/**
 * The bottom navigation: each tab opens its screen, which marks that tab; a screen without a tab
 * marks home without opening it.
 */
public class BottomNavigationTest extends ShopTestCase {

    @Test
    public void tabsOpenTheirScreensWhichMarkThem() {
        signIn();
        ContactUsActivity contact = launch(ContactUsActivity.class);
        // A screen without a tab of its own still reports the home tab as selected. The null check
        // that follows confirms that marking it did not start the home screen.
        assertEquals(R.id.nav_home, selected(contact));
        assertNull(nextStarted());

        // tabs and screens are parallel arrays: index i pairs a menu item with the activity its
        // click must start, so both must keep the same order and length.
        int[] tabs = {R.id.nav_home, R.id.nav_products, R.id.nav_orders, R.id.nav_cart, R.id.nav_profile};
        Class<?>[] screens = {MainActivity.class, ProductsActivity.class, OrdersActivity.class, CartActivity.class, ProfileActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            click(contact, tabs[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // Starts at 1 because home, at index 0, was already seen marked from the contact screen;
        // MainActivity itself is not launched here.
        for (int i = 1; i < tabs.length; i++) {
            assertEquals(tabs[i], selected(launch(screens[i].asSubclass(Activity.class))));
        }
    }

    /**
     * Reads the item id that the screen's BottomNavigationView reports as selected; the cast
     * requires every screen passed in to have that view under R.id.bottom_navigation.
     */
    private static int selected(Activity screen) {
        return ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).getSelectedItemId();
    }
}
