package com.telsalor.vip_community.Activities;

import android.content.Intent;
import android.widget.TextView;

import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends AppTest {

    @Test
    public void splashShowsVersionAndOpensRulesFirst() {
        FirstActivity splash = launch(FirstActivity.class, null);
        assertEquals("v1.52", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        Intent next = nextStarted();
        assertEquals(RuleActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void newerServerVersionOpensVersionScreen() throws Exception {
        FirstActivity splash = launch(FirstActivity.class, null);
        splash.new VersionTask(splash).onPostExecute(new JSONObject().put("status", true).put("res", "1.60"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VersionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1.60", next.getStringExtra("version"));
    }
}
