package com.cyrazo.alibaba.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrazo.alibaba.R;
import com.cyrazo.alibaba.ShopTestCase;
import com.cyrazo.alibaba.ui.home.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Images from the stand-in: .svg URLs through ShopGlideModule's SVG decoder and transcoder into a
 * PictureDrawable on a software layer, every other URL through Glide's own path.
 */
public class AppImageLoaderTest extends ShopTestCase {

    @Test
    public void homeCategoryIconsDrawSvgAsPictureAndPngAsBitmap() {
        signIn();
        MainActivity home = launch(MainActivity.class);
        // Relies on the seed order: the first category on the first page has an SVG icon and the
        // fourth has a PNG one.
        ViewGroup page = (ViewGroup) ((ViewGroup) home.findViewById(R.id.ll_categories_pages)).getChildAt(0);

        ImageView svg = page.getChildAt(0).findViewById(R.id.iv_category_icon);
        assertTrue(svg.getDrawable() instanceof PictureDrawable);
        assertEquals(48, svg.getDrawable().getIntrinsicWidth());
        assertEquals(View.LAYER_TYPE_SOFTWARE, svg.getLayerType());

        ImageView png = page.getChildAt(3).findViewById(R.id.iv_category_icon);
        assertTrue(png.getDrawable() instanceof BitmapDrawable);
        assertTrue(png.getDrawable().getIntrinsicWidth() < 96);
        assertEquals(View.LAYER_TYPE_NONE, png.getLayerType());
    }

    /**
     * A query or fragment after ".svg" still counts as SVG; a failed SVG and a later raster load
     * on the same view drop the software layer; a missing URL shows the error image.
     */
    @Test
    public void svgDetectionAndLayerOnAReusedView() {
        // Builds the image base from the API base URL by replacing "api/" with
        // "images/categories/".
        String images = server.baseUrl().replace("api/", "images/categories/");
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Gives the view a 40×40 size so Glide can size its loads. This is why the PNG later
        // reports a width of 40.
        view.layout(0, 0, 40, 40);

        load(view, images + "home.svg?v=2");
        assertTrue(view.getDrawable() instanceof PictureDrawable);
        load(view, images + "missing.svg");
        // A failed SVG shows the error drawable and clears the software layer the SVG before it
        // had set.
        assertEquals(320, view.getDrawable().getIntrinsicWidth());
        assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());

        load(view, images + "clothes.svg#icon");
        assertTrue(view.getDrawable() instanceof PictureDrawable);
        assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
        load(view, images + "icon-food.png");
        assertEquals(40, view.getDrawable().getIntrinsicWidth());
        assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());

        load(view, null);
        assertEquals(320, view.getDrawable().getIntrinsicWidth());
    }

    private static void load(ImageView view, String url) {
        // The two drawables differ, so the asserted widths show which one is on screen.
        AppImageLoader.load(view, url, R.drawable.icons, R.drawable.logos);
        idle();
    }
}
