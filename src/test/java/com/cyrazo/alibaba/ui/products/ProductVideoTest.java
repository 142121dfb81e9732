/*
 * Drives the product video flow through Robolectric. A signed-in customer opens product 1's
 * details and toggles the inline VideoView between playing and paused. The customer then opens the
 * fullscreen player, which must use the same URL and resume at the inline position. Product 2 must
 * hide the video block entirely, and a fullscreen player launched with no video must finish at
 * once with a toast. The tests lean on ShopTestCase helpers (signIn, launch, click, nextStarted,
 * toast) and on server, whose base URL also yields the video address.
 */
package com.cyrazo.alibaba.ui.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;

import org.junit.Test;

/**
 * The product video: the inline player on the details screen and the fullscreen player it opens.
 * Robolectric's VideoView plays nothing, so a test moves the position itself where playback would
 * have, and reports the media ready through the player's prepared listener.
 */
public class ProductVideoTest extends ShopTestCase {

    @Test
    public void inlinePlayerTogglesAndFullscreenGoesOnFromItsPosition() {
        signIn();
        ProductDetailsActivity details = open(1);
        String url = server.baseUrl().replace("api/", "videos/product-1.mp4");
        VideoView inline = details.findViewById(R.id.vv_product_video);
        assertEquals(View.VISIBLE, details.findViewById(R.id.layout_product_video).getVisibility());
        assertEquals(url, shadowOf(inline).getVideoURIString());

        // One button both plays and pauses, and its label follows the state, which playLabel reads
        // back after each click.
        click(details, R.id.btn_open_product_video);
        assertTrue(inline.isPlaying());
        assertEquals("إيقاف مؤقت", playLabel(details));
        // The position is set before pausing so the fullscreen player has a nonzero point to take
        // over, checked after it launches.
        inline.seekTo(4000);
        click(details, R.id.btn_open_product_video);
        assertFalse(inline.isPlaying());
        assertEquals("تشغيل الفيديو", playLabel(details));

        // Fullscreen opens from the paused state; the started intent is only recorded, so the test
        // checks its target and then launches it by hand.
        click(details, R.id.btn_product_video_fullscreen);
        Intent fullscreen = nextStarted();
        assertEquals(ProductVideoPlayerActivity.class.getName(), fullscreen.getComponent().getClassName());
        ProductVideoPlayerActivity player = launch(ProductVideoPlayerActivity.class, fullscreen);
        VideoView video = player.findViewById(R.id.vv_fullscreen_product_video);
        // The position and playing checks below come after this call, so they describe the player
        // once the media is reported ready.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(url, shadowOf(video).getVideoURIString());
        assertEquals(4000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        click(player, R.id.btn_close_fullscreen_video);
        assertTrue(player.isFinishing());
    }

    @Test
    public void productWithoutVideoHidesThePlayer() {
        signIn();
        // With no video for product 2, the whole video block is GONE, not just the player.
        assertEquals(View.GONE, open(2).findViewById(R.id.layout_product_video).getVisibility());
    }

    @Test
    public void fullscreenWithoutVideoClosesWithItsMessage() {
        // Launched without extras or sign-in, the player has nothing to play and must already be
        // finishing when launch returns, with the link-failure toast shown.
        assertTrue(launch(ProductVideoPlayerActivity.class).isFinishing());
        assertEquals("تعذر فتح الرابط", toast());
    }

    /**
     * Starts the details screen with the product id as a long extra under ProductDetailsActivity's
     * key.
     */
    private static ProductDetailsActivity open(long id) {
        Intent intent = new Intent().putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, id);
        return launch(ProductDetailsActivity.class, intent);
    }

    /**
     * The toggle button's text is the only visible sign of play versus pause state.
     */
    private static String playLabel(ProductDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.btn_open_product_video)).getText().toString();
    }
}
