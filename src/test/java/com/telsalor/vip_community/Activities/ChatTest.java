/*
 * Exercises ChatActivity end to end: opening a group from the chat tab or through
 * MainActivity.showChat, loading history, broadcasts and admins from the backend, and sending
 * text, gallery and camera images. The screen is read through the RecyclerView's bound children,
 * the local chat table through row, and what the server received through backend.messagesOf. The
 * app fetches on AsyncTask executors and posts results to the main looper, so every check is
 * wrapped in waitUntil or waitForTasks. Group 3 holds no history or admins, which keeps its send
 * tests to exactly one message; group 1 carries the seeded history.
 */
package com.telsalor.vip_community.Activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.databaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    @Test
    public void openingChatFromTheChatTabLoadsHistoryBroadcastsAdminsAndMarksRead() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        main.findViewById(R.id.navigation_board).performClick();
        // Waits until two boards are stored for key "1" and the chat list shows three rows before
        // clicking the first one.
        waitUntil(() -> db.selectBoards("1").size() == 2 && main.findViewById(R.id.chat_list) != null
                && ((ViewGroup) main.findViewById(R.id.chat_list)).getChildCount() == 3);
        ((ViewGroup) main.findViewById(R.id.chat_list)).getChildAt(0).performClick();
        ChatActivity chat = open(nextStarted());
        // A RecyclerView only holds children for rows it has bound, so checks on the newest rows
        // need the list scrolled to its end first.
        RecyclerView recycler = chat.findViewById(R.id.my_recycler_view);
        // The newest rows: the last history message, then the broadcasts.
        waitUntil(() -> scrolledToEnd(recycler) && shows(recycler, "ดูรายละเอียดแพ็กเกจได้ที่เมนูสินค้าค่ะ") && shows(recycler, "ประกาศ: ระบบปิดปรับปรุงวันอาทิตย์ 01:00-03:00 น.")
                && chat.admins != null && backend.readBy(db.selectUUID(), "1"));

        // The title must show the group's name as the chat list passed it on.
        assertEquals("VIP ห้อง 1", ((TextView) chat.findViewById(R.id.title_text)).getText().toString());
        // Every fetched row, ids 101 to 105, must be filed under group 1 in the local chat table.
        for (String id : new String[]{"101", "102", "103", "104", "105"}) {
            assertEquals(id, "1", row("chat_id = ?", id).getAsString("chat_group_id"));
        }
        // The history message's image link is stored unchanged in link_image.
        assertEquals("http://localhost:18642/images/msg1.png", row("chat_id = '102'").getAsString("link_image"));
        assertEquals(View.GONE, chat.progressBar.getVisibility());
        // The admin's name from the history and the broadcasts shows on the bubbles.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Rows whose layout has no emp_name view are skipped; every name shown must be the
            // admin's.
            TextView name = recycler.getChildAt(i).findViewById(R.id.emp_name);
            if (name != null) assertEquals("Admin", name.getText().toString());
        }
        // Admins keep the order the backend lists them in.
        assertEquals("Nok", chat.admins.get(0).optString("name"));
        assertEquals("8", chat.admins.get(1).optString("id"));
    }

    /** Group 3 has no history or broadcasts: its first message is all there is to show. */
    @Test
    public void firstOpenOfAGroupWithNoRowsShowsItsFirstMessageWithoutTheSpinner() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        main.findViewById(R.id.navigation_product).performClick();
        // showChat is called only once group 3's first message is stored, since that message is
        // all the chat can show for this group.
        waitUntil(() -> !db.selectFirstMessage("3").isEmpty());
        main.showChat("3", "VIP ห้อง 3", "020000003");
        ChatActivity chat = open(nextStarted());
        RecyclerView recycler = chat.findViewById(R.id.my_recycler_view);
        // The spinner must hide even though no history rows arrive.
        waitUntil(() -> shows(recycler, "ยินดีต้อนรับสู่ VIP ห้อง 3 ค่ะ") && chat.progressBar.getVisibility() == View.GONE);
        // The first message is stored with come_from "emp", not as a user message.
        assertEquals("emp", row("chat_group_id = '3'").getAsString("come_from"));
    }

    @Test
    public void sendingTextShowsBubbleAndReachesServer() throws Exception {
        ChatActivity chat = openGroup3();
        chat.message.setText("ขอราคาแพ็กเกจรายปีค่ะ");
        chat.findViewById(R.id.send).performClick();
        RecyclerView recycler = chat.findViewById(R.id.my_recycler_view);
        // Waits for both the local bubble and the success toast, which shows only after the server
        // has answered.
        waitUntil(() -> shows(recycler, "ขอราคาแพ็กเกจรายปีค่ะ") && "ส่งสำเร็จ".equals(ShadowToast.getTextOfLatestToast()));

        // The input field is cleared after sending.
        assertEquals("", chat.message.getText().toString());
        List<JSONObject> sent = backend.messagesOf("3");
        // Exactly one message reached group 3, so the send was neither repeated nor lost.
        assertEquals(1, sent.size());
        assertEquals("ขอราคาแพ็กเกจรายปีค่ะ", sent.get(0).optString("message"));
        assertEquals("Somchai", sent.get(0).optString("user_name"));
        ContentValues stored = row("come_from = 'user' AND message = ?", "ขอราคาแพ็กเกจรายปีค่ะ");
        // The local chat_date and the datetime sent are the same value.
        assertEquals(stored.getAsString("chat_date"), sent.get(0).optString("datetime"));
        // send_success "y" marks the row as confirmed by the server.
        assertEquals("y", stored.getAsString("send_success"));

        // The row takes the server's id, so the history fetched on reopening does not add it again.
        assertEquals(sent.get(0).optString("chatID"), row("come_from = 'user'").getAsString("chat_id"));
        // Reopening with the same intent builds a second ChatActivity; the first stays alive until
        // closeScreens.
        RecyclerView reopened = open(chat.getIntent()).findViewById(R.id.my_recycler_view);
        // First the fetches on opening, then the list rebuilds they queued.
        waitForTasks();
        waitForTasks();
        waitUntil(() -> shows(reopened, "ขอราคาแพ็กเกจรายปีค่ะ"));
        // Exactly one bubble shows the text once the list is rebuilt from history.
        assertEquals(1, times(reopened, "ขอราคาแพ็กเกจรายปีค่ะ"));
    }

    @Test
    public void galleryImageShowsBubbleAndIsSentAsBase64() throws Exception {
        ChatActivity chat = openGroup3();
        // The picture button asks for a result with request code 402; the camera button uses 401.
        // startedFor skips other started intents until it finds that code.
        chat.findViewById(R.id.picture).performClick();
        assertEquals(Intent.ACTION_CHOOSER, startedFor(chat, 402).getAction());
        // A real 90 by 60 PNG is written so the chat has image bytes to decode when handed its
        // file uri.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's answer is delivered by calling onActivityResult directly with the file's
        // uri as data.
        chat.onActivityResult(402, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertSentImage(chat);
    }

    /** The camera writes to the FileProvider address the chat gave it; the chat sends that file. */
    @Test
    public void cameraPhotoShowsBubbleAndIsSent() throws Exception {
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        // An activity with an IMAGE_CAPTURE filter in the default category is registered so the
        // chat's capture intent resolves to something.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        ChatActivity chat = openGroup3();
        chat.findViewById(R.id.camera).performClick();
        // EXTRA_OUTPUT carries the uri the chat wants the photo written to.
        Uri output = startedFor(chat, 401).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.telsalor.vip_community.fileprovider", output.getAuthority());
        // The file behind that address (the provider maps my_images to the app's Pictures folder).
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The JPEG is written to that file before the result arrives, as a camera app would.
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result carries no data intent, so the chat must read the file it chose
        // itself.
        chat.onActivityResult(401, Activity.RESULT_OK, null);
        assertSentImage(chat);
    }

    private void assertSentImage(ChatActivity chat) {
        RecyclerView recycler = chat.findViewById(R.id.my_recycler_view);
        // Waits for an image bubble and the success toast together.
        waitUntil(() -> showsImage(recycler) && "ส่งสำเร็จ".equals(ShadowToast.getTextOfLatestToast()));
        List<JSONObject> sent = backend.messagesOf("3");
        assertEquals(1, sent.size());
        assertEquals("image", sent.get(0).optString("type"));
        // The message the backend keeps starts with its uploads path, not raw image data; the
        // message text is printed if the check fails.
        assertTrue(sent.get(0).optString("message"), sent.get(0).optString("message").startsWith("http://localhost:18642/uploads/"));
        // The local row keeps the image bytes in blob_image and is marked as sent.
        assertNotNull(row("come_from = 'user' AND type = 'image' AND send_success = 'y'").getAsByteArray("blob_image"));
    }

    /** Signs in and opens group 3's chat (no history, no admins there) as the chat list does, once it has settled. */
    private ChatActivity openGroup3() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        main.showChat("3", "VIP ห้อง 3", "020000003");
        ChatActivity chat = open(nextStarted());
        // Waits for the read mark at the backend and for the spinner to hide, so opening work
        // cannot mix with the test's later messages and toasts.
        waitUntil(() -> backend.readBy(db.selectUUID(), "3") && chat.progressBar.getVisibility() == View.GONE);
        return chat;
    }

    /** What the chat started for this request code (the host's picker or camera). */
    private static Intent startedFor(ChatActivity chat, int requestCode) {
        ShadowActivity.IntentForResult started;
        // Pops started-for-result intents until one has the wanted code; an empty queue yields
        // null and the field access throws, failing the test.
        do started = shadowOf(chat).getNextStartedActivityForResult(); while (started.requestCode != requestCode);
        return started.intent;
    }

    private ChatActivity open(Intent intent) {
        return launch(ChatActivity.class, intent);
    }

    /** The stored chat row matching the condition, or null. */
    private ContentValues row(String where, String... args) {
        // Uses the app's own helper so the test reads the same database the app writes; null
        // columns select all. Only the first match is returned, and with no ordering given which
        // row comes first is left to SQLite.
        try (Cursor cursor = databaseHelper.getHelper(app).getReadableDatabase().query("chat", null, where, args, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        }
    }

    /**
     * Waits until the background tasks the app has queued so far (AsyncTask runs them one after
     * another) and what they post to the main thread are done.
     */
    private static void waitForTasks() {
        boolean[] done = {false};
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this runnable starts only after
        // every task queued before it; it then posts to the main looper, so done turns true only
        // after what those tasks posted ahead of it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> new Handler(Looper.getMainLooper()).post(() -> done[0] = true));
        waitUntil(() -> done[0]);
    }

    private static boolean scrolledToEnd(RecyclerView recycler) {
        // Scrolls to the last item on every poll so the newest rows are bound; it always returns
        // true so it can sit inside a waitUntil condition.
        recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        return true;
    }

    private static boolean shows(RecyclerView recycler, String text) {
        return times(recycler, text) > 0;
    }

    /** How many of the list's bubbles show this text. */
    private static int times(RecyclerView recycler, String text) {
        int times = 0;
        // Only bound children are counted, so rows scrolled out of view are missed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView message = recycler.getChildAt(i).findViewById(R.id.message);
            if (message != null && message.getText().toString().equals(text)) times++;
        }
        return times;
    }

    private static boolean showsImage(RecyclerView recycler) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // An image bubble may use any of three shaped views; one counts only when it holds a
            // drawable and its parent is VISIBLE, so hidden shape holders are ignored.
            for (int id : new int[]{R.id.img_square, R.id.img_horizontal, R.id.img_vertical}) {
                ImageView image = recycler.getChildAt(i).findViewById(id);
                if (image != null && image.getDrawable() != null && ((View) image.getParent()).getVisibility() == View.VISIBLE) return true;
            }
        }
        return false;
    }
}
