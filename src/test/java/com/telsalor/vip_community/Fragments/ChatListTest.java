/*
 * Robolectric tests for the chat tab of the main screen. The first test seeds two unread rows for
 * group 2, signs in and opens the tab. It then checks the group rows, their unread badges, the
 * broadcasts kept as read rows, and the intent that tapping a row starts. The second test fills
 * the stored group list, removes the network and checks which groups are still listed. openChatTab
 * taps the tab and waits for its list, and text reads a TextView inside a row.
 */
package com.telsalor.vip_community.Fragments;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.tools;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatListTest extends AppTest {

    @Test
    public void chatTabShowsGroupsWithBadgesStoresBroadcastsAndOpensChat() throws Exception {
        // Both rows have user_read "n" and belong to group 2, so that group's badge should count
        // 2. Group 1 gets no seeded rows.
        for (String id : new String[]{"701", "702"}) {
            db.insertChat(new JSONObject().put("chat_id", id).put("chat_group_id", "2").put("chat_date", "1709990000")
                    .put("come_from", "emp").put("type", "text").put("message", "ข้อความ " + id).put("user_read", "n"));
        }
        MainActivity main = signIn("Somchai", "0812345678");
        LinearLayout list = openChatTab(main);
        // The broadcast fetch runs in the background, so the row count is checked only after two
        // boards are stored for group 1 and one for group 2.
        waitUntil(() -> db.selectBoards("1").size() == 2 && db.selectBoards("2").size() == 1);
        // Three rows, one for each group the server lists.
        assertEquals(3, list.getChildCount());

        assertEquals("VIP ห้อง 1", text(list.getChildAt(0), R.id.title));
        assertEquals("VIP ห้อง 3", text(list.getChildAt(2), R.id.title));
        // Group 1 has only broadcasts, and those are stored as read, so its badge stays hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.badge_linear).getVisibility());
        View group2 = list.getChildAt(1);
        // The two seeded unread rows give 2. Group 2's own broadcast does not raise the count,
        // because it is stored as read.
        assertEquals("2", text(group2, R.id.badge));
        assertEquals(View.VISIBLE, group2.findViewById(R.id.badge_linear).getVisibility());
        // Broadcasts are stored per group as read rows "board_"+id.
        assertEquals(Arrays.asList("board_901", "board_902"), db.selectBoards("1"));
        assertEquals("0", db.selectGroupBadge("1"));
        // Finds the broadcast row by its chat_id. The get() call throws if that row was never
        // stored, which fails the test.
        JSONObject board = db.selectChat("1").stream().filter(row -> row.optString("chat_id").equals("board_901")).findFirst().get();
        assertEquals("ประกาศ: ระบบปิดปรับปรุงวันอาทิตย์ 01:00-03:00 น.", board.optString("message"));

        group2.performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("id"));
        assertEquals("VIP ห้อง 2", chat.getStringExtra("name"));
        assertEquals("020000002", chat.getStringExtra("tel"));
        // Opening the chat resets group 2's unread count from 2 to 0.
        assertEquals("0", db.selectGroupBadge("2"));
    }

    /** Offline the stored list shows, without the groups whose chat is off (selectChatList must read chat_off). */
    @Test
    public void offlineChatTabShowsStoredGroupsWhoseChatIsOn() throws Exception {
        // Group 2 is stored with chat_off true and group 1 with chat_off false, so only group 1
        // should be listed.
        for (int group = 1; group <= 2; group++) {
            db.insertChatList(tools.generateChatList(new JSONObject().put("product_group_id", "" + group)
                    .put("product_group_name", "ห้อง " + group).put("product_chat_img", "http://localhost:18642/images/chat1.png")
                    .put("product_group_telephone", "02000000" + group).put("product_group_chat_off", group == 2)));
        }
        // A null active network makes the app see no connection, so the tab is built from the
        // stored list.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = launch(MainActivity.class, null);
        LinearLayout list = openChatTab(main);
        assertEquals(1, list.getChildCount());
        assertEquals("ห้อง 1", text(list.getChildAt(0), R.id.title));
    }

    /** Taps the chat tab and waits for its list to replace the spinner. */
    private static LinearLayout openChatTab(MainActivity main) {
        main.findViewById(R.id.navigation_board).performClick();
        // The list must exist and also be VISIBLE, because it stays hidden while the spinner
        // shows.
        waitUntil(() -> main.findViewById(R.id.chat_list) != null && main.findViewById(R.id.chat_list).getVisibility() == View.VISIBLE);
        return main.findViewById(R.id.chat_list);
    }

    /**
     * The view found by id must be a TextView, or the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
