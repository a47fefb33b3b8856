/*
 * Robolectric tests for the profile tab. One checks that the tab shows the stored account and the
 * FAQ, and keeps the stored groups. One checks that a gallery picture is cropped, shown, stored at
 * a reduced size and uploaded. One checks that logging out clears local tables but keeps the
 * accepted rules, then opens the login screen. profileOf first opens the product tab so the groups
 * are stored, then opens the profile tab and waits for its FAQ.
 */
package com.telsalor.vip_community.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.telsalor.vip_community.Activities.LoginActivity;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.tools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * Lets the product tab store the groups, then opens the profile tab and waits for its FAQ.
     */
    private static MainActivity profileOf(MainActivity main) {
        main.findViewById(R.id.navigation_product).performClick();
        // The activity's own database handle is polled until the product tab has written at least
        // one group.
        waitUntil(() -> main.sqlDB.getCount("chat_list") > 0);
        main.findViewById(R.id.navigation_user).performClick();
        // The FAQ is filled after the tab opens, so the wait needs children, not just the view.
        waitUntil(() -> main.findViewById(R.id.faq) != null && ((ViewGroup) main.findViewById(R.id.faq)).getChildCount() > 0);
        return main;
    }

    private static String textOf(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheStoredAccountAndFaqAndKeepsTheGroups() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        // The stored user is replaced with known values, so each profile field can be asserted.
        db.delete("user");
        db.insertUser(new JSONObject().put("user_id", "1").put("user_name", "VIP0812345678")
                .put("password", "pass-4321").put("tel", "0812345678").put("name", "Somchai"));
        profileOf(main);
        assertEquals("VIP0812345678", textOf(main, R.id.username));
        assertEquals("pass-4321", textOf(main, R.id.password));
        assertEquals("0812345678", textOf(main, R.id.tel));

        ViewGroup faq = main.findViewById(R.id.faq);
        // Six FAQ entries are expected, read here by index.
        assertEquals(6, faq.getChildCount());
        assertEquals("สมัครสมาชิกอย่างไร", ((TextView) faq.getChildAt(0)).getText().toString());
        assertEquals("เปิดแชทของห้องที่ต้องการ กดเมนูวิธีชำระเงิน แล้วส่งสลิปให้แอดมินในแชท",
                ((TextView) faq.getChildAt(3)).getText().toString());
        // The three groups stored by the product tab are still present.
        assertEquals(3, db.getCount("chat_list"));
    }

    @Test
    public void galleryPictureIsCroppedShownStoredAndUploaded() throws Exception {
        MainActivity main = profileOf(signIn("Somchai", "0812345678"));
        main.findViewById(R.id.change_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picPhoto).performClick();
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The pick result is delivered with a content uri. The app should answer by starting the
        // crop screen on that uri.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = nextStarted();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getData());
        // Crop.getOutput gives the uri the crop was asked to write to. The test writes an 800 by
        // 600 JPEG there, in place of the crop screen.
        File cropped = new File(Crop.getOutput(crop).getPath());
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", cropped);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", Crop.getOutput(crop)));

        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.picture_profile)).getDrawable()).getBitmap();
        // An 800 by 600 image is shown as 600 by 600, a square.
        assertEquals(600, shown.getWidth());
        assertEquals(600, shown.getHeight());
        // The stored photo is reduced to 512 pixels wide.
        assertEquals(512, tools.ByteArrToBitmap(db.selectPhoto()).getWidth());
        // The upload runs in the background, so the test waits until the backend has a photo for
        // the account's user name.
        waitUntil(() -> backend.photoOf("VIP0812345678") != null);
    }

    @Test
    public void logOutClearsLocalDataButTheRulesAndOpensLogin() throws Exception {
        MainActivity main = profileOf(signIn("Somchai", "0812345678"));
        // An accepted rule is stored so the test can check that it survives the logout.
        db.insertRule(new JSONObject().put("accept", "1"));
        // The test waits until news is stored, so that finding the news table empty after logout
        // is meaningful.
        waitUntil(() -> db.getCount("news") > 0);
        main.findViewById(R.id.exit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yes).performClick();

        for (String table : new String[]{"user", "chat_list", "news", "uuid"}) {
            // The table name is the failure message, so a failure shows which table still has
            // rows.
            assertEquals(table, 0, db.getCount(table));
        }
        assertTrue(db.selectRule());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
