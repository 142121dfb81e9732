/*
 * Drives RegisterActivity against the local shop server with real requests. fill sets all four
 * fields and taps register, and click idles the looper so the validation toast or request has run
 * before the next check.
 */
package com.cyrazo.alibaba.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.ui.home.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.ByteArrayInputStream;

/**
 * Creating an account from login's link: each rule the form's strings name, a phone the server
 * already has, and a new customer with a picture signed in at once.
 */
public class RegisterActivityTest extends ShopTestCase {
    /**
     * Because the server returns to its seed before each test, this number is registered fresh
     * every time, while PHONE stays the taken number.
     */
    private static final String NEW_PHONE = "07509876543";

    @Test
    public void registerWithPictureSignsInAndOpensHome() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.tv_create_account);
        RegisterActivity register = launch(RegisterActivity.class, nextStarted());

        // The shadow content resolver serves these three bytes for the URI, so the chosen picture
        // can be read without a real file.
        Uri picture = Uri.parse("content://com.example.files/picked.png");
        shadowOf(register.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        click(register, R.id.btn_pick_image);
        // Answers the picker request that the pick button started with RESULT_OK and the URI, as a
        // real picker app would.
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(picture));
        fill(register, "سارة", NEW_PHONE, "secret1", "secret1");
        // Registration finishes only after the server replies, so the test waits for the screen to
        // close.
        waitFor(register::isFinishing);

        Intent home = nextStarted();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TASK means pressing back from home cannot return to register or login.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(new SessionManager(register).hasToken());
        JsonObject customer = server.customer(NEW_PHONE);
        assertEquals("سارة", customer.get("name").getAsString());
        // A non-null image_url shows that the picture was sent along with the account data.
        assertFalse(customer.get("image_url").isJsonNull());
        String pushToken = FirebaseMessaging.getInstance().getToken().getResult();
        // The push token is sent in a later request of its own, so the test polls the server until
        // it appears.
        waitFor(() -> server.deviceTokensOf(NEW_PHONE).contains(pushToken));
    }

    @Test
    public void formRulesAndTakenPhone() {
        RegisterActivity register = launch(RegisterActivity.class);
        // Each fill breaks exactly one rule, and the rules are checked in this order. Empty
        // passwords here trigger the required-fields message first.
        fill(register, "سارة", NEW_PHONE, "", "");
        assertEquals(register.getString(R.string.register_validation_required), toast());
        fill(register, "سارة", "07-50", "secret1", "secret1");
        assertEquals(register.getString(R.string.login_validation_phone), toast());
        // Five characters are rejected as too short, while the seven characters of "secret1" are
        // accepted.
        fill(register, "سارة", NEW_PHONE, "12345", "12345");
        assertEquals(register.getString(R.string.register_validation_password_short), toast());
        fill(register, "سارة", NEW_PHONE, "secret1", "secret2");
        assertEquals(register.getString(R.string.register_validation_password_mismatch), toast());
        // The taken phone passes every local rule, so the refusal comes from the server and its
        // message is awaited as it was sent.
        fill(register, "سارة", PHONE, "secret1", "secret1");
        waitFor(() -> "رقم الهاتف مستخدم مسبقاً".equals(toast()));
        assertFalse(register.isFinishing());
        assertFalse(new SessionManager(register).hasToken());
    }

    private static void fill(RegisterActivity register, String name, String phone, String password, String confirmation) {
        ((EditText) register.findViewById(R.id.et_name)).setText(name);
        ((EditText) register.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) register.findViewById(R.id.et_password)).setText(password);
        ((EditText) register.findViewById(R.id.et_password_confirmation)).setText(confirmation);
        click(register, R.id.btn_register);
    }
}
