/*
 * Shows the community rules and records the user's acceptance. onCreate wires the accept button
 * and starts GetRuleTask to fetch the rule text. The task puts the text into the shared TextView
 * and reveals the button only when the text is non-empty. Accepting stores a rule row in the local
 * database. It then goes to MainActivity if a user is already stored, or to LoginActivity
 * otherwise.
 */
package com.telsalor.vip_community.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rule and accept fields are reached from GetRuleTask through ruleActivity, so they must be
 * assigned in onCreate before the task is started.
 */
public class RuleActivity extends AppCompatActivity {
    // Context
    private Context mContext;

    // Activities
    private RuleActivity ruleActivity;

    // Database
    private vipDatabase sqlDB;

    // Layout
    private TextView rule;
    private LinearLayout accept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden, so this screen has no title bar.
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_rule);

        // mContext
        mContext = this;

        // Database
        sqlDB = new vipDatabase(this);

        // Activity
        ruleActivity = this;

        // Rule
        rule = findViewById(R.id.rule);

        // Accept button
        accept = findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject param = new JSONObject();
                try {
                    param.put("accept", "1");
                    // The acceptance is saved before the redirect, so it is stored whether the
                    // user goes on to the main screen or to login.
                    sqlDB.insertRule(param);

                    // Check User
                    if (sqlDB.hasUser()) {
                        Intent intent = new Intent(ruleActivity, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Intent intent = new Intent(ruleActivity, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Get Rule From Server
        new GetRuleTask(mContext).execute((Void) null);
    }

    /**
     * Its mContext field hides the activity's field of the same name, so inside the task it means
     * the context passed in.
     */
    public class GetRuleTask extends AsyncTask<Void, Void, JSONObject> {
        Context mContext                 = null;
        JSONObject param = new JSONObject();
        String     uuid;
        public GetRuleTask(Context context) {
            mContext = context;
            uuid = sqlDB.selectUUID();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = new JSONObject();
            tools.mContext = mContext;
            try {
                // Exceptions here are only printed and do not cancel the task, so the empty
                // JSONObject reaches onPostExecute. There optBoolean("status") is false and the
                // failure dialog is shown.
                result = tools.executeHttpRequestNearbyAPI(mContext, tools.WS_RULE, null,
                        "GET", param, false, null, true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                if (result.optBoolean("status")) {
                    // The rule arrives as a plain string in "res"; an empty one counts as failure,
                    // just as a false status does.
                    String rule = result.optString("res");
                    if (tools.checkNotNull(rule)) {
                        ruleActivity.rule.setText(rule);
                        ruleActivity.accept.setVisibility(View.VISIBLE);
                    }
                    else {
                        tools.dialogMessage("ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้");
                    }
                }
                else {
                    tools.dialogMessage("ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้");
                }
            }
        }

        @Override
        protected void onCancelled() {
            tools.dialogMessage("ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้");
        }
    }

    // onBackPressed
    @Override
    public void onBackPressed() {
        // Leaving without accepting stores nothing.
        ruleActivity.finish();
    }
}
