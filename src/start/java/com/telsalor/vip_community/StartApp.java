/*
 * Boots BackendStandIn, turns on the devModeEnabled preference so the app talks to that backend,
 * and drives the launcher activity under Robolectric until it starts another screen. It then
 * builds that screen from the captured intent, lets the main looper settle, prints each visible
 * non-empty text, and renders the decor view into a 1080 by 1920 bitmap saved as PNG. printTexts
 * walks the view tree depth first.
 */
package com.telsalor.vip_community;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsalor.vip_community.Activities.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.backend.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the backend stand-in, launches FirstActivity, the launcher, under
 * Robolectric with dev mode on, lets the splash route, then prints the screen it reached with its
 * texts and writes that screen to target/screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn.start();
        // commit() writes synchronously, so the flag is stored before FirstActivity is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("devModeEnabled", true).commit();
        Activity splash = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Intent next = null;
        // Polls at most 100 times. Each turn sleeps 50 ms of real time for background threads and
        // moves the looper clock 100 ms, so the splash gets about 10 simulated seconds to start
        // something. If nothing starts, next stays null and the following build fails.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        // The component's class name is loaded by reflection and narrowed to Activity, so
        // whichever screen the splash chose is built with that same intent and its extras.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Twenty idle passes with 50 ms sleeps give the new screen's requests about a second to
        // answer and post their results before the view tree is read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The decor view is never attached to a shown window, so it is measured and laid out at a
        // fixed 1080 by 1920 by hand before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument is ignored for lossless PNG; the relative path resolves against
            // the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts in hidden
        // containers are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
