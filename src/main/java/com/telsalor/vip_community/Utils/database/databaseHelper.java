/*
 * Opens and versions the local SQLite file vip888.db and holds the table and column names that
 * other code uses to read and write it. getHelper hands out one shared instance. The
 * SQLiteOpenHelper base calls onConfigure first. It then calls onCreate on a new file, or
 * onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION. onCreate
 * declares every table in its current form, and onUpgrade brings an older file to that form one
 * step at a time.
 */
package com.telsalor.vip_community.Utils.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class databaseHelper extends SQLiteOpenHelper {

    /**
     * The single instance handed out by getHelper. It is built on the first call with the context
     * given then, and contexts passed on later calls are ignored.
     */
    private static databaseHelper instance;

    /**
     * Raising this makes the base class call onUpgrade on existing files with their stored number.
     * New installs run only onCreate, so a schema change must go into onCreate and also into a new
     * step in onUpgrade.
     */
    public static final int DATABASE_VERSION = 12;

    /**
     * Changing the name makes the helper open a new, empty file instead of upgrading the old one.
     */
    public static final String DATABASE_NAME = "vip888.db";

    /**
     * synchronized, so two threads making the first call at the same moment cannot each build a
     * helper.
     */
    public static synchronized databaseHelper getHelper(Context context){
        if(instance == null){
            instance = new databaseHelper(context);
        }
        return instance;
    }

    // table
    public static final String TABLE_UUID = "uuid";
    public static final String TABLE_RULE = "rule";
    public static final String TABLE_ADMIN = "admin";
    public static final String TABLE_USER = "user";
    public static final String TABLE_CHAT = "chat";
    public static final String TABLE_GROUP = "product_group";
    public static final String TABLE_NOTIFICATION = "chat_notification";
    public static final String TABLE_PRODUCT_SET = "product_set";
    public static final String TABLE_PRODUCT_LIST = "product_list";
    public static final String TABLE_CHAT_LIST = "chat_list";
    public static final String TABLE_NEWS = "news";

    // columns in uuid
    public static final String TABLE_UUID_UUID = "uuid";

    // columns in rule
    public static final String TABLE_RULE_ACCEPT = "accept";

    // columns in Admin
    public static final String TABLE_ADMIN_ID = "admin_id";
    public static final String TABLE_ADMIN_GROUP_ID = "group_id";

    // columns in user
    public static final String TABLE_USER_ID = "user_id";
    /**
     * Several column constants share a value, such as "name", "picture", "tel", "type", "status"
     * and "detail"; each is only a name within its own table.
     */
    public static final String TABLE_USER_USER_NAME = "user_name";
    public static final String TABLE_USER_PASSWORD = "password";
    public static final String TABLE_USER_FCM_TOKEN = "fcm_token";
    public static final String TABLE_USER_FCM_TOKEN_UPDATE = "update_fcm";
    public static final String TABLE_USER_NAME = "name";
    public static final String TABLE_USER_TEL = "tel";
    public static final String TABLE_USER_IMAGE = "image";
    public static final String TABLE_USER_USER_PICTURE = "picture";
    public static final String TABLE_USER_PHOTO = "photo";

    // columns in chat
    public static final String TABLE_CHAT_GROUP_ID = "chat_group_id";
    public static final String TABLE_CHAT_ID = "chat_id";
    public static final String TABLE_CHAT_DATE = "chat_date";
    public static final String TABLE_CHAT_RECEIVE_DATE = "chat_receive_date";
    public static final String TABLE_CHAT_FROM = "come_from";
    public static final String TABLE_CHAT_TYPE = "type";
    public static final String TABLE_CHAT_MESSAGE = "message";
    public static final String TABLE_CHAT_LINK_IMAGE = "link_image";
    /**
     * Declared TEXT in the chat table, yet SQLite keeps a blob written here as a blob, since
     * column affinity does not convert BLOB values.
     */
    public static final String TABLE_CHAT_BLOB_IMAGE = "blob_image";
    public static final String TABLE_CHAT_USER_SEND_SUCCESS = "send_success";
    public static final String TABLE_CHAT_EMPLOYEE_NAME = "emp_name";
    public static final String TABLE_CHAT_EMPLOYEE_IMAGE = "emp_image";
    public static final String TABLE_CHAT_URL = "url";
    public static final String TABLE_CHAT_USER_READ = "user_read";
    public static final String TABLE_CHAT_PATH = "path_image";
    public static final String TABLE_CHAT_PRODUCTID = "product_id";
    public static final String TABLE_CHAT_EMPLOYEE_READ = "emp_read";

    // columns in product_group
    public static final String TABLE_GROUP_ID = "product_group_id";
    public static final String TABLE_GROUP_NAME = "name";
    public static final String TABLE_GROUP_DETAIL = "detail";
    public static final String TABLE_GROUP_STATUS = "status";

    // columns in Notification_chat
    public static final String TABLE_NOTIFICATION_CHAT_ID = "chat_id";

    // columns in product_set
    public static final String TABLE_PRODUCT_SET_GROUP_ID = "product_group_id";
    public static final String TABLE_PRODUCT_SET_ID = "product_set_id";
    public static final String TABLE_PRODUCT_SET_NAME = "name";
    public static final String TABLE_PRODUCT_SET_DETAIL = "detail";
    public static final String TABLE_PRODUCT_SET_ACTIVE = "active";

    // columns in product_list
    public static final String TABLE_PRODUCT_LIST_SET_ID = "product_set_id";
    public static final String TABLE_PRODUCT_LIST_ID = "product_list_id";
    public static final String TABLE_PRODUCT_LIST_NAME = "name";
    public static final String TABLE_PRODUCT_LIST_STATUS = "status";
    public static final String TABLE_PRODUCT_LIST_REMARK = "remark";

    // columns in chat_list
    public static final String TABLE_CHAT_LIST_ID = "chat_list_id";
    public static final String TABLE_CHAT_LIST_NAME = "name";
    public static final String TABLE_CHAT_LIST_PICTURE = "picture";
    public static final String TABLE_CHAT_LIST_CHAT_PICTURE = "chat_picture";
    public static final String TABLE_CHAT_LIST_FIRST_MESSAGE = "first_message";
    public static final String TABLE_CHAT_LIST_PAYMENT = "payment";
    public static final String TABLE_CHAT_LIST_ADMIN_REQUEST = "admin_request";
    public static final String TABLE_CHAT_LIST_CHAT_OFF = "chat_off";
    public static final String TABLE_CHAT_LIST_TEL = "tel";

    // columns in news
    public static final String TABLE_NEWS_PATH = "image_path";
    public static final String TABLE_NEWS_IMAGE = "image";
    public static final String TABLE_NEWS_ID = "new_id";
    public static final String TABLE_NEWS_TYPE = "type";
    public static final String TABLE_NEWS_DATE = "new_date";


    /**
     * A null cursor factory means the default cursors are used.
     */
    public databaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement here uses IF NOT EXISTS, so onCreate can run again on a file that
        // already has tables, as the version 12 step does, and it then adds only the missing ones.
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_UUID + "` ( `" + TABLE_UUID_UUID + "` TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_RULE + "` ( `" + TABLE_RULE_ACCEPT + "` TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_ADMIN + "` ( `" + TABLE_ADMIN_ID + "` TEXT, `" + TABLE_ADMIN_GROUP_ID + "` TEXT ); ");
        // user_type is created by its literal name and has no constant. photo is the only column
        // in any table declared BLOB; all the others are TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_USER + "` ( `" + TABLE_USER_ID + "` TEXT, `" + TABLE_USER_USER_NAME + "` TEXT, `"  + TABLE_USER_PASSWORD + "` TEXT, `" + TABLE_USER_FCM_TOKEN + "` TEXT, `" + TABLE_USER_NAME + "` TEXT, `" + TABLE_USER_TEL + "` TEXT, `user_type` TEXT, `" + TABLE_USER_FCM_TOKEN_UPDATE + "` TEXT, `" + TABLE_USER_IMAGE + "` TEXT, `" + TABLE_USER_USER_PICTURE + "` TEXT, `" + TABLE_USER_PHOTO + "` BLOB ); ");
        // This column list must match the one in the version 11 step of onUpgrade, which rebuilds
        // the chat table with the same statement.
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_CHAT + "` ( `" + TABLE_CHAT_GROUP_ID + "` TEXT, `" + TABLE_CHAT_ID + "` TEXT, `" + TABLE_CHAT_DATE + "` TEXT, `" + TABLE_CHAT_RECEIVE_DATE + "` TEXT, `" + TABLE_CHAT_FROM + "` TEXT, `" + TABLE_CHAT_TYPE + "` TEXT, `"  + TABLE_CHAT_MESSAGE + "` TEXT, `" + TABLE_CHAT_LINK_IMAGE + "` TEXT, `" + TABLE_CHAT_BLOB_IMAGE + "` TEXT, `" + TABLE_CHAT_USER_SEND_SUCCESS + "` TEXT, `" + TABLE_CHAT_EMPLOYEE_NAME + "` TEXT, `" + TABLE_CHAT_EMPLOYEE_IMAGE + "` TEXT, `" + TABLE_CHAT_URL +"` TEXT, `" + TABLE_CHAT_USER_READ + "` TEXT, `" + TABLE_CHAT_PATH + "` TEXT, `" + TABLE_CHAT_PRODUCTID + "` TEXT, `" + TABLE_CHAT_EMPLOYEE_READ + "` TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_GROUP + "` ( `" + TABLE_GROUP_ID + "` TEXT, `"  + TABLE_GROUP_NAME + "` TEXT, `"  + TABLE_GROUP_DETAIL + "` TEXT, `" + TABLE_GROUP_STATUS + "` TEXT ); ");
        // The column is spelled chat_ID here; SQLite matches column names without regard to case,
        // so TABLE_NOTIFICATION_CHAT_ID still names it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_NOTIFICATION + "` ( `chat_ID` TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_PRODUCT_SET + "` ( `" + TABLE_PRODUCT_SET_GROUP_ID + "` TEXT, `" + TABLE_PRODUCT_SET_ID + "` TEXT, `"  + TABLE_PRODUCT_SET_NAME + "` TEXT, `" + TABLE_PRODUCT_SET_DETAIL + "` TEXT, `" + TABLE_PRODUCT_SET_ACTIVE + "` TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_PRODUCT_LIST + "` ( `" + TABLE_PRODUCT_LIST_SET_ID + "` TEXT, `" + TABLE_PRODUCT_LIST_ID + "` TEXT, `"  + TABLE_PRODUCT_LIST_NAME + "` TEXT, `" + TABLE_PRODUCT_LIST_STATUS + "` TEXT, `" + TABLE_PRODUCT_LIST_REMARK + "` TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_CHAT_LIST + "` ( `" + TABLE_CHAT_LIST_ID + "` TEXT, `" + TABLE_CHAT_LIST_NAME + "` TEXT, `"  + TABLE_CHAT_LIST_PICTURE + "` TEXT, `"  + TABLE_CHAT_LIST_CHAT_PICTURE + "` TEXT, `" + TABLE_CHAT_LIST_FIRST_MESSAGE + "` TEXT, `" + TABLE_CHAT_LIST_PAYMENT + "` TEXT, `" + TABLE_CHAT_LIST_ADMIN_REQUEST + "` TEXT, `" + TABLE_CHAT_LIST_CHAT_OFF + "` TEXT, `" + TABLE_CHAT_LIST_TEL + "` TEXT ); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_NEWS + "` ( `" + TABLE_NEWS_ID + "` TEXT, `" + TABLE_NEWS_TYPE + "` TEXT, `" + TABLE_NEWS_DATE + "` TEXT, `"  + TABLE_NEWS_PATH + "` TEXT, `"  + TABLE_NEWS_IMAGE + "` TEXT ); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when oldVersion < N <= newVersion, in source order. For example, a file
        // at version 8 going to 12 runs the steps for 9, 11 and 12.
        if(oldVersion < 2 && newVersion >= 2) {
            // SQLite rejects ADD COLUMN for a column that already exists. The version test makes
            // each step run once per file, so this error does not arise.
            db.execSQL("ALTER TABLE " + TABLE_CHAT + " ADD COLUMN " + TABLE_CHAT_RECEIVE_DATE + " TEXT ");
        }
        if(oldVersion < 3 && newVersion >= 3) {
            db.execSQL("ALTER TABLE " + TABLE_NEWS + " ADD COLUMN " + TABLE_NEWS_PATH + " TEXT ");
            db.execSQL("ALTER TABLE " + TABLE_NEWS + " ADD COLUMN " + TABLE_NEWS_ID + " TEXT ");
        }
        if(oldVersion < 4 && newVersion >= 4) {
            db.execSQL("ALTER TABLE " + TABLE_CHAT + " ADD COLUMN " + TABLE_CHAT_PATH + " TEXT ");
        }
        if(oldVersion < 5 && newVersion >= 5) {
            // This step creates a whole table rather than adding a column; IF NOT EXISTS keeps it
            // from failing on a file that already has rule.
            db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_RULE + "` ( `" + TABLE_RULE_ACCEPT + "` TEXT ); ");
        }
        if(oldVersion < 6 && newVersion >= 6) {
            db.execSQL("ALTER TABLE " + TABLE_CHAT + " ADD COLUMN " + TABLE_CHAT_PRODUCTID + " TEXT ");
        }
        if(oldVersion < 7 && newVersion >= 7) {
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN " + TABLE_USER_IMAGE + " TEXT ");
        }
        if(oldVersion < 8 && newVersion >= 8) {
            db.execSQL("ALTER TABLE " + TABLE_USER + " ADD COLUMN " + TABLE_USER_USER_PICTURE + " TEXT ");
        }
        if(oldVersion < 9 && newVersion >= 9) {
            db.execSQL("ALTER TABLE " + TABLE_CHAT_LIST + " ADD COLUMN " + TABLE_CHAT_LIST_CHAT_PICTURE + " TEXT ");
        }
        if(oldVersion < 11 && newVersion >= 11) {
            // Dropping chat discards every stored chat row when a file moves past version 11. The
            // table comes back empty with the full column set, so the earlier chat column steps
            // leave no trace on such files.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
            db.execSQL("CREATE TABLE IF NOT EXISTS `" + TABLE_CHAT + "` ( `" + TABLE_CHAT_GROUP_ID + "` TEXT, `" + TABLE_CHAT_ID + "` TEXT, `" + TABLE_CHAT_DATE + "` TEXT, `" + TABLE_CHAT_RECEIVE_DATE + "` TEXT, `" + TABLE_CHAT_FROM + "` TEXT, `" + TABLE_CHAT_TYPE + "` TEXT, `"  + TABLE_CHAT_MESSAGE + "` TEXT, `" + TABLE_CHAT_LINK_IMAGE + "` TEXT, `" + TABLE_CHAT_BLOB_IMAGE + "` TEXT, `" + TABLE_CHAT_USER_SEND_SUCCESS + "` TEXT, `" + TABLE_CHAT_EMPLOYEE_NAME + "` TEXT, `" + TABLE_CHAT_EMPLOYEE_IMAGE + "` TEXT, `" + TABLE_CHAT_URL +"` TEXT, `" + TABLE_CHAT_USER_READ + "` TEXT, `" + TABLE_CHAT_PATH + "` TEXT, `" + TABLE_CHAT_PRODUCTID + "` TEXT, `" + TABLE_CHAT_EMPLOYEE_READ + "` TEXT ); ");
        }
        // product_set and product_list had other column names than their helpers use, so no row
        // could be stored in them; they are made again as onCreate now declares them.
        if(oldVersion < 12 && newVersion >= 12) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_SET);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_LIST);
            // Recreates the two dropped tables and any other table the file lacks; tables that
            // exist are left as they are.
            onCreate(db);
        }
    }

    /**
     * Reruns onUpgrade. Each of its steps needs oldVersion < N <= newVersion, so none runs when
     * oldVersion is above newVersion. A downgrade thus leaves the schema unchanged instead of
     * raising the base class's downgrade error.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Runs each time a connection opens, before onCreate, onUpgrade or onDowngrade, so foreign key
     * enforcement is already on during schema changes.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }
}
