/*
 * Exercises vipDatabase on a real SQLite file through Robolectric: chat listing and filtering,
 * duplicate checks by receive second, unread badges, read marks and deletion, product lookups by
 * parent id, and upgrading an old schema. insertChat writes one row from JSON, and chatIds reads
 * back a group's ids in the order selectChat returns them. The upgrade test replaces the file
 * under the shared databaseHelper, so it closes the helper before touching the file and builds a
 * new vipDatabase afterwards.
 */
package com.telsalor.vip_community.Utils.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telsalor.vip_community.AppTest;
import com.telsalor.vip_community.Utils.tools;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DatabaseTest extends AppTest {

    /**
     * chat_date is stored as text and emp_read starts as n. Passing null for message or link makes
     * JSONObject.put leave that key out of the row.
     */
    private void insertChat(String group, String id, long date, String from, String message, String link) throws Exception {
        db.insertChat(new JSONObject().put("chat_group_id", group).put("chat_id", id).put("chat_date", String.valueOf(date))
                .put("come_from", from).put("message", message).put("link_image", link).put("emp_read", "n"));
    }

    private List<String> chatIds(String group) {
        List<String> ids = new ArrayList<>();
        for (JSONObject chat : db.selectChat(group)) {
            ids.add(chat.optString("chat_id"));
        }
        return ids;
    }

    @Test
    public void selectChatListsVisibleRowsNewestFirst() throws Exception {
        // now is parsed from tools.getCurrentDateTime, and the offsets below are in the same unit
        // as chat_date.
        long now = Long.parseLong(tools.getCurrentDateTime());
        // Traced newest first: ahead is dated after now and waits. userWebImage keeps its https
        // link, while userLocalImage is dropped because its link is a file path. adminImage is
        // kept and adminImageAgain repeats its link. adminText is kept and adminTextAgain repeats
        // its text even with userText between them.
        insertChat("1", "adminTextAgain", now - 500, "emp", "Welcome", null);
        insertChat("1", "userText", now - 400, "user", "Hello", null);
        insertChat("1", "adminText", now - 300, "emp", "Welcome", null);
        insertChat("1", "adminImageAgain", now - 250, "emp", null, "http://localhost/a.png");
        insertChat("1", "adminImage", now - 200, "emp", null, "http://localhost/a.png");
        insertChat("1", "userLocalImage", now - 150, "user", null, "/sdcard/Pictures/b.jpg");
        insertChat("1", "userWebImage", now - 100, "user", null, "https://localhost/b.jpg");
        insertChat("1", "ahead", now + 60, "emp", "Later", null);
        insertChat("2", "otherGroup", now - 100, "emp", "Other", null);

        // An admin row repeating the newer kept admin text or link is dropped, even with a user
        // row in between; a user row's link must be a web link; rows dated after now wait.
        assertEquals(Arrays.asList("userWebImage", "adminImage", "adminText", "userText"), chatIds("1"));
        // Group 2's row shows only under group 2.
        assertEquals(Arrays.asList("otherGroup"), chatIds("2"));
    }

    @Test
    public void duplicateChecksMatchReceiveSecondAndContent() throws Exception {
        // The rows carry only chat_receive_date and content, which is all the duplicate checks
        // compare.
        long sent = 1709870000L;
        String second = tools.dateToNewFormat("dd/MM/yyyy_HHmmss", tools.strTimeStampToDate(sent));
        String nextSecond = tools.dateToNewFormat("dd/MM/yyyy_HHmmss", tools.strTimeStampToDate(sent + 1));
        db.insertChat(new JSONObject().put("chat_id", "101").put("chat_receive_date", second).put("message", "Hello"));
        db.insertChat(new JSONObject().put("chat_id", "102").put("chat_receive_date", second).put("link_image", "http://localhost/a.png"));

        // true means "not stored yet, store it"
        assertFalse(db.checkDuplicateChatText(second, "Hello"));
        assertTrue(db.checkDuplicateChatText(nextSecond, "Hello"));
        assertTrue(db.checkDuplicateChatText(second, "Hello again"));
        // Text and image checks each look in their own column, so the stored link is not a
        // duplicate text and Hello is not a duplicate image. A match needs the same second and the
        // same content.
        assertTrue(db.checkDuplicateChatText(second, "http://localhost/a.png"));
        assertFalse(db.checkDuplicateChatImage(second, "http://localhost/a.png"));
        assertTrue(db.checkDuplicateChatImage(nextSecond, "http://localhost/a.png"));
        assertTrue(db.checkDuplicateChatImage(second, "Hello"));
    }

    @Test
    public void badgesCountUnreadRowsUntilTheGroupIsRead() throws Exception {
        // Group 1 gets ten unread rows and group 2 gets nine. Group 2 also gets one read row and
        // one with no user_read, and neither of those is counted.
        for (int i = 0; i < 10; i++) {
            db.insertChat(new JSONObject().put("chat_group_id", "1").put("chat_id", "a" + i).put("user_read", "n"));
        }
        for (int i = 0; i < 9; i++) {
            db.insertChat(new JSONObject().put("chat_group_id", "2").put("chat_id", "b" + i).put("user_read", "n"));
        }
        db.insertChat(new JSONObject().put("chat_group_id", "2").put("chat_id", "read").put("user_read", "y"));
        db.insertChat(new JSONObject().put("chat_group_id", "2").put("chat_id", "own"));

        // Counts above 9 show as 9+; the total over both groups is 19, so it also shows 9+.
        assertEquals("9+", db.selectGroupBadge("1"));
        assertEquals("9", db.selectGroupBadge("2"));
        assertEquals("9+", db.selectBadge());
        // userRead clears only group 1, so group 2 stays at 9 and the total falls to 9.
        db.userRead("1");
        assertEquals("0", db.selectGroupBadge("1"));
        assertEquals("9", db.selectGroupBadge("2"));
        assertEquals("9", db.selectBadge());
    }

    @Test
    public void pushedReadMarkAndDeletionTouchOnlyTheirGroupAndRow() throws Exception {
        long now = Long.parseLong(tools.getCurrentDateTime());
        insertChat("1", "201", now - 30, "user", "First", null);
        insertChat("1", "202", now - 20, "user", "Second", null);
        insertChat("2", "203", now - 10, "user", "Third", null);

        // empRead marks only group 1's rows, and deleteChat removes one row by chat id, leaving
        // 201.
        db.empRead("1");
        db.deleteChat("202");

        List<JSONObject> groupOne = db.selectChat("1");
        assertEquals(1, groupOne.size());
        assertEquals("201", groupOne.get(0).optString("chat_id"));
        assertEquals("y", groupOne.get(0).optString("emp_read"));
        assertEquals("n", db.selectChat("2").get(0).optString("emp_read"));
    }

    @Test
    public void productSetsAndListsAreFoundUnderTheirParentsIds() throws Exception {
        // Sets are found by product_group_id, and lists by the set id passed as
        // generateProductList's second argument.
        db.insertProduct(new JSONObject().put("product_group_id", "1").put("product_set_id", "11").put("name", "Gold"));
        assertEquals("Gold", db.selectProduct("1").get(0).optString("name"));

        databaseHelper.getHelper(app).getWritableDatabase().insert("product_list", null, tools.jsonObjectToContentValues(
                tools.generateProductList(new JSONObject().put("product_list_id", "111").put("product_list_name", "Monthly"), "11")));
        assertEquals("Monthly", db.selectProductList("11").get(0).optString("name"));
    }

    private static List<String> columns(SQLiteDatabase database, String table) {
        // LIMIT 0 returns no rows but the cursor still reports the table's columns, and
        // try-with-resources closes it.
        try (Cursor cursor = database.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            return Arrays.asList(cursor.getColumnNames());
        }
    }

    @Test
    public void olderDatabaseIsUpgradedKeepingTheUser() throws Exception {
        databaseHelper helper = databaseHelper.getHelper(app);
        File file = new File(helper.getWritableDatabase().getPath());
        // The helper is closed first so no open connection still holds the file being deleted.
        helper.close();
        SQLiteDatabase.deleteDatabase(file);
        // Version 1: none of the columns or tables the upgrade steps add.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE uuid (uuid TEXT)");
        old.execSQL("CREATE TABLE user (user_id TEXT, user_name TEXT, password TEXT, fcm_token TEXT, name TEXT, tel TEXT, user_type TEXT, update_fcm TEXT, photo BLOB)");
        old.execSQL("CREATE TABLE chat (chat_group_id TEXT, chat_id TEXT, chat_date TEXT, come_from TEXT, type TEXT, message TEXT, link_image TEXT, blob_image TEXT, send_success TEXT, emp_name TEXT, emp_image TEXT, url TEXT, user_read TEXT)");
        old.execSQL("CREATE TABLE chat_list (chat_list_id TEXT, name TEXT, picture TEXT, first_message TEXT, payment TEXT, admin_request TEXT, chat_off TEXT, tel TEXT)");
        old.execSQL("CREATE TABLE news (type TEXT, new_date TEXT, image TEXT)");
        old.execSQL("INSERT INTO uuid VALUES ('old-uuid')");
        old.execSQL("INSERT INTO user (user_name, name) VALUES ('VIP0812345678', 'Somchai')");
        old.execSQL("INSERT INTO chat_list (chat_list_id, name) VALUES ('1', 'Gold')");
        // Version 1 makes the helper's next open run its upgrade steps up to DATABASE_VERSION.
        old.setVersion(1);
        old.close();

        // The new vipDatabase and getWritableDatabase reopen the file, which triggers the upgrade.
        db = new vipDatabase(app);
        SQLiteDatabase upgraded = helper.getWritableDatabase();
        assertEquals(databaseHelper.DATABASE_VERSION, upgraded.getVersion());
        assertTrue(columns(upgraded, "chat").containsAll(Arrays.asList("chat_receive_date", "path_image", "product_id", "emp_read")));
        assertTrue(columns(upgraded, "news").containsAll(Arrays.asList("image_path", "new_id")));
        assertTrue(columns(upgraded, "user").containsAll(Arrays.asList("image", "picture")));
        assertTrue(columns(upgraded, "chat_list").contains("chat_picture"));
        assertTrue(columns(upgraded, "product_set").contains("product_group_id"));
        assertTrue(columns(upgraded, "product_list").contains("product_set_id"));
        // selectRule reads false after the upgrade, while the uuid, user and chat_list rows
        // written at version 1 survive.
        assertFalse(db.selectRule());
        assertTrue(db.hasUser());
        assertEquals("old-uuid", db.selectUUID());
        assertEquals("Gold", db.selectChatName("1"));

        // A newer file (the app reinstalled at an older version) opens as it is.
        helper.close();
        SQLiteDatabase newer = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A version above DATABASE_VERSION is a downgrade, and the next open must still succeed
        // and keep the user.
        newer.setVersion(databaseHelper.DATABASE_VERSION + 1);
        newer.close();
        db = new vipDatabase(app);
        assertTrue(db.hasUser());
    }
}
