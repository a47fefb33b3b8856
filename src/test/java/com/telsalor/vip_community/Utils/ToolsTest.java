/*
 * Checks the tools helpers under Robolectric: JSON-to-ContentValues conversion, the HTTP helper
 * with PUT and DELETE bodies, mapping server JSON into chat_list rows and product objects, the
 * null-text check, the second-precision date key, and network detection. Several tests pass tools
 * output straight into db, so they also pin the column names the database layer reads.
 */
package com.telsalor.vip_community.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telsalor.vip_community.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ToolsTest extends AppTest {

    @Test
    public void jsonRowBecomesContentValuesOfItsOwnTypes() throws Exception {
        // The byte array is put after parsing because JSON text cannot hold a byte[].
        JSONObject row = new JSONObject("{\"chat_id\": 7, \"chat_date\": 1709870000123, \"price\": 9.5, \"message\": \"Hello\", \"muted\": true}")
                .put("blob_image", new byte[] {1, 2});
        ContentValues values = tools.jsonObjectToContentValues(row);
        // Each value keeps its Java type: 7 must be an Integer for this equals to pass, the
        // 13-digit date a Long (it is too big for an int), 9.5 a Double and true a Boolean.
        assertEquals(7, values.get("chat_id"));
        assertEquals(1709870000123L, values.get("chat_date"));
        assertEquals(9.5, values.get("price"));
        assertEquals("Hello", values.get("message"));
        assertEquals(true, values.get("muted"));
        assertArrayEquals(new byte[] {1, 2}, values.getAsByteArray("blob_image"));

        // A JSON null is stored as NULL; a nested object or array as its JSON text.
        ContentValues nested = tools.jsonObjectToContentValues(new JSONObject("{\"remark\": null, \"res\": {\"id\": 1}, \"ids\": [1, 2]}"));
        assertTrue(nested.containsKey("remark"));
        assertNull(nested.get("remark"));
        // Nested values are stored as compact JSON text with no spaces, the form
        // JSONObject.toString produces.
        assertEquals("{\"id\":1}", nested.get("res"));
        assertEquals("[1,2]", nested.get("ids"));
    }

    @Test
    public void putAndDeleteRequestsSendTheirBody() throws Exception {
        JSONObject user = new JSONObject().put("username", "VIP0812345678").put("password", "0812345678")
                .put("name", "Somchai").put("tel", "0812345678").put("uuid", "put-uuid");
        // The two calls differ only in endpoint and method, and each must return a JSON object
        // whose status is true.
        assertTrue(tools.executeHttpRequestNearbyAPI(app, tools.WS_REGISTER, null, "PUT", user, false, null, true).optBoolean("status"));
        assertTrue(tools.executeHttpRequestNearbyAPI(app, tools.WS_SIGNIN, null, "DELETE", user, false, null, true).optBoolean("status"));
    }

    @Test
    public void serverGroupsBecomeChatListRowsKeepingChatOff() throws Exception {
        JSONObject group = new JSONObject().put("product_group_id", "1").put("product_group_name", "Gold")
                .put("product_group_img", "http://localhost/g.png").put("product_chat_img", "http://localhost/c.png")
                .put("product_group_telephone", "021234567").put("product_group_message_first_come_in", "Welcome")
                .put("product_group_how_to_payment", "Transfer").put("product_group_chat_off", true);
        // chat_off arrives as a boolean and is stored as y or n: true gives y, while false and
        // JSON null both give n.
        db.insertChatList(tools.generateChatList(group));
        db.insertChatList(tools.generateChatList(new JSONObject(group.toString()).put("product_group_id", "2").put("product_group_chat_off", false)));
        db.insertChatList(tools.generateChatList(new JSONObject(group.toString()).put("product_group_id", "3").put("product_group_chat_off", JSONObject.NULL)));

        // The three rows are expected back in insert order, so index 0 is group 1.
        List<JSONObject> rows = db.selectChatList();
        assertEquals(3, rows.size());
        // Server keys are renamed to chat_list columns; for example, product_group_img becomes
        // picture and product_chat_img becomes chat_picture.
        JSONObject gold = rows.get(0);
        assertEquals("1", gold.optString("chat_list_id"));
        assertEquals("Gold", gold.optString("name"));
        assertEquals("http://localhost/g.png", gold.optString("picture"));
        assertEquals("http://localhost/c.png", gold.optString("chat_picture"));
        assertEquals("021234567", gold.optString("tel"));
        assertEquals("Welcome", gold.optString("first_message"));
        assertEquals("Transfer", gold.optString("payment"));
        assertEquals("y", gold.optString("chat_off"));
        assertEquals("n", rows.get(1).optString("chat_off"));
        assertEquals("n", rows.get(2).optString("chat_off"));
    }

    @Test
    public void categoriesAndTypesReadTheirOwnKeysAndLockWithoutCanView() throws Exception {
        // Categories read the product_category_ keys, and the numeric id 11 comes back as the
        // string 11.
        JSONObject category = tools.generateProduct(new JSONObject().put("product_category_id", 11)
                .put("product_category_name", "Gold").put("product_category_img", "http://localhost/11.png")
                .put("product_category_can_view", true));
        assertEquals("11", category.getString("id"));
        assertEquals("Gold", category.getString("name"));
        assertEquals("http://localhost/11.png", category.getString("image"));
        assertTrue(category.getBoolean("canView"));

        JSONObject type = tools.generateProductType(new JSONObject().put("product_type_id", "112")
                .put("product_type_name", "VIP").put("product_type_img", "http://localhost/112.png")
                .put("product_type_can_view", false));
        assertEquals("112", type.getString("id"));
        assertEquals("VIP", type.getString("name"));
        assertEquals("http://localhost/112.png", type.getString("image"));
        assertFalse(type.getBoolean("canView"));
        // With no product_type_can_view key at all, canView is false, so a type stays locked
        // unless the server grants viewing.
        assertFalse(tools.generateProductType(new JSONObject().put("product_type_id", "113")).getBoolean("canView"));
    }

    @Test
    public void checkNotNullTreatsEmptyAndNullTextAsMissing() {
        // Null, the empty string and the text null in either case count as missing, while 0 counts
        // as present. optString on an absent key is treated as missing too.
        assertFalse(tools.checkNotNull((String) null));
        assertFalse(tools.checkNotNull(""));
        assertFalse(tools.checkNotNull("null"));
        assertFalse(tools.checkNotNull("Null"));
        assertFalse(tools.checkNotNull(new JSONObject().optString("message")));
        assertTrue(tools.checkNotNull("0"));
        assertTrue(tools.checkNotNull("Hello"));
    }

    @Test
    public void receiveDateKeyHoldsTheWholeSecondAndReadsBack() {
        // The time 1709870000 is formatted with dd/MM/yyyy_HHmmss and parsed back, and equality
        // with instant * 1000 ms shows no part of the second is lost. The second instant adds 12
        // hours, so the round trip is checked at another hour of the day.
        long sent = 1709870000L;
        for (long instant : new long[] {sent, sent + 12 * 3600}) {
            String key = tools.dateToNewFormat("dd/MM/yyyy_HHmmss", tools.strTimeStampToDate(instant));
            assertEquals(instant * 1000, tools.strTimeStampToDate("dd/MM/yyyy_HHmmss", key).getTime());
        }
        // Times one second apart must give different keys, because this key is what the duplicate
        // checks match on.
        assertNotEquals(tools.dateToNewFormat("dd/MM/yyyy_HHmmss", tools.strTimeStampToDate(sent)),
                tools.dateToNewFormat("dd/MM/yyyy_HHmmss", tools.strTimeStampToDate(sent + 1)));
    }

    @Test
    public void onlineWhileConnectedOrConnecting() {
        // The default active network counts as online, and so does CONNECTING; DISCONNECTED and
        // having no active network at all do not.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(tools.isOnline(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(tools.isOnline(app));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(tools.isOnline(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(tools.isOnline(app));
    }
}
