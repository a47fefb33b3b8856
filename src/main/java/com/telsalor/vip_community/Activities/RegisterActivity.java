/*
 * Registers a new account from a name and phone number. checkRegister validates the input on the
 * UI thread. RegisterTask reads the UUID and FCM token from the local database and makes a random
 * password. It then posts the account to the server in the background. On success it replaces the
 * stored user with the new credentials and opens MainActivity with the "first" flag. On failure it
 * restores the register button and shows a dialog.
 */
package com.telsalor.vip_community.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    // mContext
    Context mContext;

    // Database
    vipDatabase sqlDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // mContext
        mContext = this;

        // Database
        sqlDB = new vipDatabase(this);

        // Register
        LinearLayout register = findViewById(R.id.register);
        // The fields are read at click time, so the current text is validated each time.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editName = findViewById(R.id.name);
                EditText editTel  = findViewById(R.id.tel);

                String name = editName.getText().toString();
                String tel  = editTel.getText().toString();

                checkRegister(name, tel);
            }
        });
    }

    /**
     * Checks run in order and stop at the first failure. An empty name focuses the name field, and
     * an empty phone number focuses the phone field. Any other number must be 9 or 10 characters
     * and pass isGlobalPhoneNumber. For example, "12345" fails the length check and shows the
     * wrong_tel toast.
     */
    private void checkRegister(String name, String tel) {
        if (name.equals("")) {
            EditText editName = findViewById(R.id.name);
            editName.requestFocus();
        }
        else if (tel.equals("")) {
            EditText editTel = findViewById(R.id.tel);
            editTel.requestFocus();
        }
        else {
            EditText editTel = findViewById(R.id.tel);
            if (tel.length() >= 9 && tel.length() <= 10) {
                if (PhoneNumberUtils.isGlobalPhoneNumber(tel)) {
                    register(name, tel);
                }
                else {
                    editTel.requestFocus();
                    Toast.makeText(mContext, getResources().getString(R.string.wrong_tel), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                editTel.requestFocus();
                Toast.makeText(mContext, getResources().getString(R.string.wrong_tel), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The loading panel hides the register button, so a second tap cannot start a parallel
     * request.
     */
    private void register(String name, String tel) {
        showLoading();
        new RegisterTask(mContext, name, tel).execute((Void) null); // Register
    }

    // onBackPressed
    @Override
    public void onBackPressed() {
        // Back goes to LoginActivity rather than to whatever screen came before.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public class RegisterTask extends AsyncTask<Void, Void, JSONObject> {
        Context lContext = null;
        String  usr = "";
        String  pwd = "";
        String  tel;
        String  name;
        String  uuid;
        String  fcm;
        JSONObject param = new JSONObject();
        /**
         * The constructor runs on the UI thread, so the database reads and password generation
         * happen before the background work starts.
         */
        public RegisterTask(Context context, String name, String tel) {
            lContext = context;
            this.name = name;
            this.tel  = tel;

            // Get UUID & FCMToken
            uuid = sqlDB.selectUUID();
            fcm  = sqlDB.selectFCMToken();

            // Password of 8 random letters and digits, shown to the user after registering
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
            // Each of the 8 characters is drawn uniformly from 62 letters and digits.
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 8; i++)
                pwd += chars.charAt(random.nextInt(chars.length()));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = new JSONObject();
            tools.mContext = lContext;
            try {
                // The username is the phone number with a "VIP" prefix, so "081234567" becomes
                // "VIP081234567".
                usr = "VIP" +tel;
                param.put("username", usr);
                param.put("password", pwd);
                param.put("name", name);
                param.put("tel", tel);
                param.put("uuid", uuid);
                param.put("fcmtoken", fcm);
                result = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_REGISTER, null,
                        "POST", param, false, null, true);
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling sends control to onCancelled, which restores the button and shows the
                // failure dialog.
                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // On success the loading panel is left showing, because startMainActivity finishes
            // this screen.
            if (result != null) {
                if (result.optBoolean("status")) {
                    if (result.optJSONObject("res") != null) {
                        // Clear user if Exist
                        long userCount = sqlDB.getCount("user");
                        if (userCount > 0)
                            sqlDB.delete("user");

                        // Get Profile Data & Save to Database
                        JSONObject res = result.optJSONObject("res");
                        JSONObject userData = new JSONObject();
                        try {
                            userData.put("user_id", res.optString("id"));
                            userData.put("user_name", usr);
                            userData.put("password", pwd);
                            userData.put("tel", tel);
                            userData.put("fcm_token", fcm);
                            userData.put("name", name);
                            sqlDB.insertUser(userData);

                            // Start Main Activity
                            startMainActivity();
                        } catch (JSONException e) {
                            // If building the JSON fails, the loading panel stays visible and
                            // nothing is stored.
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    // A failed status with an empty message only brings back the register button.
                    hideLoading();
                    String message = result.optString("message");
                    if (message != null && !message.equals("")) {
                        tools.dialogMessage(message);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            hideLoading();
            tools.dialogMessage("ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้");
        }
    }

    private void hideLoading() {
        LinearLayout loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        LinearLayout registerButton = findViewById(R.id.register);
        registerButton.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        LinearLayout loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        LinearLayout registerButton = findViewById(R.id.register);
        registerButton.setVisibility(View.GONE);
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // The "first" extra tells MainActivity that it is opened straight after registration.
        intent.putExtra("first", true);
        startActivity(intent);
        finish();
    }
}
