/*
 * Checks sign-in and registration through LoginActivity and RegisterActivity against the backend,
 * using AppTest's helpers to launch screens and wait for background answers. Each test inspects
 * both sides: what vipDatabase stored locally and what the backend recorded for the device uuid.
 * Registration is reached through the login screen's register button, so that hand-off is
 * exercised too.
 */
package com.telsalor.vip_community.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    @Test
    public void goodCredentialsStoreTheUserAndOpenMain() throws Exception {
        // signIn types the username in lower case, yet the stored user must read in upper case, as
        // the backend's record does.
        signIn("Somchai Jaidee", "0812345678");
        assertEquals("VIP0812345678", db.selectUser());
        assertEquals("0812345678", db.selectPassword());
        assertEquals("Somchai Jaidee", db.selectName());
        assertEquals("0812345678", db.selectTel());
        // The backend's record for this device's uuid must name the same user, tying the login to
        // the uuid kept in db.
        assertEquals("VIP0812345678", backend.userOf(db.selectUUID()).getString("username"));
    }

    @Test
    public void emptyFieldGetsFocusAndBadCredentialsShowTheServerMessage() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        // With focus on the password and both fields empty, the click must move focus to the empty
        // username field.
        password.requestFocus();
        login.findViewById(R.id.login).performClick();
        assertTrue(username.hasFocus());
        username.setText("vip0812345678");
        // Username filled, password empty: focus moves to the password, the spinner stays GONE and
        // no dialog opens, so no request was sent.
        password.setText("");
        login.findViewById(R.id.login).performClick();
        assertTrue(password.hasFocus());
        assertEquals(View.GONE, login.findViewById(R.id.loading).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        password.setText("wrong");
        login.findViewById(R.id.login).performClick();
        // A wrong password does reach the server; its message dialog only appears after the answer
        // is posted back, hence the wait.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", message.getText().toString());
        // The buttons come back for another try, no user row is stored and no screen is started.
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttons).getVisibility());
        assertFalse(db.hasUser());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void registeringOpensMainWithTheNewCredentials() throws Exception {
        RegisterActivity register = openRegister();
        ((EditText) register.findViewById(R.id.name)).setText("Somchai Jaidee");
        ((EditText) register.findViewById(R.id.tel)).setText("0812345678");
        register.findViewById(R.id.register).performClick();
        // Registering goes straight to MainActivity without passing through the login screen.
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0812345678", backend.userOf(db.selectUUID()).getString("tel"));

        // On first start after registering, MainActivity shows a dialog with the credentials; its
        // password must equal the one the backend stored, and differ from the phone number.
        launch(MainActivity.class, next);
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("VIP0812345678", ((EditText) first.findViewById(R.id.username)).getText().toString());
        String password = ((EditText) first.findViewById(R.id.password)).getText().toString();
        assertEquals(backend.userOf(db.selectUUID()).getString("password"), password);
        assertNotEquals("0812345678", password);
    }

    @Test
    public void badPhoneGivesToastAndSendsNothingAndBackGoesToLogin() throws Exception {
        RegisterActivity register = openRegister();
        ((EditText) register.findViewById(R.id.name)).setText("Somchai Jaidee");
        // One number is too short, the other holds a letter. Toasts are reset each pass so the
        // first pass's toast cannot satisfy the second assertion.
        for (String tel : new String[]{"08123", "081234567x"}) {
            ShadowToast.reset();
            ((EditText) register.findViewById(R.id.tel)).setText(tel);
            register.findViewById(R.id.register).performClick();
            assertEquals(tel, app.getString(R.string.wrong_tel), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(View.GONE, register.findViewById(R.id.loading).getVisibility());
        // Nothing was sent, so the backend has no user for this device's uuid.
        assertNull(backend.userOf(db.selectUUID()));

        // Back from registration must start LoginActivity rather than only finish.
        register.onBackPressed();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Follows the user's path: the login screen's register button produces the intent that builds
     * RegisterActivity.
     */
    private RegisterActivity openRegister() {
        LoginActivity login = launch(LoginActivity.class, null);
        login.findViewById(R.id.register).performClick();
        return launch(RegisterActivity.class, nextStarted());
    }
}
