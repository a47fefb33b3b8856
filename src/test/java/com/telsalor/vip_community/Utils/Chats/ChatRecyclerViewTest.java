/*
 * Robolectric tests for the ChatRecyclerView adapter inside ChatActivity. Each test stores rows
 * for group 1 with chatShowing, which launches the chat and waits for them, and reaches rows
 * through rowAt. The tests check links in text and invoice rows, product bubbles, sideways card
 * strips and taps on images. Others bind a separately created holder to several rows in turn, to
 * prove that a rebound holder drops the picture, underline, links and layout of the rows it showed
 * before. row and userImage build stored admin and user rows, and find searches a row's view tree.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.Activities.ProductDetailActivity;
import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.tools;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatRecyclerViewTest extends AppTest {

    /**
     * Stores the admin's messages as the app stores received ones, then opens group 1's chat.
     */
    private RecyclerView chatShowing(JSONObject... rows) {
        // The rows are stored before launch, so the adapter reads them from storage.
        for (JSONObject row : rows) db.insertChat(row);
        ChatActivity chat = launch(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("id", "1").putExtra("name", "VIP ห้อง 1").putExtra("tel", "020000001"));
        RecyclerView list = chat.findViewById(R.id.my_recycler_view);
        // The item count is the number of rows plus one, because position 0 is the date header.
        waitUntil(() -> list.getAdapter().getItemCount() == rows.length + 1);
        return list;
    }

    /** The row at position (0 is the date above them all), scrolled into view. */
    private static View rowAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Binding follows layout, so the test waits for the holder to appear after the scroll.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static JSONObject row(int second, String type, String message) throws JSONException {
        // second sets both the id and the time. For example, second 1 gives chat_id "701" and a
        // time one second after the base, so the rows sort by second.
        return new JSONObject().put("chat_id", "70" + second).put("chat_group_id", "1")
                .put("chat_date", String.valueOf(1709870000 + second)).put("come_from", "emp")
                .put("type", type).put("message", message).put("emp_name", "แอดมิน")
                .put("send_success", "y").put("emp_read", "y").put("user_read", "y");
    }

    /** The first view of the wanted class in view's tree whose text holds text (any, if text is null). */
    private static <T extends View> T find(View view, Class<T> wanted, String text) {
        // When text is given, wanted must be a TextView type, because the view is cast to TextView
        // to read its text.
        if (wanted.isInstance(view) && (text == null || ((TextView) view).getText().toString().contains(text))) {
            return wanted.cast(view);
        }
        // The search is depth-first, in child order, and returns the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), wanted, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void linksInAdminTextAndInvoicesOpenTheirAddresses() throws Exception {
        // One message holds two invoice addresses separated by a comma.
        String invoices = "https://www.example.com/pdf/invoice/A001,https://www.example.com/pdf/invoice/A002";
        RecyclerView list = chatShowing(row(1, "text", "ดูโปรโมชันที่ https://www.example.com/promo ได้เลยค่ะ"),
                row(2, "text", invoices));

        TextView link = find(rowAt(list, 1), TextView.class, "https://www.example.com/promo");
        Spanned text = (Spanned) link.getText();
        UnderlineSpan[] underlines = text.getSpans(0, text.length(), UnderlineSpan.class);
        // Exactly one underline span, covering only the address.
        assertEquals(1, underlines.length);
        assertEquals("https://www.example.com/promo",
                text.subSequence(text.getSpanStart(underlines[0]), text.getSpanEnd(underlines[0])).toString());
        link.performClick();
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/promo", opened.getDataString());

        View invoiceRow = rowAt(list, 2);
        // Each invoice is labelled "VIP" plus the last segment of its address, so A001 gives
        // "VIPA001 ->".
        assertNotNull(find(invoiceRow, TextView.class, "VIPA001 ->"));
        ((View) find(invoiceRow, TextView.class, "VIPA002 ->").getParent()).performClick();
        assertEquals("https://www.example.com/pdf/invoice/A002", nextStarted().getDataString());
    }

    /** A web address without a scheme, in the admin's text and in the user's, opens as http. */
    @Test
    public void linksWithoutASchemeOpenAsWebAddresses() throws Exception {
        RecyclerView list = chatShowing(row(1, "text", "ดูที่ www.example.com/promo ค่ะ"),
                row(2, "text", "www.example.com").put("come_from", "user"));
        find(rowAt(list, 1), TextView.class, "www.example.com/promo").performClick();
        assertEquals("http://www.example.com/promo", nextStarted().getDataString());
        find(rowAt(list, 2), TextView.class, "www.example.com").performClick();
        assertEquals("http://www.example.com", nextStarted().getDataString());
    }

    @Test
    public void productBubbleOpensItsDetailAndCardsScrollSideways() throws Exception {
        String base = BackendStandIn.baseUrl() + "/images/";
        // The product row carries its product_id. The cards row's message is a comma-separated
        // list of three image addresses.
        RecyclerView list = chatShowing(row(1, "productDetail", "MonthlyPack").put("product_id", "1002"),
                row(2, "cards", base + "card1.png," + base + "card2.png," + base + "card3.png"));

        RecyclerView cards = find(rowAt(list, 2), RecyclerView.class, null);
        // The cards scroll sideways, one item for each address.
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) cards.getLayoutManager()).getOrientation());
        assertEquals(3, cards.getAdapter().getItemCount());

        ((View) find(rowAt(list, 1), TextView.class, "MonthlyPack").getParent()).performClick();
        Intent detail = nextStarted();
        assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", detail.getStringExtra("id"));
    }

    @Test
    public void imageTapOpensTheFullScreenPhoto() throws Exception {
        RecyclerView list = chatShowing(row(1, "image", "").put("link_image", BackendStandIn.baseUrl() + "/images/msg1.png"));
        ImageView image = rowAt(list, 1).findViewById(R.id.img_square);
        // The image view is shown only after its picture has loaded.
        waitUntil(image::isShown);
        image.performClick();
        Dialog photo = ShadowDialog.getLatestDialog();
        assertTrue(photo.isShowing());
        assertNotNull(((ImageView) photo.findViewById(R.id.photoImg)).getDrawable());
    }

    /** A picture that arrives after its holder moved on to another row stays out of that row. */
    @Test
    public void lateImageStaysOutOfAHolderReboundToAnotherRow() throws Exception {
        String base = BackendStandIn.baseUrl() + "/images/";
        // Twelve rows put an image at position 1, ten text rows after it, and another image at
        // position 12. Scrolling to 12 leaves row 1 off screen.
        JSONObject[] rows = new JSONObject[12];
        rows[0] = row(0, "image", "").put("link_image", base + "msg1.png");
        for (int i = 1; i < 11; i++) rows[i] = row(i, "text", "ข้อความ " + i);
        rows[11] = row(11, "image", "").put("link_image", base + "promo1.png");
        RecyclerView list = chatShowing(rows);
        ImageView promo = rowAt(list, 12).findViewById(R.id.img_square);
        waitUntil(promo::isShown);
        Bitmap promoPicture = ((BitmapDrawable) promo.getDrawable()).getBitmap();
        // The list has not reached the first picture yet.
        assertNull(list.findViewHolderForAdapterPosition(1));
        ChatRecyclerView adapter = (ChatRecyclerView) list.getAdapter();
        // A separate holder is bound to row 1 and then at once to row 12, so row 1's image load is
        // still pending when the holder moves on.
        ChatRecyclerView.MyViewHolder holder = adapter.createViewHolder(list, ChatRecyclerView.IS_EMPLOYEE_IMAGE);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 12);
        // The list's own row 1 waits on the same load, after the holder's.
        waitUntil(rowAt(list, 1).findViewById(R.id.img_square)::isShown);
        ImageView shown = holder.itemView.findViewById(R.id.img_square);
        // sameAs compares pixels. The holder must still show row 12's picture after row 1's load
        // has finished.
        assertTrue(promoPicture.sameAs(((BitmapDrawable) shown.getDrawable()).getBitmap()));
    }

    @Test
    public void recycledAdminTextHolderDropsTheUnderlineAndLinksOfEarlierRows() throws Exception {
        // Row 1 carries a url field and has its whole text underlined. Row 2 has a link inside its
        // text. Row 3 is plain.
        RecyclerView list = chatShowing(row(1, "text", "โปรโมชันเดือนนี้").put("url", "https://www.example.com/promo"),
                row(2, "text", "ดูที่ https://www.example.com/promo ได้เลยค่ะ"), row(3, "text", "ขอบคุณค่ะ"));
        ChatRecyclerView adapter = (ChatRecyclerView) list.getAdapter();
        ChatRecyclerView.MyViewHolder holder = adapter.createViewHolder(list, ChatRecyclerView.IS_EMPLOYEE_TEXT);
        TextView text = holder.itemView.findViewById(R.id.message);
        adapter.bindViewHolder(holder, 1);
        assertEquals("โปรโมชันเดือนนี้", text.getText().toString());
        assertTrue((text.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        adapter.bindViewHolder(holder, 2);
        adapter.bindViewHolder(holder, 3);
        assertEquals("ขอบคุณค่ะ", text.getText().toString());
        // After the plain row is bound, the underline flag is cleared.
        assertEquals(0, text.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
        text.performClick();
        holder.itemView.findViewById(R.id.linearmessage).performClick();
        // Taps on the text and on its bubble must start nothing once the holder shows the plain
        // row.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recycledUserImageHolderShowsOnlyItsOwnPicture() throws Exception {
        // A landscape picture (90 by 60) is followed by a portrait one (60 by 90).
        RecyclerView list = chatShowing(userImage(1, 90, 60), userImage(2, 60, 90));
        ChatRecyclerView adapter = (ChatRecyclerView) list.getAdapter();
        ChatRecyclerView.MyViewHolder holder = adapter.createViewHolder(list, ChatRecyclerView.IS_USER_IMAGE);
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.img_horizontal_linear).getVisibility());
        adapter.bindViewHolder(holder, 2);
        // For the portrait picture only the vertical container shows, and the other two are
        // hidden.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.img_vertical_linear).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.img_horizontal_linear).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.img_square_linear).getVisibility());
    }

    /** A picture the user sent, stored as the chat screen stores it. */
    private static JSONObject userImage(int second, int width, int height) throws JSONException {
        return new JSONObject().put("chat_id", "80" + second).put("chat_group_id", "1")
                .put("chat_date", String.valueOf(1709870000 + second)).put("come_from", "user")
                .put("type", "image").put("blob_image", tools.bitmapToByteArr(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
                .put("send_success", "y").put("emp_read", "n");
    }
}
