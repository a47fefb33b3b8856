/*
 * Login screen that signs a user in against the server and stores the result locally before
 * opening MainActivity. On creation it makes sure a device UUID is stored, because SignInTask
 * sends it along with the stored FCM token and the credentials. Tapping login checks the fields,
 * swaps the buttons for a loading view and starts SignInTask. On success the task replaces any
 * stored user with the server's reply; on cancellation or a server failure it restores the buttons
 * and shows a dialog. Register opens RegisterActivity and closes this screen.
 */
package com.telsalor.vip_community.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    Context mContext;
    vipDatabase sqlDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        mContext = this;
        sqlDB = new vipDatabase(this);

        // Runs before any sign-in can start, so the UUID read by the SignInTask constructor is
        // already stored.
        checkUUID();

        LinearLayout login = findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText usernameInput = findViewById(R.id.username);
                EditText passwordInput = findViewById(R.id.password);
                login(usernameInput.getText().toString(), passwordInput.getText().toString());
            }
        });

        LinearLayout register = findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
    }

    private void register(){
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * An empty username gets focus first, then an empty password, and a request is sent only when
     * both are filled. Whitespace-only input counts as filled.
     */
    private void login(String usr, String pwd){
        if (usr.equals("")){
            EditText usernameInput = findViewById(R.id.username);
            usernameInput.requestFocus();
        }else if (pwd.equals("")){
            EditText passwordInput = findViewById(R.id.password);
            passwordInput.requestFocus();
        }else if (!usr.equals("") && !pwd.equals("")){
            showLoading();
            // The username is sent in upper case, so "alice" becomes "ALICE", and that form is
            // also what gets stored locally on success.
            new SignInTask(mContext, usr.toUpperCase(), pwd).execute();
        }
    }

    private void checkUUID(){
        // A UUID is generated only when none is stored, so later launches of this screen reuse the
        // same value.
        if (sqlDB.selectUUID().equals("")){
            String uuid = UUID.randomUUID().toString();
            System.out.println("UUID get : " + uuid);
            JSONObject user = new JSONObject();
            try {
                user.put("uuid", uuid);
                sqlDB.insertUUID(user);
                System.out.println("UUID add : " + sqlDB.selectUUID());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            System.out.println("UUID get : " + sqlDB.selectUUID());
        }
    }

    /**
     * Reverses showLoading; it is called when the request is cancelled or the server reports a
     * failure.
     */
    private void hideLoading(){
        LinearLayout loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        LinearLayout buttons = findViewById(R.id.buttons);
        buttons.setVisibility(View.VISIBLE);
    }

    private void showLoading(){
        LinearLayout loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        LinearLayout buttons = findViewById(R.id.buttons);
        buttons.setVisibility(View.GONE);
    }

    private void startMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public class SignInTask extends AsyncTask<Void, Void, JSONObject> {

        Context lContext = null;
        String usr, pwd, uuid, fcm;
        JSONObject param = new JSONObject();

        public SignInTask(Context context, String usr, String pwd) {
            lContext = context;
            this.usr = usr;
            this.pwd = pwd;
            // The UUID and FCM token are read once, when the task is built on the main thread, not
            // when the request runs.
            uuid = sqlDB.selectUUID();
            fcm = sqlDB.selectFCMToken();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = new JSONObject();
            // Sets the static context in tools before the request; that value is shared by every
            // user of tools.
            tools.mContext = lContext;
            try {
                param.put("username", usr);
                param.put("password", pwd);
                param.put("uuid", uuid);
                param.put("fcmtoken", fcm);
                result = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_SIGNIN, null, "POST", param, false, null, true);
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute once this
                // method returns, so the result is dropped and the form comes back with a dialog.
                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            hideLoading();
            tools.dialogMessage("ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้");
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            if (resp != null) {
                if (resp.optBoolean("status")) {
                    if (resp.optJSONObject("res") != null) {
                        // Only one stored user is kept: any existing rows in the user table are
                        // deleted before the new one is inserted.
                        if (sqlDB.getCount("user") > 0) {
                            sqlDB.delete("user");
                        }
                        JSONObject response = resp.optJSONObject("res");
                        JSONObject user = new JSONObject();
                        try {
                            user.put("user_id", response.optString("id"));
                            // The typed username (upper-cased) and password are stored as entered.
                            // The id, name, telephone and image come from the "res" object.
                            user.put("user_name", usr);
                            user.put("password", pwd);
                            user.put("fcm_token", fcm);
                            user.put("update_fcm", 121);
                            user.put("name", response.optString("fullname"));
                            user.put("tel", response.optString("telephone"));
                            user.put("picture", response.optString("image"));
                            sqlDB.insertUser(user);
                            startMainActivity();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    hideLoading();
                    // The server's message is shown only when it is non-empty.
                    if (!resp.optString("message").equals("") && resp.optString("message") != null) {
                        tools.dialogMessage(resp.optString("message"));
                    }
                }
            }
        }
    }
}
