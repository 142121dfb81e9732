/*
 * Reaches ProductDetailsActivity the ways a user does, from a card in ProductsActivity or from a
 * product link resolved through the package manager, and checks the fields it shows. It also
 * checks the gallery and the fallbacks for a missing description and images. The id comes from the
 * extra when present, otherwise from the link's last path segment, and an invalid or unknown id
 * makes the screen finish with a toast. Each launch feeds the intent a previous step produced or a
 * hand-built one, and nextStarted hands over the intent a tap started.
 */
package com.cyrazo.alibaba.ui.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.data.local.SessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The details screen as a user reaches it, from a product card or from a product link: what it
 * shows of the product, and how it closes on an id it cannot load.
 */
public class ProductDetailsScreenTest extends ShopTestCase {

    @Test
    public void cardOpensTheProductWithItsGallery() {
        signIn();
        // Home saves the store's currency on the way in, before any card is tapped.
        new SessionManager(RuntimeEnvironment.getApplication()).saveCurrencySymbol("د.ع");
        // The grid's last card must open the phone product whose fields are checked below.
        ProductsActivity products = launch(ProductsActivity.class);
        ViewGroup grid = products.findViewById(R.id.gl_all_products);
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        // The intent the card started is launched as is, so its extras are what the details screen
        // reads.
        ProductDetailsActivity details = launch(ProductDetailsActivity.class, nextStarted());

        assertEquals("هاتف ذكي X1", text(details, R.id.tv_product_details_name));
        // The price is shown grouped, followed by the currency saved in the session above.
        assertEquals("250,000 د.ع", text(details, R.id.tv_product_details_price));
        assertEquals("قطعة", text(details, R.id.tv_product_details_unit_badge));
        assertEquals("شاشة 6.5 إنش وبطارية تدوم طويلاً", text(details, R.id.tv_product_details_short_desc));
        assertEquals("هاتف ذكي بذاكرة واسعة وكاميرا مزدوجة، مع ضمان لمدة سنة.",
                text(details, R.id.tv_product_details_long_desc));
        ViewGroup gallery = details.findViewById(R.id.ll_product_gallery);
        // Product 1 has two gallery images; tapping the second opens it with ACTION_VIEW at its
        // absolute URL under the server base.
        assertEquals(2, gallery.getChildCount());
        gallery.getChildAt(1).performClick();
        Intent image = nextStarted();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals(server.baseUrl().replace("api/", "images/products/product-blue.png"), image.getDataString());
    }

    @Test
    public void productLinkOpensTheScreen() {
        signIn();
        // The manifest's intent filter has to route this product link to the details screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/products/5"));
        String target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name;
        assertEquals(ProductDetailsActivity.class.getName(), target);

        assertEquals("قميص قطني", text(launch(ProductDetailsActivity.class, link), R.id.tv_product_details_name));
    }

    /** The id is the link's last path segment; an id in the extra comes before the link's. */
    @Test
    public void idComesFromTheExtraOrTheLastPathSegment() {
        signIn();
        // A trailing slash and a query do not change the id: the last path segment is still 5.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/products/5/?ref=share"));
        assertEquals("قميص قطني", text(launch(ProductDetailsActivity.class, link), R.id.tv_product_details_name));

        // The extra, id 2, wins over the link's 5.
        link.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, 2L);
        assertEquals("سماعات لاسلكية", text(launch(ProductDetailsActivity.class, link), R.id.tv_product_details_name));
    }

    @Test
    public void invalidOrUnknownIdClosesTheScreen() {
        signIn();
        // A non-numeric segment is refused before loading: the screen finishes with an invalid-id
        // toast.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/products/abc"));
        assertTrue(launch(ProductDetailsActivity.class, link).isFinishing());
        assertEquals("رقم المنتج غير صحيح", toast());

        // Id 999 is well-formed but unknown, so the screen closes with the not-found toast.
        link.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, 999L);
        assertTrue(launch(ProductDetailsActivity.class, link).isFinishing());
        assertEquals("المنتج غير موجود", toast());
    }

    /** A "-" description counts as none; a product without images has no gallery. */
    @Test
    public void missingDescriptionAndGalleryAreShownAsSuch() {
        signIn();
        // Product 4 has a "-" description and no images, so it shows the no-description text and
        // hides both the gallery title and its scroller.
        Intent intent = new Intent().putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, 4L);
        ProductDetailsActivity details = launch(ProductDetailsActivity.class, intent);

        assertEquals("لا يوجد وصف لهذا المنتج", text(details, R.id.tv_product_details_long_desc));
        assertEquals(View.GONE, details.findViewById(R.id.tv_product_details_gallery_title).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.hsv_product_gallery).getVisibility());
    }

    /**
     * Reads a TextView by id from the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
