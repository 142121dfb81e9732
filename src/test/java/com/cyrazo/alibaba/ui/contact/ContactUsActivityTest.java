/*
 * Checks the contact screen: the store details line built from the store settings, a valid message
 * reaching the test server and clearing the form, and the form refusing a missing field or a
 * malformed email without sending anything.
 */
package com.cyrazo.alibaba.ui.contact;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * Contact us: the store's details from its settings, and the message form's rules and sending.
 */
public class ContactUsActivityTest extends ShopTestCase {

    @Test
    public void showsStoreDetailsAndSendsMessage() {
        signIn();
        ContactUsActivity screen = launch(ContactUsActivity.class);
        TextView info = screen.findViewById(R.id.tv_contact_info);
        // Settings arrive after launch, so waitFor polls until the info text equals
        // contact_info_format filled with both phones joined by " - ", another number, the email
        // and the address.
        waitFor(() -> info.getText().toString().equals(screen.getString(R.string.contact_info_format,
                "07701112233 - 07809998877", "9647701112233", "info@shop.example", "بغداد - شارع الصناعة - مجمع التجارة")));

        fill(screen, "سارة", "sara@mail.example", "سؤال عن التوصيل", "متى يصل طلبي؟");
        waitFor(() -> screen.getString(R.string.contact_send_success).equals(toast()));
        JsonObject stored = server.contactMessages().get(0).getAsJsonObject();
        assertEquals("sara@mail.example", stored.get("email").getAsString());
        assertEquals("متى يصل طلبي؟", stored.get("message").getAsString());
        // After a successful send the message field is emptied.
        assertEquals("", ((EditText) screen.findViewById(R.id.et_contact_message)).getText().toString());
    }

    @Test
    public void formRefusesMissingFieldsAndBadEmail() {
        signIn();
        ContactUsActivity screen = launch(ContactUsActivity.class);
        fill(screen, "سارة", "sara@mail.example", "", "متى يصل طلبي؟");
        assertEquals(screen.getString(R.string.contact_validation_required), toast());
        // An email without '@' is refused with the email-specific message.
        fill(screen, "سارة", "sara.mail.example", "سؤال", "متى يصل طلبي؟");
        assertEquals(screen.getString(R.string.contact_validation_email), toast());
        // Neither refused attempt reached the server.
        assertEquals(0, server.contactMessages().size());
    }

    /**
     * Fills all four fields and then presses send; an empty string leaves that field blank, which
     * is how a missing field is tested.
     */
    private static void fill(ContactUsActivity screen, String name, String email, String subject, String message) {
        ((EditText) screen.findViewById(R.id.et_contact_name)).setText(name);
        ((EditText) screen.findViewById(R.id.et_contact_email)).setText(email);
        ((EditText) screen.findViewById(R.id.et_contact_subject)).setText(subject);
        ((EditText) screen.findViewById(R.id.et_contact_message)).setText(message);
        click(screen, R.id.btn_send_contact);
    }
}
