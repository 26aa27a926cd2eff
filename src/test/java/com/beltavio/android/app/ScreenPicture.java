package com.beltavio.android.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Draws what a view shows (Robolectric's NATIVE graphics mode) and saves it as target/screens/NAME.png to be looked at. */
public final class ScreenPicture {

    private ScreenPicture() {
    }

    public static Bitmap save(Activity activity, String name) {
        return save(activity.getWindow().getDecorView(), name);
    }

    public static Bitmap save(View view, String name) {
        Bitmap picture = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // a scrolled view (e.g. a map) draws its content shifted by its scroll, as its parent shows it
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        File dir = new File("screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name.replaceAll("[^A-Za-z0-9_-]+", "_") + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return picture;
    }

    /** How many pixels differ from the picture's top-left pixel (the background). */
    public static int drawnPixels(Bitmap picture) {
        int background = picture.getPixel(0, 0);
        int drawn = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                drawn += picture.getPixel(x, y) != background ? 1 : 0;
            }
        }
        return drawn;
    }
}
