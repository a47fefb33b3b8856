/*
 * Wraps one shared SQLiteDatabase, opened writable through databaseHelper, with table-specific
 * reads, writes and deletes for the user, uuid, rule, admin, chat, chat_list, chat_notification,
 * news and product tables. Writes either convert a JSONObject with tools.jsonObjectToContentValues
 * or fill ContentValues for a single column, and most then log the outcome through tools.log.
 * Reads open a cursor, copy its columns into Strings, blobs, JSONObjects or lists, and close the
 * cursor before returning. The handle is static, so every instance uses whichever database the
 * most recent constructor obtained. Callers can group several calls between the transaction
 * methods, which must end with endTransaction.
 */
package com.telsalor.vip_community.Utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.telsalor.vip_community.Utils.BitmapUtils;
import com.telsalor.vip_community.Utils.tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class vipDatabase {
    /**
     * The field is static, so all instances share one handle. Each new instance replaces it with
     * the database from its own context's helper, and every method reads it at call time rather
     * than keeping a copy.
     */
    private static SQLiteDatabase database;
    /**
     * Used only as the logging context for tools.log. The two image readers take their own Context
     * parameter, which shadows this field inside those methods.
     */
    private Context context;
    private static final String TAG = "VIP888Database";
    /**
     * Stores the writable database from databaseHelper.getHelper for this context in the shared
     * static field, then keeps the context for logging.
     */
    public vipDatabase(Context context) {
        database = databaseHelper.getHelper(context).getWritableDatabase();
        this.context = context;
    }

    //Transaction
    public void beginTransaction() {
        // Each begin must be paired with endTransaction, normally in a finally block. The changes
        // are committed only if setTransactionSuccessful was called in between; otherwise
        // endTransaction rolls them back.
        database.beginTransaction();
    }

    public void beginTransactionNonExclusive() {
        // This variant starts the transaction in IMMEDIATE mode, so other connections can still
        // read while it is open. It needs the same pairing with setTransactionSuccessful and
        // endTransaction.
        database.beginTransactionNonExclusive();
    }

    public void setTransactionSuccessful() {
        // Marks the current transaction for commit. The commit itself happens in endTransaction,
        // so work placed between the two calls is still part of the transaction.
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        // Ends the innermost open transaction. With nested transactions, the commit or rollback is
        // decided when the outermost one ends.
        database.endTransaction();
    }

    public boolean isOpen(){
        return database.isOpen();
    }

    public void delete(String table){
        // A null where clause removes every row of the named table. The table name goes straight
        // into the SQL, so it must name an existing table or SQLite reports an error.
        database.delete(table, null, null);
    }

    public boolean isEmpty(String table){
        // Selecting COUNT(1) yields exactly one row, so the moveToNext check only guards the read.
        // The result stays true when that count is 0; for example, a table holding 3 rows gives
        // false.
        String[] colum = new String[]{
                "COUNT(1)",
        };

        Cursor cursor = database.query(table, colum, null, null, null, null, null ,null);
        boolean empty = true;

        if ( cursor.moveToNext() ) {
            if ( cursor.getInt(0) > 0 ) {
                empty = false;
            }
        }
        cursor.close();

        return empty;
    }

    public int getCount(String table){
        // Runs the same single-row COUNT(1) query as isEmpty and returns the number itself. The
        // value stays 0 if no row comes back.
        String[] colum = new String[]{
                "COUNT(1)",
        };

        Cursor cursor = database.query(table, colum, null, null, null, null, null ,null);
        int count = 0;

        if ( cursor.moveToNext() ) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    public void updateProfileCloudMsgId(String fcmToken){
        // With no where clause this overwrites fcm_token on every row of user, so if the table
        // held more than one row, all of them would get the same token.
        ContentValues values = new ContentValues();
        values.put("fcm_token", fcmToken);
        database.update("user", values, null, null);
        tools.log("Update FCM is success : "+fcmToken);
    }

    public void updateFCMStatus(String status){
        // Writes update_fcm on every user row. fcmHasUpdate later reports true only while this
        // value is exactly "n".
        ContentValues values = new ContentValues();
        values.put("update_fcm", status);
        database.update("user", values, null, null);
        tools.log("Update FCM status is success : "+status);
    }

    public void updateUserChatSuccess(String chatDate){
        try {
            // Sets send_success to "y" on every chat row whose chat_date equals the argument, so
            // chat_date acts as the row key here. Zero matching rows is not an error and still
            // logs success.
            JSONObject update = new JSONObject();
            update.put("send_success", "y");
            ContentValues values = tools.jsonObjectToContentValues(update);
            String where = "chat_date = ?";
            String args[] = {chatDate};
            database.update("chat", values, where, args);
            tools.log(context, Log.DEBUG, TAG,"Update CHAT  "+chatDate+" is success");
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when Update CHAT success ");
            e.printStackTrace();
        }
    }

    public void updateCards(String chatID, String message){
        try {
            // Replaces message on each chat row with this chat_id. hasCardMessage later reads that
            // message back from the earliest row of the id.
            JSONObject update = new JSONObject();
            update.put("message", message);
            ContentValues values = tools.jsonObjectToContentValues(update);
            String where = "chat_id = ?";
            String args[] = {chatID};
            database.update("chat", values, where, args);
            tools.log(context, Log.DEBUG, TAG,"Update CHAT Cards  "+chatID+" is success");
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when Update CHAT Cards success ");
            e.printStackTrace();
        }
    }

    public boolean checkNewIsAlready(String newID){
        // Returns true as soon as one news row carries newID. How many rows match is not counted,
        // so duplicates look the same as a single row.
        String[] colum = new String[] {
                "new_id",
        };
        String where = "new_id = ?";
        String args[] ={newID};
        boolean found = false;
        Cursor cursor = database.query("news", colum,
                where, args, null, null, null ,null);
        if((cursor != null)&&(cursor.moveToFirst())) {
            found = true;
        }
        cursor.close();
        return found;
    }

    public List<String> getNewIds(){
        // Collects new_id from every news row in the order SQLite returns them, because no ORDER
        // BY is given. An empty table gives an empty list.
        List<String> datas = new ArrayList<String>();
        String[] colum = new String[] {
                "new_id",
        };

        Cursor cursor = database.query("news", colum,
                null, null, null, null, null ,null);
        if((cursor != null)&&(cursor.moveToFirst())) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("new_id"));
                datas.add(id);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return datas;
    }

    public Bitmap getNewImage(String newId, Context context){
        // The context argument, not the field, goes to BitmapUtils. Null is returned when no row
        // matches or tools.checkNotNull rejects the stored path; otherwise the result is whatever
        // getBitmapFromPath yields.
        String[] colum = new String[] {
                "new_id",
                "image_path",
        };
        String where = "new_id = ?";
        String args[] = {newId};
        Bitmap bitmap = null;
        Cursor cursor = database.query("news", colum,
                where, args, null, null, null ,null);
        if((cursor != null)&&(cursor.moveToFirst())) {
            // image_path is the column that updateNewPath writes. It is separate from the image
            // column returned by getNew and selectNews.
            String image = cursor.getString(cursor.getColumnIndex("image_path"));
            if(tools.checkNotNull(image)){
                BitmapUtils bitmapUtils = new BitmapUtils(context, null);
                bitmapUtils.setImagePath(image);
                bitmap = bitmapUtils.getBitmapFromPath();
            }
        }
        cursor.close();

        return bitmap;
    }

    public Bitmap getChatImage(String chatId, Context context){
        // Mirrors getNewImage for chat rows: the path_image column written by updateChatPath is
        // loaded through BitmapUtils, using only the first row for the chat_id.
        String[] colum = new String[] {
                "chat_id",
                "path_image",
        };
        String where = "chat_id = ?";
        String args[] = {chatId};
        Bitmap bitmap = null;
        Cursor cursor = database.query("chat", colum,
                where, args, null, null, null ,null);
        if((cursor != null)&&(cursor.moveToFirst())) {
            String path = cursor.getString(cursor.getColumnIndex("path_image"));
            if(tools.checkNotNull(path)){
                BitmapUtils bitmapUtils = new BitmapUtils(context, null);
                bitmapUtils.setImagePath(path);
                bitmap = bitmapUtils.getBitmapFromPath();
            }
        }
        cursor.close();

        return bitmap;
    }

    public JSONObject getNew(String newID){
        // Returns null when newID has no row. Otherwise it builds a JSONObject from the first
        // matching row, with the four columns under their own names.
        String[] colum = new String[] {
                "new_id",
                "type",
                "image",
                "new_date"
        };
        String where = "new_id = ?";
        String args[] ={newID};
        JSONObject news = null;
        Cursor cursor = database.query("news", colum,
                where, args, null, null, null ,null);
        if((cursor != null)&&(cursor.moveToFirst())) {
            news = new JSONObject();
            try {
                String id = cursor.getString(cursor.getColumnIndex("new_id"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                String lastDate = cursor.getString(cursor.getColumnIndex("new_date"));
                news.put("new_id", id);
                news.put("type", type);
                news.put("image", image);
                news.put("new_date", lastDate);

            } catch (JSONException e) {
                // A failed put leaves news partly filled, and that partial object is still
                // returned.
                e.printStackTrace();
            }
        }
        cursor.close();

        return news;
    }

    public void userRead(String id){
        try {
            // Sets user_read to "y" on every chat row of the group. This brings selectGroupBadge
            // for that group to "0" and lowers selectBadge by the number of rows that were "n".
            JSONObject update = new JSONObject();
            update.put("user_read", "y");
            ContentValues values = tools.jsonObjectToContentValues(update);
            String where = "chat_group_id = ?";
            String args[] = {id};
            database.update("chat", values, where, args);
            tools.log(context, Log.DEBUG, TAG,"Update CHAT  "+id+" is success");
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when Update CHAT success ");
            e.printStackTrace();
        }
    }

    public void updateNewPath(String newID, String path){
        try {
            // Stores the path on every news row with this new_id, where getNewImage reads it back.
            JSONObject update = new JSONObject();
            update.put("image_path", path);
            ContentValues values = tools.jsonObjectToContentValues(update);
            String where = "new_id = ?";
            String args[] = {newID};
            database.update("news", values, where, args);
            tools.log(context, Log.DEBUG, TAG,"Update NEWS PATH  "+newID+" is success");
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when Update NEWS PATH success ");
            e.printStackTrace();
        }
    }

    public void updateChatPath(String chatID, String path){
        try {
            // Stores the path on every chat row with this chat_id, where getChatImage reads it
            // back.
            JSONObject update = new JSONObject();
            update.put("path_image", path);
            ContentValues values = tools.jsonObjectToContentValues(update);
            String where = "chat_id = ?";
            String args[] = {chatID};
            database.update("chat", values, where, args);
            tools.log(context, Log.DEBUG, TAG,"Update Chat PATH  "+chatID+" is success");
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when Update Chat PATH success ");
            e.printStackTrace();
        }
    }

    public void empRead(String groupID){
        try {
            // Sets emp_read to "y" for the whole group. Unlike userRead, it leaves user_read and
            // therefore both badge counts unchanged.
            JSONObject update = new JSONObject();
            update.put("emp_read", "y");
            ContentValues values = tools.jsonObjectToContentValues(update);
            String where = "chat_group_id = ?";
            String args[] = {groupID};
            database.update("chat", values, where, args);
            tools.log(context, Log.DEBUG, TAG,"Update CHAT  "+groupID+" is success");
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when Update CHAT success ");
            e.printStackTrace();
        }
    }

    public void updateBuddyAdmin(String groupID, String adminID) {
        try {
            // Only rewrites an existing admin row for the group. When none exists nothing changes,
            // and selectAdmin keeps returning "Auto" until insertAdmin adds a row.
            JSONObject update = new JSONObject();
            update.put("admin_id", adminID);
            ContentValues values = tools.jsonObjectToContentValues(update);
            String where = "group_id = ?";
            String args[] = {groupID};
            database.update("admin", values, where, args);
            tools.log(context, Log.DEBUG, TAG,"Update admin groupId "+groupID+" to "+adminID+" is success");
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when updateBuddyAdmin success ");
            e.printStackTrace();
        }
    }

    public void updateUserChatID(String chatID, String chatDate){
        try {
            // Gives the chat_id passed in to rows matched by chat_date, the same key that
            // updateUserChatSuccess uses. If two rows share a chat_date, both receive the same id.
            JSONObject update = new JSONObject();
            update.put("chat_id", chatID);
            ContentValues values = tools.jsonObjectToContentValues(update);
            String where = "chat_date = ?";
            String args[] = {chatDate};
            database.update("chat", values, where, args);
            tools.log(context, Log.DEBUG, TAG,"Update CHAT  "+chatID+" is success");
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when Update CHAT success ");
            e.printStackTrace();
        }
    }

    public void insertUserData(JSONObject data){
        try {
            // Inserts into user exactly as insertUser does, but logs through the single-argument
            // tools.log. SQLiteDatabase.insert reports failure by returning -1 rather than
            // throwing, and that result is not read, so only a JSONException reaches the catch.
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("user", null, values);
            tools.log("Insert user datas is success");
        } catch (JSONException e) {
            tools.log("Found the problem when insert user datas");
            e.printStackTrace();
        }
    }

    public String selectUUID(){
        // Returns uuid from the first row of the uuid table, or an empty string when the table has
        // no rows.
        String uuid = "";
        String[] colum = new String[] {
                "uuid",
        };
        Cursor cursor = database.query("uuid", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            uuid = cursor.getString(cursor.getColumnIndex("uuid"));
        }
        cursor.close();

        return uuid;
    }

    public boolean selectRule(){
        // Returns true whenever the rule table has any row. The accept value itself is never read,
        // so any inserted row counts.
        boolean rule = false;
        String[] colum = new String[] {
                "accept",
        };
        Cursor cursor = database.query("rule", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            rule = true;
        }
        cursor.close();

        return rule;
    }

    public String selectAdmin(String groupID){
        // Defaults to "Auto" when the group has no admin row. A row whose admin_id is NULL yields
        // null instead of the default.
        String admin = "Auto";
        String[] colum = new String[] {
                "admin_id",
        };

        String where = "group_id = ?";
        String args[] ={groupID};
        Cursor cursor = database.query("admin", colum,
                where, args, null, null, null ,null);

        if ( cursor.moveToNext() ) {
            admin = cursor.getString(cursor.getColumnIndex("admin_id"));
        }
        cursor.close();

        return admin;
    }

    public String selectGroupBadge(String groupID){
        // Counts the group's chat rows whose user_read is exactly "n"; null or any other value is
        // not counted. Counts above 9 collapse to "9+", so 12 unread rows give "9+" while 3 give
        // "3".
        int num = 0;
        String[] colum = new String[] {
                "user_read",
        };

        String where = "chat_group_id = ?";
        String args[] ={groupID};
        Cursor cursor = database.query("chat", colum,
                where, args, null, null, null ,null);

        // The counting is done in Java rather than with COUNT in SQL, so every row of the group is
        // read from the cursor.
        while ( cursor.moveToNext() ) {
            String userRead = cursor.getString(cursor.getColumnIndex("user_read"));
            if((userRead != null)&&(userRead.equals("n"))){
                num++;
            }
        }
        cursor.close();

        return (num > 9 ? "9+" : String.valueOf(num));
    }

    public String selectBadge(){
        // Applies the same count as selectGroupBadge to every chat row across all groups, with the
        // same "9+" cap.
        int num = 0;
        String[] colum = new String[] {
                "user_read",
        };
        Cursor cursor = database.query("chat", colum,
                null, null, null, null, null ,null);

        while ( cursor.moveToNext() ) {
            String userRead = cursor.getString(cursor.getColumnIndex("user_read"));
            if((userRead != null)&&(userRead.equals("n"))){
                num++;
            }
        }
        cursor.close();

        return (num > 9 ? "9+" : String.valueOf(num));
    }

    public String selectFCMToken(){
        // Reads only the first user row. It returns null when the table is empty or the column is
        // NULL.
        String token = null;
        String[] colum = new String[] {
                "fcm_token",
        };
        Cursor cursor = database.query("user", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            token = cursor.getString(cursor.getColumnIndex("fcm_token"));
        }
        cursor.close();

        return token;
    }

    public String selectUserImage(){
        // Reads picture from the first user row, or returns null when there is none.
        String image = null;
        String[] colum = new String[] {
                "picture",
        };
        Cursor cursor = database.query("user", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            image = cursor.getString(cursor.getColumnIndex("picture"));
        }
        cursor.close();

        return image;
    }

    public String selectUser(){
        // Reads user_name from the first user row; hasUser applies a stricter, non-empty test to
        // the same column.
        String userName = null;
        String[] colum = new String[] {
                "user_name",
        };
        Cursor cursor = database.query("user", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            userName = cursor.getString(cursor.getColumnIndex("user_name"));
        }
        cursor.close();

        return userName;
    }

    public String selectName(){
        // Reads name from the first user row, or returns null if the table is empty.
        String name = null;
        String[] colum = new String[] {
                "name",
        };
        Cursor cursor = database.query("user", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            name = cursor.getString(cursor.getColumnIndex("name"));
        }
        cursor.close();

        return name;
    }

    public String selectPassword(){
        // Returns the password column exactly as stored, taken from the first user row.
        String pass = null;
        String[] colum = new String[] {
                "password",
        };
        Cursor cursor = database.query("user", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            pass = cursor.getString(cursor.getColumnIndex("password"));
        }
        cursor.close();

        return pass;
    }

    public String selectTel(){
        // Reads tel from the first user row. This is the user's own number, unlike
        // selectChatTelNumber, which reads chat_list.
        String tel = null;
        String[] colum = new String[] {
                "tel",
        };
        Cursor cursor = database.query("user", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            tel = cursor.getString(cursor.getColumnIndex("tel"));
        }
        cursor.close();

        return tel;
    }

    public void insertUUID(JSONObject data){
        try {
            // Adds one uuid row per call. selectUUID reads only the first row returned, so a later
            // insert need not change what it returns.
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("uuid", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert uuid datas is success : "+values);
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insert uuid datas");
            e.printStackTrace();
        }
    }

    public void insertRule(JSONObject data){
        try {
            // Any row inserted here makes selectRule return true from then on, whatever accept
            // holds.
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("rule", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert RULE datas is success : "+values);
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insert RULE datas");
            e.printStackTrace();
        }
    }

    public void insertUser(JSONObject data){
        try {
            // Rows in user are read back by the select methods from the first row only, so
            // inserting a second user row does not change what they return.
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("user", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert User datas is success");
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insert User datas");
            e.printStackTrace();
        }
    }

    public void insertChat(JSONObject data){
        try {
            // Rows added here are later matched by chat_id, chat_date or chat_group_id in the
            // update, select and delete methods, and by chat_receive_date in the duplicate checks.
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("chat", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert Chat datas is success : "+values);
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insert Chat datas");
            e.printStackTrace();
        }
    }

    public void insertAdmin(JSONObject data){
        try {
            // Adds a group's admin row. selectAdmin and hasBuddyAdmin read only the first matching
            // row, so a second insert for the same group_id may be ignored by them.
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("admin", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert insertAdmin is success : "+values);
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insertAdmin datas");
            e.printStackTrace();
        }
    }

    public void insertNews(JSONObject data){
        try {
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("news", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert News datas is success : "+values);
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insert News datas");
            e.printStackTrace();
        }
    }

    public void insertChatList(JSONObject data){
        try {
            // selectChatList, selectFirstMessage, selectChatName, selectChatTelNumber and
            // selectHowToPayment read back the rows added here, matching on chat_list_id.
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("chat_list", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert ChatList datas is success : "+values);
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insert ChatList datas");
            e.printStackTrace();
        }
    }

    public void insertGroup(JSONObject data){
        try {
            // selectGroup reads these product_group rows and attaches each group's product_set
            // rows under "products".
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("product_group", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert group datas is success : "+values);
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insert group datas");
            e.printStackTrace();
        }
    }

    public void insertProduct(JSONObject data){
        try {
            // selectProduct returns these product_set rows for the group whose product_group_id
            // they carry.
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("product_set", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert prod datas is success : "+values);
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insert prod datas");
            e.printStackTrace();
        }
    }

    public void insertBlockNotification(JSONObject data){
        try {
            // A row here for a chat_id makes hasBlockNotification return true until
            // deleteNotification removes it.
            ContentValues values = tools.jsonObjectToContentValues(data);
            database.insert("chat_notification", null, values);
            tools.log(context, Log.DEBUG, TAG,"Insert BlockNotification datas is success : "+values);
        } catch (JSONException e) {
            tools.log(context, Log.DEBUG, TAG,"Found the problem when insert BlockNotification datas");
            e.printStackTrace();
        }
    }

//SELECT
    public boolean hasUser(){
        // Starts true and is cleared when there is no user row, or when the first row's user_name
        // is null or empty. A row with user_name "" therefore gives false.
        boolean hasUser = true;
        String[] colum = new String[] {
                "user_name",
        };
        Cursor cursor = database.query("user", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            String userName = cursor.getString(cursor.getColumnIndex("user_name"));
            if((userName == null)||(userName.equals(""))){
                hasUser = false;
            }
        }else{
            hasUser = false;
        }
        cursor.close();

        return hasUser;
    }

    public boolean hasBuddyAdmin(String groupID){
        // Applies the same test to the group's first admin row: the result is true only for a
        // non-empty admin_id.
        boolean hasAdmin = true;
        String[] colum = new String[] {
                "admin_id",
        };

        String where = "group_id = ?";
        String args[] ={groupID};
        Cursor cursor = database.query("admin", colum,
                where, args, null, null, null ,null);

        if ( cursor.moveToNext() ) {
            String adminId = cursor.getString(cursor.getColumnIndex("admin_id"));
            if((adminId == null)||(adminId.equals(""))){
                hasAdmin = false;
            }
        }else{
            hasAdmin = false;
        }
        cursor.close();

        return hasAdmin;
    }

    public boolean fcmHasUpdate(){
        // Returns true only when the first user row has update_fcm exactly "n". A missing row, a
        // NULL value or any other value such as "y" gives false.
        boolean hasUpdate = true;
        String[] colum = new String[] {
                "update_fcm",
        };
        Cursor cursor = database.query("user", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            String status = cursor.getString(cursor.getColumnIndex("update_fcm"));
            if((status == null)||(!status.equals("n"))){
                hasUpdate = false;
            }
        }else{
            hasUpdate = false;
        }
        cursor.close();

        return hasUpdate;
    }

    public boolean hasChatListID(String chatListID){
        // The query already matches on chat_list_id, so a row found normally means true. An empty
        // chatListID that matches a stored empty id still gives false because of the emptiness
        // check.
        boolean found = true;
        String[] colum = new String[] {
                "chat_list_id",
        };
        String where = "chat_list_id = ?";
        String args[] ={chatListID};

        Cursor cursor = database.query("chat_list", colum,
                where, args, null, null, null ,null);

        if ( cursor.moveToNext() ) {
            String chatListId = cursor.getString(cursor.getColumnIndex("chat_list_id"));
            if((chatListId == null)||(chatListId.equals(""))){
                found = false;
            }
        }else{
            found = false;
        }
        cursor.close();

        return found;
    }

    public boolean hasChatID(String chatID){
        // Besides the SQL match, the stored id read back must be non-empty and must equal chatID
        // by Java string comparison. A row the database accepted whose text differs after reading
        // therefore counts as not found.
        boolean found = true;
        String[] colum = new String[] {
                "chat_id",
        };
        String where = "chat_id = ?";
        String args[] ={chatID};

        Cursor cursor = database.query("chat", colum,
                where, args, null, null, null ,null);

        if ( cursor.moveToNext() ) {
            String storedChatId = cursor.getString(cursor.getColumnIndex("chat_id"));
            if((storedChatId == null)||(storedChatId.equals(""))||(!storedChatId.equals(chatID))){
                found = false;
            }
        }else{
            found = false;
        }
        cursor.close();

        return found;
    }

    public List<JSONObject> selectNews(){
        // Returns every news row, without ORDER BY, as JSON objects with the same four keys that
        // getNew uses. A row whose JSON building fails is left out of the list.
        List<JSONObject> datas = new ArrayList<JSONObject>();
        String[] colum = new String[] {
                "type",
                "new_id",
                "new_date",
                "image",
        };
        Cursor cursor = database.query("news", colum,
                null, null, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                String id = cursor.getString(cursor.getColumnIndex("new_id"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                String newDate = cursor.getString(cursor.getColumnIndex("new_date"));
                try{
                    JSONObject news = new JSONObject();
                    news.put("new_id", id);
                    news.put("type", type);
                    news.put("image", image);
                    news.put("new_date", newDate);

                    datas.add(news);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return datas;
    }

    public List<JSONObject> selectChatList(){
        // Returns every chat_list row as one JSONObject, including chat_off. The locals are reset
        // to null for each row, so no value carries over from the previous row.
        List<JSONObject> datas = new ArrayList<JSONObject>();
        String[] colum = new String[] {
                "chat_list_id",
                "name",
                "picture",
                "chat_picture",
                "first_message",
                "payment",
                "tel",
                "chat_off",
        };
        Cursor cursor = database.query("chat_list", colum,
                null, null, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                JSONObject chatList = null;
                String  chatListID = null,
                        name = null,
                        pic = null,
                        chatPic = null,
                        firstMessage = null,
                        payment = null,
                        tel = null;

                try{
                    chatList = new JSONObject();
                    chatListID = cursor.getString(cursor.getColumnIndex("chat_list_id"));
                    name = cursor.getString(cursor.getColumnIndex("name"));
                    pic = cursor.getString(cursor.getColumnIndex("picture"));
                    chatPic = cursor.getString(cursor.getColumnIndex("chat_picture"));
                    tel = cursor.getString(cursor.getColumnIndex("tel"));
                    firstMessage = cursor.getString(cursor.getColumnIndex("first_message"));
                    payment = cursor.getString(cursor.getColumnIndex("payment"));

                    chatList.put("chat_off", cursor.getString(cursor.getColumnIndex("chat_off")));
                    chatList.put("chat_list_id", chatListID);
                    chatList.put("name", name);
                    chatList.put("picture", pic);
                    chatList.put("chat_picture", chatPic);
                    chatList.put("tel", tel);
                    chatList.put("first_message", firstMessage);
                    chatList.put("payment",payment);

                    datas.add(chatList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            cursor.close();
        }

        return datas;
    }

    public boolean hasCardMessage(String chatID){
        // Looks only at the earliest row, by ascending chat_date, with this chat_id. The result is
        // true when that row's type is "cards" and its message passes tools.checkNotNull.
        String  cardMessage = null,
                type = null;
        boolean hasMessage = false;

        String[] colum = new String[] {
                "chat_group_id",
                "chat_id",
                "type",
                "message",
        };
        String where = "chat_id = ?";
        String args[] ={chatID};
        Cursor cursor = database.query("chat", colum,
                where, args, null, null, "chat_date ASC" ,null);
        if (cursor != null){
            if(cursor.moveToFirst()){
                type = cursor.getString(cursor.getColumnIndex("type"));
                cardMessage = cursor.getString(cursor.getColumnIndex("message"));
                if((type.equals("cards"))&&
                        (tools.checkNotNull(cardMessage))){
                    hasMessage = true;
                }
            }

            cursor.close();
        }

        return hasMessage;
    }

    public List<JSONObject> selectChat(String chatGroupID){
        List<JSONObject> datas = new ArrayList<JSONObject>();
        String  chatGroupId = null,
                chatID = null,
                chatDate = null,
                comeFrom = null,
                type = null,
                linkImage = null,
                empName = null,
                empImage = null,
                empRead = null,
                url = null,
                userRead = null,
                productID = null;
        String message = null;
        // Holds the text or image link of the last employee row added. It is shared across the
        // whole walk, so every employee row is compared against it, and it starts empty.
        String lastMessage = "";
        // These locals are declared outside the loop and overwritten on each row, so each
        // JSONObject gets the current row's values before the next row replaces them.
        byte[] blobImage = null;
        String[] colum = new String[] {
                "chat_group_id",
                "chat_id",
                "chat_date",
                "come_from",
                "type",
                "message",
                "product_id",
                "link_image",
                "blob_image",
                "emp_name",
                "emp_image",
                "emp_read",
                "url",
                "user_read",
                "send_success",
        };
        String where = "chat_group_id = ?";
        String args[] ={chatGroupID};
        Cursor cursor = database.query("chat", colum,
                where, args, null, null, "chat_date ASC" ,null);
        if (cursor != null){
            // moveToLast returns false for an empty result, which skips the loop and leaves the
            // list empty.
            if(cursor.moveToLast()){
                do {
                    // Rows are read from the newest chat_date backwards, so the list comes out
                    // newest first. A row is kept only when its chat_date, read as a long, is not
                    // after the current time in whole seconds. For example, currentTimeMillis
                    // 5,000,999 gives 5,000: rows dated 5,000 or earlier are listed, while rows
                    // dated 5,001 or later stay hidden until that second has come.
                    if(cursor.getLong(cursor.getColumnIndex("chat_date")) <= (System.currentTimeMillis()/1000)){
                        try {
                            JSONObject chat = new JSONObject();
                            chatGroupId = cursor.getString(cursor.getColumnIndex("chat_group_id"));
                            chatID = cursor.getString(cursor.getColumnIndex("chat_id"));
                            chatDate = cursor.getString(cursor.getColumnIndex("chat_date"));
                            comeFrom = cursor.getString(cursor.getColumnIndex("come_from"));
                            type = cursor.getString(cursor.getColumnIndex("type"));
                            message = cursor.getString(cursor.getColumnIndex("message"));
                            linkImage = cursor.getString(cursor.getColumnIndex("link_image"));
                            // The blob is placed into the JSON as the byte array itself rather
                            // than as text.
                            blobImage = cursor.getBlob(cursor.getColumnIndex("blob_image"));
                            empRead = cursor.getString(cursor.getColumnIndex("emp_read"));
                            empName = cursor.getString(cursor.getColumnIndex("emp_name"));
                            empImage = cursor.getString(cursor.getColumnIndex("emp_image"));
                            url = cursor.getString(cursor.getColumnIndex("url"));
                            userRead = cursor.getString(cursor.getColumnIndex("user_read"));
                            productID = cursor.getString(cursor.getColumnIndex("product_id"));

                            chat.put("chat_group_id", chatGroupId);
                            chat.put("chat_id", chatID);
                            chat.put("chat_date", chatDate);
                            chat.put("come_from", comeFrom);
                            chat.put("type", type);
                            chat.put("message", message);
                            chat.put("link_image", linkImage);
                            chat.put("blob_image", blobImage);
                            chat.put("emp_name", empName);
                            chat.put("emp_image", empImage);
                            chat.put("emp_read", empRead);
                            chat.put("url", url);
                            chat.put("user_read", userRead);
                            chat.put("product_id", productID);

                            // Employee rows are skipped when they repeat the last added text or image;
                            // other rows are skipped when their image link is local (no "http").
                            boolean add = false;
                            // Walking newest first, the rows emp "hi", user "ok", emp "hi" keep
                            // the first two and drop the third, because user rows do not change
                            // lastMessage. An employee row with neither text nor link is dropped.
                            if(comeFrom.equals("emp")){
                                if(tools.checkNotNull(lastMessage)){
                                    // Text takes priority: a row that has a message is compared by
                                    // its text, and only a row without text falls back to its
                                    // image link.
                                    if(tools.checkNotNull(message)){
                                        if(!lastMessage.equals(message)){
                                            add = true;
                                            lastMessage = message;
                                        }
                                    }else if(tools.checkNotNull(linkImage)){
                                        if(!lastMessage.equals(linkImage)){
                                            add = true;
                                            lastMessage = linkImage;
                                        }
                                    }
                                }else{
                                    if(tools.checkNotNull(message)){
                                        add = true;
                                        lastMessage = message;
                                    }else if(tools.checkNotNull(linkImage)){
                                        add = true;
                                        lastMessage = linkImage;
                                    }
                                }
                            }else if(tools.checkNotNull(linkImage)){
                                // indexOf finds "http" anywhere in the link, so links using either
                                // the http or the https scheme pass. A link with no such substring
                                // is dropped.
                                if (linkImage.indexOf("http") != -1){
                                    add = true;
                                }
                            }else{
                                // Rows that are not from an employee and have no image link are
                                // always kept.
                                add = true;
                            }

                            if(add){
                                datas.add(chat);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToPrevious());
            }

            cursor.close();
        }

        return datas;
    }

    public List<JSONObject> selectProductList(String setID){
        // Matches product_list rows by product_set_id and returns each row's five columns. Unlike
        // selectGroup, it attaches nothing nested.
        List<JSONObject> datas = new ArrayList<JSONObject>();
        String[] colum = new String[] {
                "product_set_id",
                "product_list_id",
                "name",
                "remark",
                "status",
        };
        String where = "product_set_id = ?";
        String args[] ={setID};
        Cursor cursor = database.query("product_list", colum,
                where, args, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                String productSetId = cursor.getString(cursor.getColumnIndex("product_set_id"));
                String productListId = cursor.getString(cursor.getColumnIndex("product_list_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String remark = cursor.getString(cursor.getColumnIndex("remark"));
                try{
                    JSONObject prods = new JSONObject();
                    prods.put("product_set_id", productSetId);
                    prods.put("product_list_id", productListId);
                    prods.put("name", name);
                    prods.put("status", status);
                    prods.put("remark", remark);

                    datas.add(prods);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return datas;
    }

    public List<JSONObject> selectGroup(){
        List<JSONObject> datas = new ArrayList<JSONObject>();
        String[] colum = new String[] {
                "product_group_id",
                "name",
                "detail",
                "status",
        };
        Cursor cursor = database.query("product_group", colum,
                null, null, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                String productGroupId = cursor.getString(cursor.getColumnIndex("product_group_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String detail = cursor.getString(cursor.getColumnIndex("detail"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                try{
                    JSONObject group = new JSONObject();
                    group.put("product_group_id", productGroupId);
                    group.put("name", name);
                    group.put("detail", detail);
                    group.put("status", status);
                    // Runs a separate product_set query for each group while the group cursor is
                    // still open, so n groups cost n+1 queries.
                    group.put("products", selectProduct(productGroupId));

                    datas.add(group);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return datas;
    }

    public List<JSONObject> selectProduct(String groupId){
        // product_group_id is requested, but the JSON takes the value from groupId. That equals
        // the column for every row the where clause matches.
        List<JSONObject> datas = new ArrayList<JSONObject>();
        String[] colum = new String[] {
                "product_set_id",
                "product_group_id",
                "name",
                "detail",
                "active",
        };
        String where = "product_group_id = ?";
        String args[] ={groupId};
        Cursor cursor = database.query("product_set", colum,
                where, args, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                String productSetId = cursor.getString(cursor.getColumnIndex("product_set_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String detail = cursor.getString(cursor.getColumnIndex("detail"));
                String active = cursor.getString(cursor.getColumnIndex("active"));
                try{
                    JSONObject productSet = new JSONObject();
                    productSet.put("product_group_id", groupId);
                    productSet.put("product_set_id", productSetId);
                    productSet.put("name", name);
                    productSet.put("detail", detail);
                    productSet.put("active", active);

                    datas.add(productSet);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return datas;
    }

    public String selectFirstMessage(String chatListID){
        // Loops over all matching rows and keeps the last one's first_message. The result is ""
        // when nothing matches and null if the column is NULL.
        String firstMessage = "";
        String[] colum = new String[] {
                "chat_list_id",
                "first_message",
        };
        String where = "chat_list_id = ?";
        String args[] ={chatListID};
        Cursor cursor = database.query("chat_list", colum,
                where, args, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                firstMessage = cursor.getString(cursor.getColumnIndex("first_message"));
            }
            cursor.close();
        }

        return firstMessage;
    }

    public boolean checkDuplicateChatText(String timeReceive, String message) {
        // Returns true when no chat row has both this chat_receive_date and this message, and
        // false once such a row exists. It also stays true if the query yields no cursor; for
        // example, with a stored row (date "100", message "ok"), the call ("100", "ok") returns
        // false.
        boolean duplicate = true;
        String[] colum = new String[] {
                "chat_id",
                "chat_receive_date",
        };

        String where = "chat_receive_date = ? AND " +
                "message = ?";

        String args[] ={timeReceive, message};
        Cursor cursor = database.query("chat", colum,
                where, args, null,null,
                null, null);

        if(cursor != null) {
            duplicate = !cursor.moveToFirst();
            cursor.close();
        }
        return duplicate;
    }

    public boolean checkDuplicateChatImage(String timeReceive, String image) {
        // Follows the same rule as checkDuplicateChatText, with link_image in place of message:
        // true means no row pairs this receive date with this image link.
        boolean duplicate = true;
        String[] colum = new String[] {
                "chat_id",
                "chat_receive_date",
        };

        String where = "chat_receive_date = ? AND " +
                "link_image = ?";

        String args[] ={timeReceive, image};
        Cursor cursor = database.query("chat", colum,
                where, args, null,null,
                null, null);

        if(cursor != null) {
            duplicate = !cursor.moveToFirst();
            cursor.close();
        }
        return duplicate;
    }

    public String selectChatName(String chatListID){
        // Keeps the name from the last matching chat_list row, or returns "" when none matches.
        String name = "";
        String[] colum = new String[] {
                "name",
        };
        String where = "chat_list_id = ?";
        String args[] ={chatListID};
        Cursor cursor = database.query("chat_list", colum,
                where, args, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                name = cursor.getString(cursor.getColumnIndex("name"));
            }
            cursor.close();
        }

        return name;
    }

    public String selectChatTelNumber(String chatListID){
        // Keeps the tel from the last matching chat_list row, or returns "" when none matches.
        String tel = "";
        String[] colum = new String[] {
                "tel",
        };
        String where = "chat_list_id = ?";
        String args[] ={chatListID};
        Cursor cursor = database.query("chat_list", colum,
                where, args, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                tel = cursor.getString(cursor.getColumnIndex("tel"));
            }
            cursor.close();
        }

        return tel;
    }

    public String selectHowToPayment(String chatListID){
        // Keeps payment from the last matching chat_list row, or returns "" when none matches.
        String payment= "";
        String[] colum = new String[] {
                "chat_list_id",
                "payment",
        };
        String where = "chat_list_id = ?";
        String args[] ={chatListID};
        Cursor cursor = database.query("chat_list", colum,
                where, args, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                payment= cursor.getString(cursor.getColumnIndex("payment"));
            }
            cursor.close();
        }

        return payment;
    }

    public List<String> selectBoards(String chatGroupId){
        // In LIKE the underscore matches any single character, so the pattern takes every chat_id
        // that starts with "board" followed by at least one more character, such as "board_7" and
        // also "boards1". SQLite's LIKE ignores ASCII case by default, so "BOARD_7" matches too.
        List<String> boards = new ArrayList<>();
        String[] colum = new String[] {
                "chat_id",
                "chat_group_id"
        };
        String where = "chat_id LIKE ? AND chat_group_id = ?";
        String args[] ={"board_%", chatGroupId};
        Cursor cursor = database.query("chat", colum,
                where, args, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                String chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
                boards.add(chatId);
            }
            cursor.close();
        }

        return boards;
    }

    public boolean noChats(String groupID){
        // Returns true when the group has no chat rows. The loop visits every row only to clear
        // the flag, so the result is the same as a single moveToFirst check.
        boolean none = true;
        String[] colum = new String[] {
                "chat_id",
                "type",
        };
        String where = "chat_group_id = ?";
        String args[] ={groupID};
        Cursor cursor = database.query("chat", colum,
                where, args, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
              none = false;
            }
            cursor.close();
        }

        return none;
    }

    public boolean hasBlockNotification(String chatID){
        // Returns true if any chat_notification row has this chat_id, as written by
        // insertBlockNotification.
        boolean found = false;
        String[] colum = new String[] {
                "chat_id",
        };
        String where = "chat_id = ?";
        String args[] ={chatID};
        Cursor cursor = database.query("chat_notification", colum,
                where, args, null, null, null ,null);
        if(cursor != null){
            while ( cursor.moveToNext() ) {
                found = true;
            }
            cursor.close();
        }

        return found;
    }

    public void updatePhoto(byte[] photo){
        // Writes the blob to every user row; selectPhoto reads it back from the first row.
        ContentValues values = new ContentValues();
        values.put("photo", photo);
        database.update("user", values, null, null);
    }

    public byte[] selectPhoto(){
        // Returns null when the user table is empty or photo is NULL.
        byte[] photo = null;
        String[] colum = new String[] {
                "photo",
        };
        Cursor cursor = database.query("user", colum,
                null, null, null, null, null ,null);
        if ( cursor.moveToNext() ) {
            photo = cursor.getBlob(cursor.getColumnIndex("photo"));

        }
        cursor.close();

        return photo;
    }

    public void deleteBroadcast(){
        // Uses the same LIKE pattern as selectBoards, but across every group, removing all
        // matching chat rows in one statement.
        database.delete("chat", "chat_id LIKE 'board_%'", null);
        tools.log(context, Log.DEBUG, TAG,"Delete  Boardcast is success");

    }


    public void deleteNotification(String chatID){
        // String.valueOf turns a null chatID into the text "null", so a null argument deletes only
        // rows whose chat_id is that literal text.
        database.delete("chat_notification", "chat_id = ?", new String[]{String.valueOf(chatID)});
        tools.log(context, Log.DEBUG, TAG,"Delete  Notification is success");
    }

    public void deleteChat(String chatId){
        // Removes every chat row with this chat_id; the trailing space in the clause has no effect
        // on the SQL.
        String where = "chat_id = ? ";
        database.delete("chat", where, new String[]{chatId});
        tools.log(context, Log.DEBUG, TAG,"Delete  chatId "+chatId+" is success");
    }

    public void deleteNew(String newID){
        // As in deleteNotification, a null newID becomes the text "null" before binding.
        database.delete("news", "new_id = ?", new String[]{String.valueOf(newID)});
        tools.log(context, Log.DEBUG, TAG,"Delete  NewID "+newID+" is success");
    }

    public void deleteAdmin(String groupId){
        // Once the row is gone, selectAdmin returns "Auto" and hasBuddyAdmin returns false for
        // this group.
        database.delete("admin", "group_id = ?", new String[]{String.valueOf(groupId)});
        tools.log(context, Log.DEBUG, TAG,"Delete  status done is success");
    }

}
