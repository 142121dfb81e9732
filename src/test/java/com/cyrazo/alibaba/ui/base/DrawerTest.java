/*
 * Drives the navigation drawer's menu and footer on signed-in screens, mostly DeveloperActivity,
 * by firing menu items directly and reading the intents the app starts. An item either starts a
 * screen, starts the site page with a slug and title, builds a share chooser, starts a rating view
 * intent, or, when it names the screen already shown, only closes the drawer. The footer tests
 * read store settings served by the test server, and one blanks them first to see the whole footer
 * hidden. Which apps can open a link is modelled per test with resolve entries and Robolectric's
 * activity checking.
 */
package com.cyrazo.alibaba.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.ui.contact.ContactUsActivity;
import com.cyrazo.alibaba.ui.developer.DeveloperActivity;
import com.cyrazo.alibaba.ui.home.MainActivity;
import com.cyrazo.alibaba.ui.page.SitePageActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The drawer's items: the screens and server pages they open, sharing the app, and rating it in
 * the store app or, without one, on the store's web page; and its footer, filled from the store
 * settings and hidden when the store has nothing to show there.
 */
public class DrawerTest extends ShopTestCase {

    @Test
    public void aboutOpensServerPageAndChoosingItAgainJustCloses() {
        signIn();
        choose(launch(DeveloperActivity.class), R.id.drawer_about);
        // The intent started by the about item is passed to launch, so the site page loads with
        // exactly the extras the drawer put on it.
        SitePageActivity page = launch(SitePageActivity.class, nextStarted());
        assertEquals("من نحن", text(page, R.id.tv_site_page_title));
        TextView content = page.findViewById(R.id.tv_site_page_content);
        assertTrue(content.getText().toString().contains("متجر إلكتروني يوفر منتجات مختارة"));
        assertEquals(View.VISIBLE, content.getVisibility());

        // Choosing the page already shown only closes the drawer.
        DrawerLayout drawer = page.findViewById(R.id.drawer_layout);
        // The drawer is opened and idle() lets it settle before the item is chosen again, so the
        // closed check below shows that choosing closed it, not that it never opened.
        drawer.openDrawer(GravityCompat.START);
        idle();
        choose(page, R.id.drawer_about);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(nextStarted());
    }

    @Test
    public void itemsOpenTheirScreens() {
        signIn();
        DeveloperActivity screen = launch(DeveloperActivity.class);
        choose(screen, R.id.drawer_dashboard);
        // Each choose is followed at once by nextStarted, so each assertion reads the intent
        // started by that single item.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        choose(screen, R.id.drawer_contact);
        assertEquals(ContactUsActivity.class.getName(), nextStarted().getComponent().getClassName());
        choose(screen, R.id.drawer_privacy);
        // Privacy and terms both start the site page; only the slug tells them apart, plus, for
        // terms, the title taken from the menu item's string.
        assertEquals("privacy-policy", nextStarted().getStringExtra(SitePageActivity.EXTRA_PAGE_SLUG));
        choose(screen, R.id.drawer_terms);
        Intent terms = nextStarted();
        assertEquals("terms-of-use", terms.getStringExtra(SitePageActivity.EXTRA_PAGE_SLUG));
        assertEquals(screen.getString(R.string.drawer_terms), terms.getStringExtra(SitePageActivity.EXTRA_PAGE_TITLE));
        // The screen already shown is not opened again.
        choose(screen, R.id.drawer_developer);
        assertNull(nextStarted());
    }

    @Test
    public void shareAndRateApp() {
        signIn();
        DeveloperActivity screen = launch(DeveloperActivity.class);
        choose(screen, R.id.drawer_share_app);
        Intent chooser = nextStarted();
        // Sharing wraps the send intent in a chooser; the text sits in the inner intent under
        // EXTRA_INTENT and is the share message formatted with the package name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(screen.getString(R.string.share_app_message, "com.cyrazo.alibaba"),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Unresolved intents throw, as on a device: first only a browser, then a store app too.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves throws, so each
        // Uri needs a handle() entry before the rate item may start it.
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.cyrazo.alibaba");
        Uri market = Uri.parse("market://details?id=com.cyrazo.alibaba");
        // Only the web Uri resolves at first, so rating falls back to the store's web page.
        handle(web);
        choose(screen, R.id.drawer_rate_app);
        assertEquals(web, nextStarted().getData());
        // Once the market scheme resolves too, rating picks it even though the web entry is still
        // registered, so the market Uri wins when both can open.
        handle(market);
        choose(screen, R.id.drawer_rate_app);
        assertEquals(market, nextStarted().getData());
    }

    @Test
    public void footerShowsStoreContactsAndLinks() {
        signIn();
        DeveloperActivity screen = launch(DeveloperActivity.class);
        // The footer is filled from store settings after launch, so waitFor polls until its root
        // turns visible before any text is read.
        waitFor(() -> screen.findViewById(R.id.drawer_footer_root).getVisibility() == View.VISIBLE);
        assertEquals("بغداد - شارع الصناعة - مجمع التجارة", text(screen, R.id.tv_drawer_footer_address));
        assertEquals("07809998877", text(screen, R.id.tv_drawer_footer_phone_2));
        // Phone 1 gets no text assertion; clicking it must start ACTION_DIAL with a tel: Uri built
        // from that number, which opens the dialer without placing a call.
        click(screen, R.id.tv_drawer_footer_phone_1);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:07701112233"), dial.getData());

        // The seed has Facebook, Instagram, YouTube and WhatsApp links, but no X or TikTok.
        int[] icons = {R.id.btn_drawer_social_facebook, R.id.btn_drawer_social_instagram, R.id.btn_drawer_social_x,
                R.id.btn_drawer_social_youtube, R.id.btn_drawer_social_tiktok, R.id.btn_drawer_social_whatsapp};
        // shown is parallel to icons: VISIBLE where the seed has a link and GONE for the two it
        // lacks, in the same order.
        int[] shown = {View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.GONE, View.VISIBLE};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(shown[i], screen.findViewById(icons[i]).getVisibility());
        }
        click(screen, R.id.btn_drawer_social_facebook);
        assertEquals(Uri.parse("https://facebook.com/shop.example"), nextStarted().getData());
    }

    @Test
    public void footerHiddenWhenStoreHasNothingToShow() {
        signIn();
        // Eight settings are blanked, the general phone setting among them alongside the footer
        // keys, so that the footer has nothing left to show.
        for (String key : new String[]{"phone", "footer_address", "footer_phone_1", "footer_phone_2", "footer_facebook_url",
                "footer_instagram_url", "footer_youtube_url", "footer_whatsapp_url"}) {
            server.setStoreSetting(key, "");
        }
        DeveloperActivity screen = launch(DeveloperActivity.class);
        // The social row going GONE marks that the blank settings were applied; the root is then
        // expected to be GONE as well.
        waitFor(() -> screen.findViewById(R.id.ll_drawer_footer_social).getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.drawer_footer_root).getVisibility());
    }

    /**
     * Registers a viewer activity entry for ACTION_VIEW on this exact Uri with Robolectric's
     * package manager, so it resolves under checkActivities; the package name is the Uri's scheme
     * prefixed, one per scheme.
     */
    private static void handle(Uri uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer." + uri.getScheme();
        info.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
    }

    /**
     * Fires the item through the NavigationView's menu as if it had been selected, without opening
     * the drawer, then calls idle() so the resulting start or close has happened before the caller
     * asserts.
     */
    private static void choose(Activity screen, int itemId) {
        ((NavigationView) screen.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
