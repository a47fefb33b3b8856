/*
 * Splash screen that shows the app version and, after a short delay, opens the rules, login or
 * main screen. When the device is online it first asks the server for the latest version through
 * VersionTask, and sends the user to VersionActivity if the installed build is older. When it is
 * offline, or once the version check passes or fails, it goes straight to routing. Routing reads
 * the local database: no accepted rule leads to RuleActivity, a stored user leads to MainActivity,
 * and otherwise LoginActivity opens.
 */
package com.telsalor.vip_community.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telsalor.vip_community.BuildConfig;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstActivity extends AppCompatActivity {

    Context mContext;
    /**
     * Same instance as mContext, kept with its own type so VersionTask can build intents against
     * this activity.
     */
    FirstActivity firstActivity;
    vipDatabase sqlDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_first);
        mContext = this;
        firstActivity = this;
        sqlDB = new vipDatabase(this);
        //Version
        TextView version = findViewById(R.id.version);
        version.setText("v" + BuildConfig.VERSION_NAME);
        //Version
        if (tools.isOnline(mContext)){
            new VersionTask(firstActivity).execute();
        }else {
            // No-connection
            if (sqlDB.selectRule()){
                if (sqlDB.hasUser()){
                    CountDownMain();
                }else {
                    CountDownLogin();
                }
            }else {
                CountDownRule();
            }
        }
    }

    /**
     * Each CountDown method uses the timer only as a two-second delay: onTick does nothing and the
     * screen change happens in onFinish.
     */
    private void CountDownRule(){
        // Create a CountDownTimer with a duration of 2 seconds and an interval of 1 second
        new CountDownTimer(2000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                startRule();
            }
        }.start();
    }

    private void CountDownMain(){
        // Create a CountDownTimer with a duration of 2 seconds and an interval of 1 second
        new CountDownTimer(2000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                startMain();
            }
        }.start();
    }

    private void CountDownLogin(){
        // Create a CountDownTimer with a duration of 2 seconds and an interval of 1 second
        new CountDownTimer(2000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                startLogin();
            }
        }.start();
    }

    private void startMain(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }

    private void startLogin(){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void startRule(){
        Intent intent = new Intent(this, RuleActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the version request off the main thread and decides the route on the main thread. As
     * an inner class it reads the activity's mContext and sqlDB and calls its CountDown methods.
     */
    public class VersionTask extends AsyncTask<Void, Void, JSONObject> {

        private FirstActivity firstActivity;

        public VersionTask(FirstActivity firstActivity) {
            this.firstActivity = firstActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            JSONObject result = new JSONObject();
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                // On IOException or JSONException the empty object created above is returned. It
                // has no status, so onPostExecute treats the build as current and routes normally.
                result = tools.executeHttpRequestNearbyAPI(mContext, tools.WS_VERSION, params, "GET", null, false, null, true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            // currentV starts true, so a null, failed or empty response never blocks the user;
            // only a newer server version turns it false.
            boolean currentV = true;
            String version = "";
            if (resp != null) {
                if (resp.optBoolean("status")) {
                    if (tools.checkNotNull(resp.optString("res"))) {
                        version = resp.optString("res");
                        // The "1." prefix is removed from the server string, and the rest is
                        // compared as an integer with the build code. For example, "1.53" becomes
                        // 53, which is above VERSION_CODE 52 and opens VersionActivity, while
                        // "1.52" gives 52 and passes.
                        if (BuildConfig.VERSION_CODE < Integer.parseInt(version.replace("1.", ""))) {
                            currentV = false;
                        }else {
                            currentV = true;
                        }
                    }
                }
            }
            if (!currentV){
                Intent intent = new Intent(firstActivity, VersionActivity.class);
                // The server's version string is passed on under the "version" extra.
                intent.putExtra("version", version);
                startActivity(intent);
                finish();
            }else {
                if (sqlDB.selectRule()){
                    if (sqlDB.hasUser()){
                        CountDownMain();
                    }else {
                        CountDownLogin();
                    }
                }else {
                    CountDownRule();
                }
            }
        }
    }
}
