/*
 * Opens ProductDetailsActivity by id and checks the intents behind the call, WhatsApp and share
 * buttons. The expected message texts are built from the app's own format strings with the
 * product's fields, so only the arguments are pinned. Store settings on the server are changed
 * before the screen opens, which exercises the fallbacks from the main phone to the footer phones
 * and from the WhatsApp number to the footer link, plus the toasts shown when no contact exists.
 */
package com.cyrazo.alibaba.ui.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;

import org.junit.Test;

/**
 * Call, WhatsApp and share on the details screen, with the store's contacts and currency as its
 * settings give them. The seed's store has phone 07701112233, footer phones 07701112233 and
 * 07809998877, and WhatsApp 9647701112233.
 */
public class ProductDetailsContactTest extends ShopTestCase {

    @Test
    public void callWhatsappAndShareCarryTheProductMessage() {
        signIn();
        ProductDetailsActivity details = open(1);
        // The argument order must match the format strings: name, grouped price, unit, category,
        // short and long descriptions, currency, then the product's web link, built from the
        // server base by replacing "api/" with "products/1".
        Object[] fields = {"هاتف ذكي X1", "250,000", "قطعة", "هواتف", "شاشة 6.5 إنش وبطارية تدوم طويلاً",
                "هاتف ذكي بذاكرة واسعة وكاميرا مزدوجة، مع ضمان لمدة سنة.", "د.ع",
                server.baseUrl().replace("api/", "products/1")};

        click(details, R.id.btn_product_details_call);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Call opens the dialer with the store's main phone, not a direct call.
        assertEquals("tel:07701112233", dial.getDataString());

        click(details, R.id.btn_product_details_whatsapp);
        Uri whatsapp = nextStarted().getData();
        // With the query stripped, the link is the wa.me base plus the digits; the message travels
        // in the text query parameter.
        assertEquals("https://wa.me/9647701112233", whatsapp.buildUpon().clearQuery().build().toString());
        assertEquals(details.getString(R.string.product_whatsapp_message_format, fields),
                whatsapp.getQueryParameter("text"));

        click(details, R.id.btn_product_details_share);
        // Share wraps an ACTION_SEND in a chooser, so the text is read from the inner intent in
        // EXTRA_INTENT.
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(details.getString(R.string.product_share_message_format, fields),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeWithoutPhoneOrWhatsappSaysSo() {
        // Every phone and WhatsApp source is blanked, so both buttons can only show their
        // not-available toasts.
        for (String key : new String[] {"phone", "footer_phone_1", "footer_phone_2", "whatsapp", "footer_whatsapp_url"}) {
            server.setStoreSetting(key, "");
        }
        signIn();
        ProductDetailsActivity details = open(3);

        click(details, R.id.btn_product_details_call);
        assertEquals("رقم هاتف المتجر غير متوفر", toast());
        click(details, R.id.btn_product_details_whatsapp);
        assertEquals("رقم واتساب المتجر غير متوفر", toast());
        // A null here proves neither click started an activity.
        assertNull(nextStarted());
    }

    /**
     * A blank phone falls back to the footer phones; a blank WhatsApp to the footer link, which
     * gets the text after its own query; a WhatsApp number keeps only its digits.
     */
    @Test
    public void contactsFallBackAndWhatsappNumbersKeepDigits() {
        // With the main phone and the first footer phone blank, the call falls back to the second
        // footer phone; with the WhatsApp number blank, the footer link is used.
        server.setStoreSetting("phone", "");
        server.setStoreSetting("footer_phone_1", "");
        server.setStoreSetting("whatsapp", "");
        server.setStoreSetting("footer_whatsapp_url", "https://wa.me/9647701112233?lang=ar");
        signIn();
        ProductDetailsActivity details = open(3);
        click(details, R.id.btn_product_details_call);
        assertEquals("tel:07809998877", nextStarted().getDataString());
        click(details, R.id.btn_product_details_whatsapp);
        // The footer link already has a query, so the message is appended with "&" after it.
        assertTrue(nextStarted().getDataString().startsWith("https://wa.me/9647701112233?lang=ar&text="));

        // A fresh screen is opened so the changed setting is read; the plus sign, spaces and
        // dashes are dropped, leaving only digits in the path.
        server.setStoreSetting("whatsapp", "+964 770-111-2233");
        click(open(3), R.id.btn_product_details_whatsapp);
        assertEquals("/9647701112233", nextStarted().getData().getPath());
    }

    /**
     * Uses only the id extra, with no link data.
     */
    private static ProductDetailsActivity open(long id) {
        Intent intent = new Intent().putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, id);
        return launch(ProductDetailsActivity.class, intent);
    }
}
