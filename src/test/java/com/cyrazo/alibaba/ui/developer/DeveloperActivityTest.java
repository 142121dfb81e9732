/*
 * Checks the developer page: its toolbar title, that each checked string appears in exactly one
 * view, and that the two link buttons start view intents. When no app can open a link, the page
 * starts nothing and shows an error toast instead.
 */
package com.cyrazo.alibaba.ui.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The developer page: its title and texts, and its two buttons, which open their links or say
 * that nothing can open them.
 */
public class DeveloperActivityTest extends ShopTestCase {

    @Test
    public void showsTextsAndOpensLinks() {
        signIn();
        DeveloperActivity screen = launch(DeveloperActivity.class);
        assertEquals(screen.getString(R.string.developer_page_title),
                ((MaterialToolbar) screen.findViewById(R.id.top_toolbar)).getTitle().toString());
        for (int text : new int[]{R.string.developer_name, R.string.developer_about_text, R.string.developer_service_4}) {
            ArrayList<View> found = new ArrayList<>();
            screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
            // Expecting exactly one match catches a text that is missing and one that is shown
            // twice.
            assertEquals(1, found.size());
        }
        click(screen, R.id.btn_open_whatsapp);
        assertEquals(Uri.parse("https://wa.me/"), nextStarted().getData());
        click(screen, R.id.btn_open_facebook);
        assertEquals(Uri.parse("https://www.facebook.com/"), nextStarted().getData());

        // From here an intent that no activity resolves fails to start, and no viewer is
        // registered for the link, so the click must start nothing and show the error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(screen, R.id.btn_open_facebook);
        assertNull(nextStarted());
        assertEquals(screen.getString(R.string.developer_open_link_error), toast());
    }
}
