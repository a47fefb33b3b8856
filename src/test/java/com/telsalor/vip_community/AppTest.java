package com.telsalor.vip_community;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.telsalor.vip_community.Activities.LoginActivity;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.Utils.database.databaseHelper;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import com.bumptech.glide.Glide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.backend.BackendStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in runs in this process, starts each test with its
 * data file's state, and the app talks to it in dev mode. Every test shares one Robolectric
 * configuration (the stand-in holds one port), so no test changes sdk, looper or graphics mode.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final BackendStandIn backend = BackendStandIn.start();
    protected Application app;
    protected vipDatabase db;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void devMode() {
        backend.reset();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("devModeEnabled", true).commit();
        // The app keeps one database helper per process; a test starts from a fresh install.
        databaseHelper helper = databaseHelper.getHelper(app);
        File file = new File(helper.getWritableDatabase().getPath());
        helper.close();
        SQLiteDatabase.deleteDatabase(file);
        db = new vipDatabase(app);
        // Glide's loads left running by an earlier test would never finish: start it anew.
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
    }

    /**
     * Runs the main looper, and so the answers of the app's background requests and its timers,
     * until done; the clock moves 100 ms a turn.
     */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /**
     * Lets the requests this test started answer while its screens live, so none lands in the next
     * test, then closes the screens: the app keeps the open chat and main screen in static fields.
     */
    @After
    public void closeScreens() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> screen : launched) {
            screen.get().finish();
            screen.pause().stop().destroy();
        }
    }

    /** The next activity the app started, waiting for it. */
    protected Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Registers a user at the stand-in and logs in with LoginActivity, as the user does; returns
     * MainActivity, started with the intent the login screen sent.
     */
    protected MainActivity signIn(String name, String tel) throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        JSONObject user = new JSONObject().put("username", "VIP" + tel).put("password", tel)
                .put("name", name).put("tel", tel).put("uuid", "set-up");
        tools.executeHttpRequestNearbyAPI(app, tools.WS_REGISTER, null, "POST", user, false, null, true);
        ((EditText) login.findViewById(R.id.username)).setText("vip" + tel);
        ((EditText) login.findViewById(R.id.password)).setText(tel);
        login.findViewById(R.id.login).performClick();
        Intent main = nextStarted();
        return launch(MainActivity.class, main);
    }
}
