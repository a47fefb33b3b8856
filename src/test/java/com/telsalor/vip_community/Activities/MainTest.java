/*
 * Checks MainActivity after signIn: sending the push token, bottom-tab navigation with its action
 * bar titles, back handling down the product pages, and the unread badge over the chat tab. shows
 * polls until the expected fragment sits in main_container and only then compares the action bar
 * title, so every step waits for the fragment transaction before asserting. insertChats writes
 * chat rows straight into vipDatabase to set up unread counts.
 */
package com.telsalor.vip_community.Activities;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.Fragments.ChatListFragment;
import com.telsalor.vip_community.Fragments.HomeFragment;
import com.telsalor.vip_community.Fragments.ProductCategoryFragment;
import com.telsalor.vip_community.Fragments.ProductFragment;
import com.telsalor.vip_community.Fragments.ProductTypeFragment;
import com.telsalor.vip_community.Fragments.ProfileFragment;
import com.telsalor.vip_community.R;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainTest extends AppTest {

    @Test
    public void mainSendsThePushTokenForTheDeviceUuid() throws Exception {
        signIn("Somchai Jaidee", "0812345678");
        String uuid = db.selectUUID();
        // The token is sent in the background; wait until the backend holds one for this device's
        // uuid.
        waitUntil(() -> backend.tokenOf(uuid) != null);
        // It must match the token FirebaseInstanceId gives in this test run.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), backend.tokenOf(uuid));
    }

    @Test
    public void tabsSwitchPagesAndTitlesAndBackReturnsHome() throws Exception {
        MainActivity main = signIn("Somchai Jaidee", "0812345678");
        shows(main, HomeFragment.class, main.getString(R.string.vip_today));
        openTab(main, R.id.navigation_board, ChatListFragment.class, R.string.vip_chat);
        openTab(main, R.id.navigation_product, ProductCategoryFragment.class, R.string.vip_product);
        openTab(main, R.id.navigation_user, ProfileFragment.class, R.string.vip_profile);
        openTab(main, R.id.navigation_home, HomeFragment.class, R.string.vip_today);

        // From the board or product tab, back returns to home and reselects the home item instead
        // of closing the activity.
        for (int tab : new int[]{R.id.navigation_board, R.id.navigation_product}) {
            main.findViewById(tab).performClick();
            main.onBackPressed();
            shows(main, HomeFragment.class, main.getString(R.string.vip_today));
            assertEquals(R.id.navigation_home, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
        }
        // Only back pressed on the home page finishes the activity.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backWalksTheProductPagesUpToHome() throws Exception {
        MainActivity main = signIn("Somchai Jaidee", "0812345678");
        openTab(main, R.id.navigation_product, ProductCategoryFragment.class, R.string.vip_product);
        // The category images appear only after the product load answers.
        waitUntil(() -> main.findViewById(R.id.img1) != null);
        main.findViewById(R.id.img1).performClick();
        // The product page's title is the chosen group's name.
        shows(main, ProductFragment.class, "VIP ห้อง 1");
        ViewGroup categories = main.findViewById(R.id.products);
        waitUntil(() -> categories.getChildCount() > 0);
        // The first category row opens its product types.
        categories.getChildAt(0).performClick();
        shows(main, ProductTypeFragment.class, "แพ็กเกจรายเดือน");

        main.onBackPressed();
        shows(main, ProductFragment.class, "VIP ห้อง 1");
        main.onBackPressed();
        shows(main, ProductCategoryFragment.class, main.getString(R.string.vip_product));
        // Back on the category page, its titles are shown again.
        assertEquals("VIP ห้อง 1", ((TextView) main.findViewById(R.id.title1)).getText().toString());
        main.onBackPressed();
        shows(main, HomeFragment.class, main.getString(R.string.vip_today));
    }

    @Test
    public void badgeOverTheChatTabCountsUnreadMessages() throws Exception {
        // Unread rows are those with user_read "n": 2 in group 1 and 1 in group 2, while group 2's
        // 4 read rows do not count, so the badge shows 2 + 1 = 3.
        insertChats("1", "n", 2);
        insertChats("2", "n", 1);
        insertChats("2", "y", 4);
        MainActivity main = signIn("Somchai Jaidee", "0812345678");
        TextView badge = main.findViewById(R.id.nav_view).findViewById(R.id.badge);
        assertTrue(badge.isShown());
        assertEquals("3", badge.getText().toString());

        // Now group 1 has 2 + 7 = 9 unread and group 2 has 1, 10 in all, shown as "9+" because
        // counts above nine are capped.
        insertChats("1", "n", 7);
        main.checkBadge();
        assertEquals("9+", badge.getText().toString());
        // userRead marks a group's rows read; with both groups read the count is zero and the
        // badge hides.
        db.userRead("1");
        db.userRead("2");
        main.checkBadge();
        assertFalse(badge.isShown());
    }

    private void insertChats(String group, String userRead, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each row holds only its group and read flag; every other column is left unset.
            db.insertChat(new JSONObject().put("chat_group_id", group).put("user_read", userRead));
        }
    }

    private static void openTab(MainActivity main, int tab, Class<?> page, int title) {
        main.findViewById(tab).performClick();
        shows(main, page, main.getString(title));
    }

    private static void shows(MainActivity main, Class<?> page, String title) {
        // Reads the platform fragment manager, in which the app places its pages in
        // main_container.
        waitUntil(() -> page.isInstance(main.getFragmentManager().findFragmentById(R.id.main_container)));
        assertEquals(title, main.getSupportActionBar().getTitle().toString());
    }
}
