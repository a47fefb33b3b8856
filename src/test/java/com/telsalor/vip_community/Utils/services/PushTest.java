/*
 * Feeds data pushes straight into FcmFirebaseMessagingService.onMessageReceived and checks their
 * effects. add_chat stores an unread row and posts a notification unless that group's chat is
 * open, emp_read_chat marks the user's messages read, and delete_chat removes one row by id.
 * deliver creates a fresh service for each push, so state shared between pushes lives in the db
 * and the open ChatActivity. Results are read back through stored, notifications and the visible
 * RecyclerView children.
 */
package com.telsalor.vip_community.Utils.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    @Test
    public void addChatStoresUnreadMessageAndNotifiesWithGroupPhoneOnce() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        Map<String, String> push = addChat("2", "801", "แพ็กเกจใหม่มาแล้วค่ะ");
        deliver(push);
        // The wait needs both exactly one notification and a nav badge of 1.
        waitUntil(() -> notifications().size() == 1 && "1".equals(text(main.findViewById(R.id.nav_view), R.id.badge)));

        Notification notification = notifications().get(0);
        assertEquals("แพ็กเกจใหม่มาแล้วค่ะ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification opens ChatActivity with the group's id, name and tel. The push carries
        // only groupID, so name and tel do not come from the push.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("2", opens.getStringExtra("id"));
        assertEquals("VIP ห้อง 2", opens.getStringExtra("name"));
        assertEquals("020000002", opens.getStringExtra("tel"));
        JSONObject row = stored("2", "801");
        assertEquals("แพ็กเกจใหม่มาแล้วค่ะ", row.optString("message"));
        assertEquals("n", row.optString("user_read"));
        assertEquals("Admin", row.optString("emp_name"));

        // The same message (same time and text) under another id is skipped.
        push.put("chatID", "802");
        // datetime and message are unchanged, so the second push matches the stored row and group
        // 2's badge stays at 1.
        deliver(push);
        assertEquals("1", db.selectGroupBadge("2"));

        // A data message without an "fcm" action is ignored.
        push.remove("fcm");
        push.put("chatID", "803");
        push.put("message", "ข้อความอื่นค่ะ");
        // Without the fcm key the service does nothing, so row 803 is never stored.
        deliver(push);
        assertNull(stored("2", "803"));
    }

    @Test
    public void addChatForOpenChatShowsLiveWithoutNotification() throws Exception {
        // Only the chat_list row is seeded and no one signs in before the chat opens.
        db.insertChatList(new JSONObject().put("chat_list_id", "1").put("name", "VIP ห้อง 1").put("tel", "020000001"));
        ChatActivity chat = open("1");
        deliver(addChat("1", "811", "แอดมินตอบแล้วค่ะ"));
        waitUntil(() -> shows(chat, "แอดมินตอบแล้วค่ะ"));

        // With the group's chat on screen, no notification is posted, but the row is still stored.
        assertTrue(notifications().isEmpty());
        assertNotNull(stored("1", "811"));
    }

    @Test
    public void empReadTicksUserMessagesAndDeleteChatRemovesTheSentRowByTheServersId() throws Exception {
        signIn("Somchai", "0812345678");
        // An admin row is seeded so the chat has content of its own, and it must survive the later
        // deletion.
        db.insertChat(new JSONObject().put("chat_id", "821").put("chat_group_id", "3").put("chat_date", "1709990060")
                .put("come_from", "emp").put("type", "text").put("message", "ราคาแพ็กเกจรายปีค่ะ"));
        ChatActivity chat = open("3");
        chat.message.setText("สนใจแพ็กเกจค่ะ");
        chat.findViewById(R.id.send).performClick();
        waitUntil(() -> shows(chat, "ราคาแพ็กเกจรายปีค่ะ") && backend.messagesOf("3").size() == 1);
        // The chatID the backend received is the id later used by the delete push and the one the
        // local row is stored under.
        String sentId = backend.messagesOf("3").get(0).optString("chatID");
        waitUntil(() -> stored("3", sentId) != null);
        // The read tick stays GONE until the admin reads.
        assertEquals(View.GONE, tick(chat));

        Map<String, String> read = new HashMap<>();
        read.put("fcm", "emp_read_chat");
        read.put("groupID", "3");
        deliver(read);
        // emp_read_chat for group 3 sets emp_read to y and shows the tick on the open screen.
        waitUntil(() -> tick(chat) == View.VISIBLE);
        assertEquals("y", stored("3", sentId).optString("emp_read"));

        Map<String, String> delete = new HashMap<>();
        delete.put("fcm", "delete_chat");
        delete.put("chatID", sentId);
        // delete_chat removes only the row with that chatID, from both the screen and the db, and
        // the seeded row 821 stays.
        deliver(delete);
        waitUntil(() -> !shows(chat, "สนใจแพ็กเกจค่ะ"));
        assertNull(stored("3", sentId));
        assertNotNull(stored("3", "821"));
    }

    private static Map<String, String> addChat(String group, String id, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("fcm", "add_chat");
        data.put("chatID", id);
        data.put("groupID", group);
        // datetime is fixed, so repeated pushes built from one map share a receive time for the
        // duplicate check.
        data.put("datetime", "1710100000");
        data.put("type", "text");
        data.put("emp_name", "Admin");
        data.put("message", message);
        return data;
    }

    private JSONObject stored(String group, String chatId) {
        // It returns null when the group has no row with that id, which the tests read as not
        // stored.
        return db.selectChat(group).stream().filter(row -> row.optString("chat_id").equals(chatId)).findFirst().orElse(null);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The system delivering a data push to the app's messaging service. */
    private static void deliver(Map<String, String> data) {
        // create() runs the service's onCreate before the push is handled.
        FcmFirebaseMessagingService service = Robolectric.buildService(FcmFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
    }

    /** The group's chat, opened and started as from the chat list. */
    private ChatActivity open(String group) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("id", group).putExtra("name", "VIP ห้อง " + group);
        return launch(ChatActivity.class, intent);
    }

    /**
     * It looks only at laid-out children, so a bubble scrolled off screen counts as not shown.
     */
    private static boolean shows(ChatActivity chat, String message) {
        RecyclerView recycler = chat.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (message.equals(text(recycler.getChildAt(i), R.id.message))) return true;
        }
        return false;
    }

    /** The read tick of the user's bubble. */
    private static int tick(ChatActivity chat) {
        RecyclerView recycler = chat.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if ("สนใจแพ็กเกจค่ะ".equals(text(recycler.getChildAt(i), R.id.message))) {
                return recycler.getChildAt(i).findViewById(R.id.emp_read).getVisibility();
            }
        }
        return -1;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // The result is null when the view has no child with that id, so the equals checks in
        // shows and tick simply fail.
        return view == null ? null : view.getText().toString();
    }
}
