/*
 * Opens SitePageActivity by slug, once for a slug the server lacks and once for a page whose
 * content is only spaces, and checks that both end on the empty text with the content view hidden.
 */
package com.cyrazo.alibaba.ui.page;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A site page that the server does not have, or whose content is blank, shows the empty text.
 */
public class SitePageActivityTest extends ShopTestCase {

    @Test
    public void unknownOrEmptyPageShowsEmptyText() {
        signIn();
        // Content made only of spaces must count as blank, just like a missing page.
        server.setPageContent("terms-of-use", "  ");
        for (String slug : new String[]{"no-such-page", "terms-of-use"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SitePageActivity.class)
                    .putExtra(SitePageActivity.EXTRA_PAGE_SLUG, slug);
            SitePageActivity page = launch(SitePageActivity.class, intent);
            // The page loads asynchronously, so the test polls until the empty text becomes
            // visible before checking the content view.
            waitFor(() -> page.findViewById(R.id.tv_site_page_empty).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, page.findViewById(R.id.tv_site_page_content).getVisibility());
        }
    }
}
