/*
 * Checks app resources against the code that names them. The first test reads the holder classes'
 * Java sources and pulls out each name = number field. It checks that the packed resource with
 * that number has the same entry name and the same R field, and that strings, drawables and
 * layouts load. The second test inflates every layout listed in layout_views.txt inside a real
 * screen and checks each listed view id for existence and class. The rField helper resolves
 * R.type.name by reflection for both tests.
 */
package com.beltavio.android.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.beltavio.android.backend.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.tracks.TracksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The resources meet the code: each number that the holder classes name (res/values/public.xml)
 * is that resource in the packed apk, each string resolves, and each layout that the code names
 * inflates into the views the code looks up in it (listed in layout_views.txt), of the classes
 * it casts them to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /** The holder classes that name resources by number, read from their sources. */
    private static final String[] HOLDERS = {
        "com/beltavio/android/lbs/Layouts", "com/beltavio/android/lbs/DrawableRes",
        "com/beltavio/android/lbs/ResourceIds", "com/beltavio/android/lbs/ViewIds", "com/beltavio/android/lbs/ColorRes",
        "com/beltavio/android/lbs/DimenRes", "com/beltavio/android/lbs/IdRes", "com/beltavio/android/lbs/IntegerRes",
        "com/beltavio/android/lbs/MipmapRes", "com/beltavio/android/lbs/RawRes", "com/beltavio/android/lbs/StringRes",
        "com/beltavio/android/lbs/XmlRes", "com/beltavio/android/backend/StringResources",
        "com/beltavio/android/backend/IdResources", "com/beltavio/android/backend/LayoutResources",
        "com/beltavio/android/backend/RawResources", "com/beltavio/android/backend/StyleResources",
        "com/beltavio/android/backend/DrawableResources2", "com/beltavio/android/backend/IntegerResources",
        "com/beltavio/android/resources/Id", "com/beltavio/android/resources/Layout",
        "com/beltavio/android/resources/DrawableResources", "com/beltavio/android/resources/ColorResources",
        "com/beltavio/android/resources/DimenResources", "com/beltavio/android/resources/AttrResources",
        "com/beltavio/android/resources/StyleResources", "com/beltavio/android/resources/AnimationResources",
        "com/beltavio/android/resources/IamAnimationResources", "com/beltavio/android/resources/Integer",
        "com/beltavio/android/resources/Raw", "com/beltavio/android/resources/ArrayResources",
        "com/beltavio/android/resources/BoolResources", "com/beltavio/android/resources/Plurals",
        "com/beltavio/android/resources/XmlResources", "com/beltavio/android/resources/Style",
    };

    @Test
    public void everyNumberTheHoldersNameIsThatResource() throws Exception {
        // Matches "name = number" ended by ';' or ','. The lookbehind skips qualified names such
        // as R.id.x. Numbers are hex 0x7f plus six digits or decimal 21 plus eight digits, which
        // covers the decimal form of the same range.
        Pattern field = Pattern.compile("(?<![\\w.])(\\w+)\\s*=\\s*(0x7[fF][0-9a-fA-F]{6}|21[0-9]{8})\\s*[;,]");
        int count = 0;
        for (String holder : HOLDERS) {
            // Sources are found under the basedir property, or under ".." if it is not set.
            File src = new File(System.getProperty("basedir", ".."), "src/main/java/" + holder + ".java");
            String code = new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8)
                    .replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "");
            Matcher m = field.matcher(code);
            while (m.find()) {
                String name = m.group(1);
                // Long.decode reads both the 0x and the decimal forms.
                int id = (int) Long.decode(m.group(2)).longValue();
                String type = res.getResourceTypeName(id);
                assertEquals(holder + "." + name, name, res.getResourceEntryName(id));
                // The R field must hold the same number, so a holder and R cannot point at
                // different resources under one name.
                assertEquals(holder + "." + name, id, rField(type, name));
                if (type.equals("string")) {
                    assertNotNull(name, res.getString(id));
                } else if (type.equals("drawable") || type.equals("mipmap")) {
                    assertNotNull(name, context.getDrawable(id));
                } else if (type.equals("layout")) {
                    // Opening the layout parser proves the layout resource exists; it is closed at
                    // once.
                    res.getLayout(id).close();
                }
                count++;
            }
        }
        // A count this high catches a pattern or path that matches nothing and would pass
        // silently.
        assertTrue(count > 2000);
        // The licence key stays empty, so the licence check stays in force.
        assertEquals("", res.getString(R.string.app_base64_key));
        assertEquals("The app needs the permission camera to continue.",
                res.getString(R.string.permission_dialog_message_default, "camera"));
    }

    @Test
    public void layoutsInflateIntoTheLookedUpViewsOfTheCastClasses() throws Exception {
        // The app's own views take their screen as context: the map screen (an LbsActivity,
        // created as the app starts it, so helper and configuration are set up) for every layout,
        // the tracks screen for the tracks view.
        Activity map = Robolectric.buildActivity(GenericLbsApp.class).create().get();
        Activity tracks = Robolectric.buildActivity(TracksActivity.class).create().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("layout_views.txt"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Each line holds a layout name and then id=class pairs, each separated by a single
            // space, so blank lines or pairs without '=' make the test fail.
            String[] parts = line.trim().split(" ");
            Activity screen = line.contains("=com.beltavio.android.tracks.") ? tracks : map;
            // The FrameLayout parent supplies layout params, but the view is not attached to it.
            View root = LayoutInflater.from(screen).inflate(rField("layout", parts[0]), new FrameLayout(screen), false);
            for (int i = 1; i < parts.length; i++) {
                String id = parts[i].substring(0, parts[i].indexOf('='));
                String cast = parts[i].substring(parts[i].indexOf('=') + 1);
                View v = root.findViewById(rField("id", id));
                assertNotNull(parts[0] + ": no view " + id, v);
                assertTrue(parts[0] + ": " + id + " is a " + v.getClass().getName() + ", not a " + cast,
                        Class.forName(cast).isInstance(v));
            }
        }
    }

    /**
     * Reads R.type.name from the nested R$type class. A missing field fails the test with its
     * name, and the return after fail is never reached.
     */
    private static int rField(String type, String name) throws Exception {
        try {
            return Class.forName(R.class.getName() + "$" + type).getField(name).getInt(null);
        } catch (NoSuchFieldException e) {
            fail("R." + type + "." + name + " is missing");
            return 0;
        }
    }
}
