/*
 * Robolectric tests for the product tab's drill-down. A tap on a group in the grid leads through
 * category, type and product rows to ProductDetailActivity's web page. The tests also cover a
 * locked type inviting the user to the group chat, and a shop link on the detail page that opens
 * the chat with an interest message posted to the backend. Empty groups and empty types are
 * checked, as are failed requests at each level, which must end the spinner with a connection
 * dialog while the user walks back up. The stored grid shown offline is checked last. showGroups,
 * tapRow, loadedPage and cannotConnect drive and wait on the pages.
 */
package com.telsalor.vip_community.Fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.Activities.ProductDetailActivity;
import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.tools;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductTest extends AppTest {

    @Test
    public void browsingGroupsCategoriesTypesAndProductsOpensTheProductPage() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        ViewGroup groups = showGroups(main);
        // The grid holds two groups per row, in slots title1 and title2. Groups 1 and 2 fill row
        // 0, and group 3 takes the left slot of row 1.
        assertEquals("VIP ห้อง 1", text(groups.getChildAt(0), R.id.title1));
        assertEquals("VIP ห้อง 2", text(groups.getChildAt(0), R.id.title2));
        assertEquals("VIP ห้อง 3", text(groups.getChildAt(1), R.id.title1));
        // img1 of row 0 opens group 1.
        groups.getChildAt(0).findViewById(R.id.img1).performClick();
        tapRow(main, "แพ็กเกจรายเดือน");
        tapRow(main, "ทั่วไป");
        tapRow(main, "StarterPack");
        Intent opened = nextStarted();
        assertEquals(ProductDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The product id is passed as the id extra of the detail intent.
        assertEquals("1001", opened.getStringExtra("id"));

        WebView page = launch(ProductDetailActivity.class, opened).findViewById(R.id.webView);
        // The page arrives as HTML through loadDataWithBaseURL, so the test waits for that call to
        // be recorded.
        waitUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>StarterPack</h3>"));
    }

    @Test
    public void lockedTypeInvitesToTheGroupChat() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        showGroups(main).getChildAt(0).findViewById(R.id.img1).performClick();
        tapRow(main, "แพ็กเกจรายเดือน");
        tapRow(main, "สมาชิกพิเศษ");
        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(invite.isShowing());
        // OK closes the dialog and opens group 1's chat with that group's name and telephone.
        invite.findViewById(R.id.ok).performClick();
        assertFalse(invite.isShowing());
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("id"));
        assertEquals("VIP ห้อง 1", chat.getStringExtra("name"));
        assertEquals("020000001", chat.getStringExtra("tel"));
    }

    @Test
    public void shopLinkOpensTheGroupChatWithTheInterestSent() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        // The product tab is opened first so the groups are stored before the detail page is
        // launched on its own.
        showGroups(main);
        ProductDetailActivity detail = launch(ProductDetailActivity.class,
                new Intent(app, ProductDetailActivity.class).putExtra("id", "1001"));
        WebView page = detail.findViewById(R.id.webView);
        ShadowWebView shadowPage = shadowOf(page);
        waitUntil(() -> shadowPage.getLastLoadDataWithBaseURL() != null);
        // A shop link without the product and number is left to the page.
        assertFalse(shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, "http://shop.example/1"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(detail.isFinishing());
        // A link whose path carries the product name and number is intercepted. The detail page
        // finishes and the chat starts with an interest message built from the name and the
        // number.
        shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, "http://shop.example/1/StarterPack/1001");
        Intent chat = nextStarted();
        assertTrue(detail.isFinishing());
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("id"));
        assertEquals("VIP ห้อง 1", chat.getStringExtra("name"));
        assertEquals("020000001", chat.getStringExtra("tel"));
        String interest = "สนใจสินค้า StarterPack หมายเลข 1001";
        assertEquals(interest, chat.getStringExtra("message"));

        launch(ChatActivity.class, chat);
        // The chat sends the message extra when it opens. The test waits until the backend holds a
        // message for group 1.
        waitUntil(() -> !backend.messagesOf("1").isEmpty());
        JSONObject sent = backend.messagesOf("1").get(0);
        assertEquals("text", sent.optString("type"));
        assertEquals(interest, sent.optString("message"));
    }

    @Test
    public void groupWithoutCategoriesShowsNoProductsWithItsName() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        // img1 of row 1 is group 3, which has no categories.
        showGroups(main).getChildAt(1).findViewById(R.id.img1).performClick();
        waitUntil(() -> {
            View empty = main.findViewById(R.id.no_prod);
            return empty != null && empty.getVisibility() == View.VISIBLE;
        });
        // The room name is read from the whole window, because it lies outside the container used
        // by tapRow.
        assertEquals("VIP ห้อง 3", text(main.getWindow().getDecorView(), R.id.room));
    }

    @Test
    public void typeWithoutProductsShowsItsEmptyList() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        // img2 of row 0 opens group 2.
        showGroups(main).getChildAt(0).findViewById(R.id.img2).performClick();
        tapRow(main, "บทวิเคราะห์");
        tapRow(main, "รายสัปดาห์");
        ViewGroup products = loadedPage(main, SubProductFragment.class);
        assertEquals(View.VISIBLE, products.getVisibility());
        // The list shows, but it has no rows.
        assertEquals(0, products.getChildCount());
    }

    /** Going down and back up the product pages with each request cut off. */
    @Test
    public void failedProductRequestsEndTheSpinnerWithAMessage() throws Exception {
        MainActivity main = signIn("Somchai", "0812345678");
        showGroups(main).getChildAt(0).findViewById(R.id.img1).performClick();
        tapRow(main, "แพ็กเกจรายเดือน");
        // The product list request is cut off before the type is tapped, so loading that page
        // fails.
        backend.cutOff(tools.WS_PRODUCT_LIST);
        tapRow(main, "ทั่วไป");
        cannotConnect(main, SubProductFragment.class);
        // Each back press reloads the page above. Its request is cut off first, so each level's
        // failure handling is exercised in turn.
        backend.cutOff(tools.WS_PRODUCT_TYPE);
        main.onBackPressed();
        cannotConnect(main, ProductTypeFragment.class);
        backend.cutOff(tools.WS_PRODUCT);
        main.onBackPressed();
        cannotConnect(main, ProductFragment.class);
    }

    @Test
    public void offlineProductTabShowsTheStoredGroups() throws Exception {
        showGroups(signIn("Somchai", "0812345678"));
        // A last group without a picture takes no slot; the half row before it still shows.
        db.insertChatList(new JSONObject().put("chat_list_id", "4").put("name", "VIP ห้อง 4").put("picture", ""));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ViewGroup groups = showGroups(launch(MainActivity.class, null));
        assertEquals("VIP ห้อง 1", text(groups.getChildAt(0), R.id.title1));
        assertEquals("VIP ห้อง 3", text(groups.getChildAt(1), R.id.title1));
    }

    /** Waits for this product page to end its spinner; returns its row list. */
    private static ViewGroup loadedPage(MainActivity main, Class<? extends Fragment> page) {
        // Checking the fragment's class stops the wait from ending on the previous page's finished
        // spinner.
        waitUntil(() -> {
            Fragment shown = main.getFragmentManager().findFragmentById(R.id.main_container);
            return page.isInstance(shown) && shown.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
        });
        return main.findViewById(R.id.products);
    }

    /** Waits for this product page to end its spinner and checks it says it cannot connect. */
    private static void cannotConnect(MainActivity main, Class<? extends Fragment> page) {
        // The row list stays visible after the failure.
        assertEquals(View.VISIBLE, loadedPage(main, page).getVisibility());
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals("ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้", text(message.getWindow().getDecorView(), R.id.message));
        // The dialog is dismissed so that the next check fails if no new dialog is shown.
        // getLatestDialog would still return this one, but it would not be showing.
        message.dismiss();
    }

    /** Opens the product tab and returns its grid of groups, once loaded. */
    private static ViewGroup showGroups(MainActivity main) {
        main.findViewById(R.id.navigation_product).performClick();
        // img1 exists only after the grid has been filled.
        waitUntil(() -> main.findViewById(R.id.img1) != null);
        return main.findViewById(R.id.list);
    }

    /** Waits for the row showing this text on the current product page, then taps it. */
    private static void tapRow(MainActivity main, String title) {
        ViewGroup page = main.findViewById(R.id.main_container);
        ArrayList<View> found = new ArrayList<>();
        waitUntil(() -> {
            // found is not cleared between polls. Once it holds a match, the wait ends, so entries
            // added twice do no harm.
            page.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        View row = found.get(0);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
