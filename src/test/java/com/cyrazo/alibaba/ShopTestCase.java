package com.cyrazo.alibaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyrazo.alibaba.data.local.SessionManager;
import com.cyrazo.alibaba.data.remote.ApiClient;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import shopapi.ShopApiServer;

/**
 * Runs the app's screens under Robolectric against the shop API stand-in: the server starts once,
 * the app is pointed at it before ApiConstants is read, and its data goes back to the seed before
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {
    /** The customer seeded in stubs/shop-api/resources/shop-data.json. */
    protected static final String PHONE = "07701234567";
    protected static final String PASSWORD = "secret123";

    protected static ShopApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and started only once per JVM, so every test class shares it. Port 0 lets the OS
        // choose a free port. The property has to be set before the app first reads its base URL.
        if (server == null) {
            server = ShopApiServer.start(0);
            System.setProperty("shop.api.base_url", server.baseUrl());
        }
    }

    @Before
    public void resetServer() {
        // Every test starts from the seeded data, whatever earlier tests changed.
        server.reset();
    }

    /** Saves a session of the seeded customer, as a login before this run would have. */
    protected static String signIn() {
        // Sets both the saved session and ApiClient's token, as a real login does. Screens that
        // check either one see a signed-in customer.
        String token = server.login(PHONE, PASSWORD);
        new SessionManager(RuntimeEnvironment.getApplication()).saveSession(token);
        ApiClient.setAuthToken(token);
        return token;
    }

    /** Starts the activity as Android would and lets its first replies arrive. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its onCreate requests
        // have already gone out.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Replies come on OkHttp's threads and are posted to the main looper, so the looper is run
     * until the condition holds or five seconds have passed.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails instead of hanging when a reply never comes or the condition never holds.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached in 5 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until it has had nothing to do for 300 ms, so that chained replies from
     * the local server have arrived, then past the screens' short delayed posts.
     */
    protected static void idle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 5000;
        // The 300 ms quiet window starts again each time the looper had work. The 5 s deadline
        // caps a looper that never goes quiet.
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Moves the looper clock 500 ms ahead, so posts delayed by less than that run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The id has to be in the activity's current layout, or this throws a
        // NullPointerException.
        view.performClick();
        idle();
    }
}
