/*
 * Drives the chat screen's top menu under Robolectric. Each test opens group 1's chat through
 * openChat, taps entries with tapMenu, and checks results in three places: the messages the
 * backend recorded for the group (sent), the RecyclerView bubbles (shows, productBubbles), and the
 * local db. openChat and sent both poll with waitUntil, so assertions run only after the loads or
 * posts they depend on have arrived. The last test launches group 3 directly to check the menu in
 * a group with no admins.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TopMenuChatTest extends AppTest {

    /**
     * GROUP_NAME goes into the intent extra and also appears in the expected admin-selection
     * notice, so both must change together.
     */
    private static final String GROUP_NAME = "VIP ห้อง 1";

    /**
     * Signs in, lets the product tab store the groups, then opens group 1's chat and waits for its
     * admins and history.
     */
    private ChatActivity openChat() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        main.findViewById(R.id.navigation_product).performClick();
        // waitUntil polls the chat_list row count, so the chat is launched only after the product
        // tab has stored at least one group.
        waitUntil(() -> db.getCount("chat_list") > 0);
        ChatActivity chat = launch(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("id", "1").putExtra("name", GROUP_NAME).putExtra("tel", "020000001"));
        RecyclerView list = chat.findViewById(R.id.my_recycler_view);
        // Both conditions are needed because tests rely on the admins (the admin dialog) and on
        // the loaded history (message positions) being in place before they tap anything.
        waitUntil(() -> chat.admins != null && list.getAdapter().getItemCount() > 0);
        return chat;
    }

    /**
     * The first click opens the menu and the second acts on the now visible entry. Calling this
     * while the menu is already open would first toggle it closed, as the toggle test shows.
     */
    private static void tapMenu(ChatActivity chat, int item) {
        chat.findViewById(R.id.topmenu).performClick();
        chat.findViewById(item).performClick();
    }

    /** What the stand-in received from the user in group 1, once it holds count messages. */
    private static List<JSONObject> sent(int count) {
        // The check uses >= so a message that arrives early cannot make the wait hang. Callers
        // index by position, so get(n - 1) is the n-th message of the test.
        waitUntil(() -> backend.messagesOf("1").size() >= count);
        return backend.messagesOf("1");
    }

    /**
     * This is a depth-first search: it returns true if the view or any descendant is a TextView
     * whose whole text equals text, and a partial match fails. Because the instanceof check sits
     * in the loop condition, a plain View ends the loop at once.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * It counts adapter positions rather than laid-out children, so product bubbles scrolled off
     * screen still count.
     */
    private static int productBubbles(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == ChatRecyclerView.IS_EMPLOYEE_PRODUCT_DETAIL) count++;
        }
        return count;
    }

    @Test
    public void menuSendsPresetRequestsAndMyProductsAnswersWithProductBubbles() throws Exception {
        ChatActivity chat = openChat();
        View menu = chat.findViewById(R.id.menu_list);
        // Two taps on topmenu toggle the list: it is VISIBLE after the first and GONE after the
        // second, leaving it closed for tapMenu.
        chat.findViewById(R.id.topmenu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        chat.findViewById(R.id.topmenu).performClick();
        assertEquals(View.GONE, menu.getVisibility());

        tapMenu(chat, R.id.check_package);
        // Choosing an entry closes the menu again.
        assertEquals(View.GONE, menu.getVisibility());
        // Each entry posts a preset string resource as a user message, and sent(n).get(n - 1)
        // checks the newest one; for example, the third entry is index 2 of three.
        assertEquals(chat.getString(R.string.check_package), sent(1).get(0).optString("message"));
        tapMenu(chat, R.id.check_invoice);
        assertEquals(chat.getString(R.string.give_check_invoice), sent(2).get(1).optString("message"));
        tapMenu(chat, R.id.myproduct);
        assertEquals(chat.getString(R.string.my_product), sent(3).get(2).optString("message"));

        RecyclerView list = chat.findViewById(R.id.my_recycler_view);
        // The my-products request must produce exactly four product-detail bubbles, and one of
        // them shows YearlyPack.
        waitUntil(() -> productBubbles(list) == 4);
        waitUntil(() -> shows(list, "YearlyPack"));
    }

    @Test
    public void paymentShowsTheGroupsHowToPayAndContactAdminDialsItsPhone() throws Exception {
        ChatActivity chat = openChat();
        tapMenu(chat, R.id.payment);
        RecyclerView list = chat.findViewById(R.id.my_recycler_view);
        // The payment entry appends the group's how-to-pay text, and the last adapter item must be
        // an employee text bubble.
        waitUntil(() -> shows(list, "โอนเงินเข้าบัญชี 000-0-00001-0 แล้วส่งสลิปในแชทนี้ค่ะ"));
        int last = list.getAdapter().getItemCount() - 1;
        assertEquals(ChatRecyclerView.IS_EMPLOYEE_TEXT, list.getAdapter().getItemViewType(last));

        tapMenu(chat, R.id.contact_admin);
        // contact_admin starts ACTION_DIAL with the tel extra passed in openChat. This opens the
        // dialer without placing a call.
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:020000001", dial.getDataString());
    }

    @Test
    public void muteTogglesTheGroupsNotificationBlock() throws Exception {
        ChatActivity chat = openChat();
        TextView label = chat.findViewById(R.id.volume_text);
        ImageView icon = chat.findViewById(R.id.volume);
        tapMenu(chat, R.id.manage_volume);
        // The first toggle blocks group 1. The label and icon then offer to reopen notifications
        // (open_notification, speaker), and the toast confirms they were closed.
        assertTrue(db.hasBlockNotification("1"));
        assertEquals(chat.getString(R.string.open_notification), label.getText().toString());
        assertEquals(R.drawable.speaker, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(chat.getString(R.string.close_notification), ShadowToast.getTextOfLatestToast());

        // Relaunching with the same intent shows that the blocked state is read back from the db
        // and not held only by the old activity.
        ChatActivity reopened = launch(ChatActivity.class, chat.getIntent());
        assertEquals(chat.getString(R.string.open_notification),
                ((TextView) reopened.findViewById(R.id.volume_text)).getText().toString());

        // The view is clicked directly instead of through tapMenu. The second toggle clears the
        // block and swaps the label and icon back.
        chat.findViewById(R.id.manage_volume).performClick();
        assertFalse(db.hasBlockNotification("1"));
        assertEquals(chat.getString(R.string.close_notification), label.getText().toString());
        assertEquals(R.drawable.close_speaker, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void choosingAnAdminStoresItAndLaterMessagesCarryIt() throws Exception {
        ChatActivity chat = openChat();
        tapMenu(chat, R.id.buddy_admin);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rows = dialog.findViewById(R.id.list);
        // The dialog lists a no-admin row first, checked while nothing is chosen, then the group's
        // admins Nok and Tom.
        assertEquals(3, rows.getChildCount());
        assertTrue(shows(rows.getChildAt(0), chat.getString(R.string.no_select_admin_dialog)));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.checked).getVisibility());
        assertTrue(shows(rows.getChildAt(1), "Nok"));
        assertTrue(shows(rows.getChildAt(2), "Tom"));

        // Picking Tom dismisses the dialog, stores his id 8 for group 1 and posts a notice naming
        // the admin and the group.
        rows.getChildAt(2).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("8", db.selectAdmin("1"));
        assertEquals("เลือกแอดมิน Tom ในกลุ่ม VIP ห้อง 1", sent(1).get(0).optString("message"));

        // An ordinary message sent after the choice carries admin_id 8.
        chat.message.setText("ขอบคุณค่ะ");
        chat.findViewById(R.id.send).performClick();
        JSONObject later = sent(2).get(1);
        assertEquals("ขอบคุณค่ะ", later.optString("message"));
        assertEquals("8", later.optString("admin_id"));
    }

    @Test
    public void choosingAnAdminInAGroupWithoutAdminsShowsNothing() throws Exception {
        // There is no product-tab step here, so chat_list holds no row for group 3 when the chat
        // starts.
        signIn("Somchai", "0812345678");
        ChatActivity chat = launch(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("id", "3").putExtra("name", "VIP ห้อง 3").putExtra("tel", "020000003"));
        // The admin list is asked for before the read mark, one request after the other.
        waitUntil(() -> backend.readBy(db.selectUUID(), "3"));
        // With no admins, the entry opens no dialog, and assertNull holds because no other dialog
        // was shown in this test.
        tapMenu(chat, R.id.buddy_admin);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
