/*
 * Exercises the profile screen against the test server. It covers loading the signed-in customer
 * into the form, saving with trimming and validation, picking and uploading a picture, and the
 * password-change rules. Each test assigns the shared activity field on launch, and the field and
 * type helpers read and write EditTexts on it. Server state is checked through customer and login
 * lookups, so a refused action must leave that state unchanged.
 */
package com.cyrazo.alibaba.ui.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The profile screen against the stand-in: loading and saving the form, the picture and the password.
 */
public class ProfileActivityTest extends ShopTestCase {

    /**
     * Assigned by each test on launch; field and type resolve views against whichever activity was
     * launched last.
     */
    private ProfileActivity activity;

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        field(id).setText(text);
    }

    @Test
    public void loadsAndSavesTheForm() {
        signIn();
        activity = launch(ProfileActivity.class);
        // The seeded values for the PHONE customer fill all three fields on launch.
        assertEquals("أحمد علي", field(R.id.et_name).getText().toString());
        assertEquals(PHONE, field(R.id.et_phone).getText().toString());
        assertEquals("بغداد - الكرادة", field(R.id.et_address).getText().toString());

        // The name is saved trimmed, the phone is changed, and an empty address must end up stored
        // as JSON null, not an empty string.
        type(R.id.et_name, "  سارة علي ");
        type(R.id.et_phone, "+9647709998888");
        type(R.id.et_address, "");
        click(activity, R.id.btn_save_profile);
        assertEquals("تم حفظ بياناتك بنجاح", toast());
        // The customer is looked up by the new phone, which shows the phone itself was updated.
        JsonObject saved = server.customer("+9647709998888");
        assertEquals("سارة علي", saved.get("name").getAsString());
        assertTrue(saved.get("address").isJsonNull());
        // The form afterwards shows the trimmed name rather than the typed spaces.
        assertEquals("سارة علي", field(R.id.et_name).getText().toString());
    }

    /** Name and phone are required before the phone rule is checked; nothing reaches the stand-in. */
    @Test
    public void saveRefusesMissingNameOrPhoneAndABadPhone() {
        signIn();
        activity = launch(ProfileActivity.class);
        // A space-only name counts as missing, giving both a toast and an error on the name field.
        type(R.id.et_name, " ");
        click(activity, R.id.btn_save_profile);
        assertEquals("الاسم ورقم الهاتف مطلوبان", toast());
        assertEquals("الاسم ورقم الهاتف مطلوبان", field(R.id.et_name).getError().toString());

        type(R.id.et_name, "سارة");
        type(R.id.et_phone, "");
        click(activity, R.id.btn_save_profile);
        assertEquals("الاسم ورقم الهاتف مطلوبان", field(R.id.et_phone).getError().toString());

        // "0770 123" holds only 7 digits, below the 8 to 15 range in the message; with name and
        // phone present, the phone rule is what refuses it.
        type(R.id.et_phone, "0770 123");
        click(activity, R.id.btn_save_profile);
        assertEquals("رقم الهاتف غير صحيح، أدخل من 8 إلى 15 رقماً", toast());
        // The server still holds the seeded name, so none of the refused saves reached it.
        assertEquals("أحمد علي", server.customer(PHONE).get("name").getAsString());
    }

    @Test
    public void uploadsThePickedPicture() throws IOException {
        signIn();
        activity = launch(ProfileActivity.class);
        // Saving before any picture is picked is refused on the device.
        click(activity, R.id.btn_save_image);
        assertEquals("اختر صورة أولاً", toast());

        byte[] png;
        // A PNG from the test classpath serves as the picked file so its bytes can be compared
        // after the round trip.
        try (InputStream in = getClass().getResourceAsStream("/images/products/product-red.png")) {
            png = in.readAllBytes();
        }
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apicked.png");
        // Registering the URI on Robolectric's content resolver lets the activity open the picked
        // picture from that URI.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        click(activity, R.id.btn_pick_image);
        // The pick must be started for result with ACTION_GET_CONTENT, and the result is then
        // delivered back carrying the registered URI.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        click(activity, R.id.btn_save_image);

        assertEquals("تم تحديث الصورة الشخصية", toast());
        // The stored image URL points at the test server, which serves uploads from memory; equal
        // bytes show the picture was uploaded unchanged.
        String url = server.customer(PHONE).get("image_url").getAsString();
        try (InputStream stored = new URL(url).openStream()) {
            assertArrayEquals(png, stored.readAllBytes());
        }

        // Opened again, the form shows the stored picture (a circle crop) in place of the icon.
        activity = launch(ProfileActivity.class);
        ImageView preview = activity.findViewById(R.id.iv_profile_preview);
        // The reopened form loads the picture asynchronously, so the test waits until the preview
        // bitmap's description no longer mentions the icon.
        waitFor(() -> !shadowOf(((BitmapDrawable) preview.getDrawable()).getBitmap()).getDescription().contains("icon"));
    }

    /** Empty fields, then a short password, then a mismatch; the server judges the current one. */
    @Test
    public void changesPassword() {
        signIn();
        activity = launch(ProfileActivity.class);
        // Each row holds current, new, confirmation and expected toast. The rows run from the
        // on-device checks to the server's current-password check, in the order the screen applies
        // them.
        String[][] refused = {
                {"", "123", "999", "يرجى تعبئة حقول كلمة المرور كلها"},
                {"x", "123", "999", "كلمة المرور يجب ألا تقل عن 6 أحرف"},
                {"x", "1234567", "7654321", "كلمتا المرور غير متطابقتين"},
                {"wrong1", "newpass1", "newpass1", "كلمة المرور الحالية غير صحيحة"},
        };
        // All three inputs are retyped each round, so one row's values never carry into the next.
        for (String[] c : refused) {
            type(R.id.et_current_password, c[0]);
            type(R.id.et_new_password, c[1]);
            type(R.id.et_new_password_confirmation, c[2]);
            click(activity, R.id.btn_change_password);
            assertEquals(c[3], toast());
        }
        // None of the four refusals changed the password on the server.
        assertNull(server.login(PHONE, "newpass1"));

        // Only the current password is corrected; new and confirmation still hold newpass1 from
        // the last row.
        type(R.id.et_current_password, PASSWORD);
        click(activity, R.id.btn_change_password);
        assertEquals("تم تغيير كلمة المرور بنجاح", toast());
        assertNotNull(server.login(PHONE, "newpass1"));
        // After a successful change the password fields are emptied.
        assertEquals("", field(R.id.et_current_password).getText().toString());
        assertEquals("", field(R.id.et_new_password_confirmation).getText().toString());
    }
}
