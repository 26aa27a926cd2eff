/*
 * Renders a view, or an activity's whole window, into an ARGB bitmap and writes it out as a PNG so
 * it can be inspected. It also offers pixel checks on the result. The activity overload passes its
 * decor view to the view overload. That overload sizes the bitmap from the view, draws, saves and
 * returns the bitmap, so a test can then count the drawn pixels or check that each leg of a route
 * shows at its screen position.
 */
package com.beltavio.android.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.views.ViewTransformationController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.junit.Assert.assertTrue;

/** Draws what a view shows (Robolectric's NATIVE graphics mode) and saves it as target/screens/NAME.png to be looked at. */
public final class ScreenPicture {

    private ScreenPicture() {
    }

    public static Bitmap save(Activity activity, String name) {
        return save(activity.getWindow().getDecorView(), name);
    }

    public static Bitmap save(View view, String name) {
        // Both sides are clamped to at least 1 because createBitmap rejects zero sizes, so a view
        // that has not been laid out still gives a 1 x 1 picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // a scrolled view (e.g. a map) draws its content shifted by its scroll, as its parent shows it
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        // The relative path resolves against the working directory of the test run.
        File dir = new File("screens");
        dir.mkdirs();
        // Each run of characters other than letters, digits, underscore and hyphen becomes one
        // underscore, so "Map: route 2" is saved as "Map_route_2.png". Repeating a name overwrites
        // the earlier file.
        try (OutputStream out = new FileOutputStream(new File(dir, name.replaceAll("[^A-Za-z0-9_-]+", "_") + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Rethrown unchecked so that callers need not declare IOException.
            throw new IllegalStateException(e);
        }
        return picture;
    }

    /** How many pixels differ from the picture's top-left pixel (the background). */
    public static int drawnPixels(Bitmap picture) {
        // If the top-left pixel is itself drawn content, its colour is taken as the background,
        // and pixels of that colour go uncounted.
        int background = picture.getPixel(0, 0);
        int drawn = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                drawn += picture.getPixel(x, y) != background ? 1 : 0;
            }
        }
        return drawn;
    }

    /**
     * Asserts that the route's colour (route_track_color 0x96256F, told by its hue, as a shade may lie over the
     * map) is seen on at least 10 pixels of each leg between the local corners (x, y, x, y, ...) where the view
     * shows them: markers and arrows cover other parts of the line, and a leg may leave the picture.
     */
    public static void assertRouteDrawn(Bitmap picture, ViewTransformationController view, double... corners) {
        // The index i points at the second corner of each leg, so the eight values of a
        // four-corner track give i = 2, 4 and 6, reported as legs 1, 2 and 3.
        for (int i = 2; i < corners.length; i += 2) {
            int[] from = view.pointToScreen(new Vector2D(corners[i - 2], corners[i - 1]));
            int[] to = view.pointToScreen(new Vector2D(corners[i], corners[i + 1]));
            // The step count is the longer axis distance, so each step moves at most one pixel
            // along either axis. For example, going from (10, 10) to (40, 20) takes 30 steps.
            int steps = Math.max(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1]));
            int drawn = 0;
            for (int step = 0; step <= steps; step++) {
                // Multiplying before dividing hits both endpoints exactly. At step 15 of that
                // example, x = 10 + 30 * 15 / 30 = 25 and y = 10 + 10 * 15 / 30 = 15.
                int x = from[0] + (to[0] - from[0]) * step / steps;
                int y = from[1] + (to[1] - from[1]) * step / steps;
                // Samples outside the bitmap are skipped rather than read, because getPixel throws
                // for them.
                if (x >= 0 && y >= 0 && x < picture.getWidth() && y < picture.getHeight()) {
                    int c = picture.getPixel(x, y);
                    // The test goes by channel bounds rather than an exact colour: red high, green
                    // low, blue fairly high. No grey can pass, since a pixel with equal channels
                    // cannot have red above 0x60 while green stays below 0x40.
                    drawn += Color.red(c) > 0x60 && Color.green(c) < 0x40 && Color.blue(c) > 0x48 ? 1 : 0;
                }
            }
            assertTrue("route colour on " + drawn + " pixels of leg " + i / 2, drawn >= 10);
        }
    }
}
