/*
 * Covers the splash's routing, the version check and the rules screen. FirstActivity starts
 * RuleActivity until a rule row has been accepted, then LoginActivity, or MainActivity once a user
 * row exists; each launch of the splash is read through the next started intent. The routing
 * follows the local rows with or without a network, and the version task's answer can send the
 * user to VersionActivity and on to the store.
 */
package com.telsalor.vip_community.Activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends AppTest {

    @Test
    public void splashShowsVersionAndOpensRulesFirst() {
        FirstActivity splash = launch(FirstActivity.class, null);
        // The splash shows the app's version with a leading "v".
        assertEquals("v1.52", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        Intent next = nextStarted();
        assertEquals(RuleActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newerServerVersionOpensVersionScreenWhoseButtonOpensTheStore() throws Exception {
        FirstActivity splash = launch(FirstActivity.class, null);
        // A new VersionTask bound to the splash is handed a newer server version through
        // onPostExecute directly, without any network call.
        splash.new VersionTask(splash).onPostExecute(new JSONObject().put("status", true).put("res", "1.60"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VersionActivity.class.getName(), next.getComponent().getClassName());
        // The newer version travels to VersionActivity as the "version" extra.
        assertEquals("1.60", next.getStringExtra("version"));

        VersionActivity version = launch(VersionActivity.class, next);
        assertEquals("v1.60", ((TextView) version.findViewById(R.id.last_version)).getText().toString());
        version.findViewById(R.id.accept).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The accept button opens the url_update address with ACTION_VIEW.
        assertEquals(app.getString(R.string.url_update), store.getDataString());
    }

    @Test
    public void splashOpensLoginOrMainOnceRulesAreAcceptedOnlineAndOffline() throws Exception {
        db.insertRule(new JSONObject().put("accept", "1"));
        // An accepted rule with no user row routes to login.
        assertEquals(LoginActivity.class.getName(), screenAfterSplash());
        db.insertUser(new JSONObject().put("user_name", "VIP0812345678"));
        assertEquals(MainActivity.class.getName(), screenAfterSplash());

        // With no active network the routing still follows the stored rows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(MainActivity.class.getName(), screenAfterSplash());
        db.delete("user");
        assertEquals(LoginActivity.class.getName(), screenAfterSplash());
        // Once the rule row is gone, the rules screen comes first again even if other rows change.
        db.delete("rule");
        assertEquals(RuleActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void ruleFromServerShowsAndAcceptingStoresItThenOpensLoginOrMain() throws Exception {
        // Accepting the rules with no user row stored leads to login and stores the rule.
        assertEquals(LoginActivity.class.getName(), acceptRules());
        assertTrue(db.selectRule());
        db.insertUser(new JSONObject().put("user_name", "VIP0812345678"));
        assertEquals(MainActivity.class.getName(), acceptRules());
    }

    private String screenAfterSplash() {
        launch(FirstActivity.class, null);
        return nextStarted().getComponent().getClassName();
    }

    private String acceptRules() {
        RuleActivity rules = launch(RuleActivity.class, null);
        View accept = rules.findViewById(R.id.accept);
        // The accept button becomes VISIBLE only after the rule text from the server has loaded.
        waitUntil(() -> accept.getVisibility() == View.VISIBLE);
        String rule = ((TextView) rules.findViewById(R.id.rule)).getText().toString();
        // Checks the start of the rule text; the whole text is printed if it fails.
        assertTrue(rule, rule.startsWith("ข้อตกลงและเงื่อนไขการใช้งาน\n1. สมาชิกต้องใช้เบอร์โทรศัพท์"));
        accept.performClick();
        return nextStarted().getComponent().getClassName();
    }
}
