/*
 * Shows one group chat: it renders the rows stored in the local database into a RecyclerView,
 * fetches newer rows through background tasks, and lets the user send text, gallery images and
 * camera photos. onCreate reads the intent extras, setdefaults wires the views and helper objects,
 * and checkChatList either renders the stored rows or starts a server fetch that later calls
 * receiveChatList. All rendering goes through setChatdatas on the UI thread, which hides the
 * spinner and then sends any message passed in the intent. Outgoing messages are stored, handed to
 * ChatTask and appended to the list. Incoming employee messages arrive as "CommandChat" local
 * broadcasts while the activity is started.
 */
package com.telsalor.vip_community.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.Chats.AdminTask;
import com.telsalor.vip_community.Utils.Chats.ChatRecyclerView;
import com.telsalor.vip_community.Utils.Chats.ChatTask;
import com.telsalor.vip_community.Utils.Chats.EmployeeView;
import com.telsalor.vip_community.Utils.Chats.GetBroadcastTask;
import com.telsalor.vip_community.Utils.Chats.GetChatsTask;
import com.telsalor.vip_community.Utils.Chats.RecyclerSet;
import com.telsalor.vip_community.Utils.Chats.TopMenuChat;
import com.telsalor.vip_community.Utils.Chats.UserReadTask;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    public final int REQUEST_CAMERA = 400;
    /**
     * Request codes that onActivityResult matches: TAKE_PHOTO for the camera intent and PICK_IMAGE
     * for the gallery chooser.
     */
    public final int TAKE_PHOTO = 401;
    public final int PICK_IMAGE = 402;
    /**
     * Passed to requestPermissions by both sharePicture and downloadPicture.
     */
    public final int REQUEST_STORAGE = 500;
    public final int REQUEST_STORAGE_SHARE = 501;
    /**
     * Set in onCreate, so it refers to the most recently created instance; opening a second chat
     * overwrites it.
     */
    public static Activity main;

    public Context mContext;
    private TextView title;
    private LinearLayout mainChat,send,picture,camera;
    public EditText message;
    private ScrollView scrollView;
    public LayoutInflater inflater;
    public JSONObject listView;
    /**
     * Filled from the intent's "id" extra in onCreate, and null if the extra is missing. Being
     * static, it holds the id of the newest instance, and every database and task call here is
     * scoped by it.
     */
    public static String groupChatID = "";
    private BottomSheetDialog bottomSheetDialog;
    private TopMenuChat topMenuChat;
    private ArrayList<String> blackList;

    /**
     * The bitmap last chosen in the full-screen dialog. sharePicture and downloadPicture read it
     * and do nothing while it is null.
     */
    public Bitmap focusImage;
    public static ChatActivity chatActivity;
    public ProgressBar progressBar;
    public vipDatabase sqlDB;

    public List<JSONObject> admins;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private EmployeeView employeeView;
    private ChatRecyclerView mAdapter;
    /**
     * The list handed to the adapter. setChatdatas fills it directly, and the append paths use its
     * size minus one as the inserted position.
     */
    private List<RecyclerSet> chatList;
    /**
     * Set once a server fetch has started, so updateChatList fetches at most once per instance.
     * SetListTask reads it when it runs and passes it as isRefresh, which clears the list before
     * refilling it.
     */
    private boolean updateList = false;

    public String chatName;
    public String userMessage;
    /**
     * Path of the temporary file the camera writes into. It is saved in onSaveInstanceState and
     * restored in onCreate so the photo can still be found if the activity is recreated while the
     * camera app is in front.
     */
    String currentPhotoPath;

    /**
     * Returns the static id, which is the group of the newest instance rather than of any
     * particular one.
     */
    public static String getGroupChatID() {
        return groupChatID;
    }

    /**
     * Loaded from sqlDB.selectAdmin in setdefaults and replaceable through setAdminID. Each
     * ChatTask reads it when it is created, so a change affects only messages sent afterwards.
     */
    public String adminID;

    /**
     * The order matters. The extras are read first because setdefaults uses groupChatID and
     * chatName. setdefaults must run before setEvents, checkChatList and checkNotification, since
     * those use the views, the adapter and topMenuChat that it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_chat);
        main = this;
        chatActivity = this;
        mContext = this;
        sqlDB = new vipDatabase(this);
        groupChatID = getIntent().getStringExtra("id");
        chatName = getIntent().getStringExtra("name");
        userMessage = getIntent().getStringExtra("message");
        listView = new JSONObject();
        // Restores the camera file path after recreation; the later TAKE_PHOTO result depends on
        // it.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
        }
        setdefaults();
        setEvents();
        checkChatList();
        topMenuChat.checkNotification();
        userRead();

    }

    /**
     * Decodes the camera file with inSampleSize 8, which divides each side by 8. A 4000x3000 photo
     * becomes 500x375, about 1/64 of the pixels. The path is cleared before decoding so the same
     * photo cannot be sent twice. Nothing is sent if the file is gone or decoding returns null.
     */
    private void setTakePhoto() {
        if (tools.checkNotNull(currentPhotoPath)) {
            String imgPath = currentPhotoPath;
            currentPhotoPath = null;
            File imgFile = new File(imgPath);

            if (imgFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                Bitmap photo = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                if (photo != null) {
                    receiveUserImage(photo);
                }
            }
        }
    }

    /**
     * Starts UserReadTask for this group. It runs on open and again after each employee message
     * that arrives by broadcast.
     */
    private void userRead(){
        UserReadTask userReadTask = new UserReadTask(mContext,sqlDB);
        userReadTask.setGroupChatID(groupChatID);
        userReadTask.execute();
    }


    /**
     * Runs only when sqlDB.noChats reports no rows for this group. It stores the group's first
     * message as an employee row stamped with the current time. It only stores the row; the row
     * appears when the database is read again.
     */
    private void checkFirstMessage(){
        if(sqlDB.noChats(groupChatID)){
            String message = sqlDB.selectFirstMessage(groupChatID);
            if(tools.checkNotNull(message)){
                update_employee_text_sql(message,tools.getCurrentDateTime());
            }
        }
    }
    /**
     * Builds the UI and its helpers. The layout manager stacks from the end, so the list opens
     * scrolled to the bottom with the newest rows visible. The adapter receives chatList itself
     * rather than a copy. getAdmins runs last, after adminID has been loaded from the database.
     */
    private void setdefaults() {
        chatList = new ArrayList<>();
        adminID = sqlDB.selectAdmin(groupChatID);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        title = (TextView)findViewById(R.id.title_text);
        title.setText(chatName);

        mainChat = (LinearLayout)findViewById(R.id.mainChat);
        send = (LinearLayout)findViewById(R.id.send);
        camera = (LinearLayout)findViewById(R.id.camera);
        picture = (LinearLayout)findViewById(R.id.picture);

        message = (EditText)findViewById(R.id.message);
        scrollView = (ScrollView)findViewById(R.id.scroll);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // TopMenuChat gets the window's root view, along with the database, the group id and the
        // "tel" extra.
        topMenuChat = new TopMenuChat(this,mContext,getWindow().getDecorView().getRootView());
        topMenuChat.setSqlDB(sqlDB);
        topMenuChat.setGroupChatID(groupChatID);
        topMenuChat.setAdminPhone(getIntent().getStringExtra("tel"));

        employeeView = new EmployeeView(mContext);
        employeeView.setChatActivity(chatActivity);
        employeeView.setInflater(inflater);
        employeeView.setSqlDB(sqlDB);
        employeeView.setMainChat(mainChat);

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new ChatRecyclerView(chatList,chatActivity);
        recyclerView.setAdapter(mAdapter);
        setEventScroll();
        getAdmins();
    }

    /**
     * Rebinds every row. It is used after an append-mode render, where the number of added rows
     * varies.
     */
    private void manageRecycler(){
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Starts AdminTask with the current adminID and group. setAdmins and setAdminID are this
     * class's setters for admin data.
     */
    private void getAdmins(){
        AdminTask adminTask = new AdminTask(chatActivity,mContext,sqlDB);
        adminTask.setAdminID(adminID);
        adminTask.setGroupChatID(groupChatID);
        adminTask.execute();
    }

    /**
     * Keeps the given list reference as is.
     */
    public void setAdmins(List<JSONObject> chatData){
        this.admins = chatData;
    }

    public void setAdminID(String id){
        this.adminID = id;
    }

    public String getAdminID(){
        return this.adminID;
    }

    /**
     * Camera, picture and message focus each close the top menu first. The send button goes
     * through clickSend.
     */
    private void setEvents(){
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topMenuChat.hideTopMenu();
                takePhoto();
            }
        });

        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topMenuChat.hideTopMenu();
                pickImage();
            }
        });

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickSend();
            }
        });
        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.isFocused()) {
                    topMenuChat.hideTopMenu();
                }
            }
        });
    }

    /**
     * Uses the focused view of the static chatActivity, not of the given context. Each link in the
     * chain is null-checked, so nothing happens when no view has focus.
     */
    public void hideKeyboardFrom(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm!=null)
            if(chatActivity!=null)
                if(chatActivity.getCurrentFocus()!=null)
                    if(chatActivity.getCurrentFocus().getWindowToken()!=null)
                        imm.hideSoftInputFromWindow(chatActivity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * mainChat is emptied first. With stored rows, the spinner hides at once and the rows are
     * rendered. With none, updateList is set so that updateChatList will not fetch again, the
     * first message is seeded, and GetChatsTask fetches. The spinner then stays visible until
     * setChatdatas runs.
     */
    private void checkChatList(){
        List<JSONObject> chatData = sqlDB.selectChat(groupChatID);
        mainChat.removeAllViews();

        if(chatData.size()>0){
            progressBar.setVisibility(View.GONE);
            new SetListTask(chatData).execute();
            // The stored rows may be only broadcasts or pushes: the server's list is fetched once.
            updateChatList();
        }else{
            updateList = true;
            checkFirstMessage();
            GetChatsTask getChatsTask = new GetChatsTask(chatActivity,mContext,sqlDB);
            getChatsTask.setGroupID(groupChatID);
            getChatsTask.execute();
        }
    }

    /**
     * doInBackground only calls setChatdatas, which posts its work to the UI thread. The
     * JSONObject it returns is empty, and onPostExecute ignores it.
     */
    public class SetListTask extends AsyncTask<Void, Void, JSONObject> {

        List<JSONObject> chatData;
        public SetListTask(List<JSONObject> chatData) {
            this.chatData = chatData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = new JSONObject();
            setChatdatas(chatData,updateList);
            return result;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(final JSONObject result) {

        }
    }

    public void receiveChatList(){
        // Also with no rows, so the load ends: the spinner goes and sendAutoMessage runs.
        List<JSONObject> chatData = sqlDB.selectChat(groupChatID);
        new SetListTask(chatData).execute();
    }

    /**
     * Walks chatData from its last index to its first and adds one row per entry with a non-empty
     * come_from. Entries with an empty come_from get neither a row nor a date header. The list is
     * cleared only when isRefresh is true; otherwise new rows are appended after the existing
     * ones.
     */
    public void setChatdatas(final List<JSONObject> chatData,final boolean isRefresh){
        chatActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String lastDate = "";

                if(isRefresh){
                    chatList.clear();
                }

                for (int i = chatData.size()-1; i >= 0; i--) {
                    RecyclerSet recyclerSet = new RecyclerSet(mContext);
                    recyclerSet.setSqlDB(sqlDB);
                    JSONObject chatRow = chatData.get(i);
                    String from = chatRow.optString("come_from");
                    // optLong gives 0 when chat_date is missing or not numeric, and the result is
                    // formatted as dd/MM/yyyy for the header comparison.
                    String date = tools.dateToNewFormat("dd/MM/yyyy",tools.strTimeStampToDate(chatRow.optLong("chat_date")));
                    if(tools.checkNotNull(from)){
                        //is new date
                        if(lastDate.equals("") || !lastDate.equals(date)){
                            recyclerSet.setType(recyclerSet.IS_DATE);
                            recyclerSet.setDate(date);
                            chatList.add(recyclerSet);
                            recyclerSet = new RecyclerSet(mContext);
                            recyclerSet.setSqlDB(sqlDB);
                            lastDate = date;
                        }

                        // Only "user" gives a user bubble; every other non-empty come_from is
                        // shown as an employee row.
                        if(from.equals("user")){
                            recyclerSet.setType(recyclerSet.IS_USER);
                            recyclerSet.setUserChat(chatRow);
                            chatList.add(recyclerSet);
                        }else{
                            recyclerSet.setType(recyclerSet.IS_EMPLOYEE);
                            recyclerSet.setEmployeeChat(chatRow);
                            chatList.add(recyclerSet);
                        }
                    }
                }

                if(isRefresh){
                    if(mAdapter!=null)mAdapter.notifyDataSetChanged();
                }else{
                    manageRecycler();
                }
                // Runs after every render, so sendAutoMessage is tried each time; it sends at most
                // once because it blanks userMessage.
                progressBar.setVisibility(View.GONE);
                sendAutoMessage();
            }
        });
    }

    private void setEventScroll(){

    }

    /**
     * Starts the chat fetch and the broadcast fetch together, at most once per instance, because
     * of the updateList guard.
     */
    public void updateChatList(){
        if(!updateList) {
            updateList = true;
            GetChatsTask getChatsTask = new GetChatsTask(chatActivity,mContext,sqlDB);
            getChatsTask.setGroupID(groupChatID);
            getChatsTask.execute();

            GetBroadcastTask broadcastTask = new GetBroadcastTask(chatActivity,mContext,sqlDB);
            broadcastTask.setGroupID(groupChatID);
            broadcastTask.execute();
        }
    }

    /**
     * Stores and shows the bot text with one shared timestamp, so the stored row and the displayed
     * row carry the same chat_id.
     */
    public void receiveBotText(String text){
        String dateTime = tools.getCurrentDateTime();
        update_employee_text_sql(text,dateTime);
        showEmployeeText(text,dateTime);
    }

    /**
     * The timestamp string is used as chat_id and as chat_date. The type is "image" only when the
     * whole text matches Patterns.WEB_URL: a message that is just a URL is stored as image, while
     * a URL inside a sentence stays text. On JSONException nothing is inserted and the error is
     * only logged.
     */
    public void update_employee_text_sql(String text,String date){
        JSONObject update_data = new JSONObject();
        try {
            update_data.put("chat_group_id", groupChatID);
            update_data.put("chat_id", date);
            update_data.put("chat_date", date);

            if(Patterns.WEB_URL.matcher(text).matches()){
                update_data.put("type", "image");
            }else{
                update_data.put("type", "text");
            }
            update_data.put("come_from", "emp");
            update_data.put("message", text);
            update_data.put("send_success", "n");
            sqlDB.insertChat(update_data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same fields as update_employee_text_sql but does not store them. It returns null
     * if building fails, and callers then skip the row.
     */
    public JSONObject setEmployeeChatText(String text,String date){
        JSONObject chatRow = null;
        try {
            chatRow = new JSONObject();
            chatRow.put("chat_group_id", groupChatID);
            chatRow.put("chat_id", date);
            chatRow.put("chat_date", date);
            if(Patterns.WEB_URL.matcher(text).matches()){
                chatRow.put("type", "image");
            }else{
                chatRow.put("type", "text");
            }
            chatRow.put("come_from", "emp");
            chatRow.put("message", text);
            chatRow.put("send_success", "n");
        } catch (JSONException e) {
            chatRow = null;
            e.printStackTrace();
        }

        return chatRow;
    }

    /**
     * Appends one employee row at the end, notifies that single position and scrolls to it. The
     * database is not touched here.
     */
    public void showEmployeeText(String text,String date){

        JSONObject chatRow = setEmployeeChatText(text,date);

        if(chatRow != null){
            RecyclerSet recyclerSet = new RecyclerSet(mContext);
            recyclerSet.setSqlDB(sqlDB);
            recyclerSet.setType(recyclerSet.IS_EMPLOYEE);
            recyclerSet.setEmployeeChat(chatRow);
            mAdapter.addItem(recyclerSet);
            mAdapter.notifyItemInserted(chatList.size()-1);
            recyclerView.smoothScrollToPosition(chatList.size()-1);
        }
    }

    /**
     * The box is cleared before the check, so it empties even when the text is blank. Only text
     * that tools.checkNotNull accepts is sent.
     */
    public void clickSend(){
        hideKeyboardFrom(mContext);
        String text = message.getText().toString(); message.setText("");
        if(tools.checkNotNull(text)){
            receiveUserText(text);
        }
    }

    /**
     * userMessage comes from the intent's "message" extra. It is set to "" after sending, so later
     * renders do not send it again.
     */
    public void sendAutoMessage(){
        if(tools.checkNotNull(userMessage)){
            receiveUserText(userMessage);
            userMessage = "";
        }
    }

    /**
     * Appends a product-detail row for display only; nothing is stored in the database here.
     */
    public void addProductDetail(JSONObject productChat){
        RecyclerSet recyclerSet = new RecyclerSet(mContext);
        recyclerSet.setSqlDB(sqlDB);
        recyclerSet.setType(recyclerSet.IS_EMPLOYEE_PRODUCT_DETAIL);
        recyclerSet.setEmployeeChat(productChat);
        mAdapter.addItem(recyclerSet);
        mAdapter.notifyItemInserted(chatList.size()-1);
        recyclerView.smoothScrollToPosition(chatList.size()-1);
    }

    /**
     * The row is stored locally first, then sent, then shown. All three use the same date string,
     * which also serves as the row's chat_id until ChatTask stores the server's. The stored row
     * starts with send_success "n".
     */
    public void receiveUserText(String message){
        String dateTime = tools.getCurrentDateTime();
        update_user_text_sql(message,dateTime);
        sentUserTextAPI(message,dateTime);
        showUserText(message,dateTime);
    }

    /**
     * Same order as for text: the bitmap is stored, sent and shown under one timestamp.
     */
    public void receiveUserImage(Bitmap image){
        String dateTime = tools.getCurrentDateTime();
        update_user_image_sql(image,dateTime);
        sentUserImageAPI(image,dateTime);
        showUserImage(image,dateTime);
    }

    public void showUserText(String message,String date){
        JSONObject chatRow = setUserChatText(message,date);
        if(chatRow != null){
            RecyclerSet recyclerSet = new RecyclerSet(mContext);
            recyclerSet.setSqlDB(sqlDB);
            recyclerSet.setType(recyclerSet.IS_USER);
            recyclerSet.setUserChat(chatRow);
            mAdapter.addItem(recyclerSet);
            mAdapter.notifyItemInserted(chatList.size()-1);
            recyclerView.smoothScrollToPosition(chatList.size()-1);
        }
    }

    public void showUserImage(Bitmap image,String date){
        JSONObject chatRow = setUserChatImage(image,date);
        if(chatRow != null){
            RecyclerSet recyclerSet = new RecyclerSet(mContext);
            recyclerSet.setSqlDB(sqlDB);
            recyclerSet.setType(recyclerSet.IS_USER);
            recyclerSet.setUserChat(chatRow);
            mAdapter.addItem(recyclerSet);
            mAdapter.notifyItemInserted(chatList.size()-1);
            recyclerView.smoothScrollToPosition(chatList.size()-1);
        }
    }

    /**
     * ChatTask gets type "text", the message and a null bitmap, plus the timestamp that the stored
     * row uses as its chat_id.
     */
    public void sentUserTextAPI(String message,String date){
        ChatTask chatTask = new ChatTask(mContext,"text",message,null,date);
        chatTask.setAdminID(adminID);
        chatTask.setSqlDB(sqlDB);
        chatTask.setChatActivity(chatActivity);
        chatTask.setGroupChatID(groupChatID);
        chatTask.execute();
    }

    /**
     * For images the message text is empty and the bitmap carries the content.
     */
    public void sentUserImageAPI(Bitmap image,String date){
        ChatTask chatTask = new ChatTask(mContext,"image","",image,date);
        chatTask.setSqlDB(sqlDB);
        chatTask.setAdminID(adminID);
        chatTask.setChatActivity(chatActivity);
        chatTask.setGroupChatID(groupChatID);
        chatTask.execute();
    }

    /**
     * User rows add emp_read "n", which employee rows do not have. Returns null if building fails.
     */
    public JSONObject setUserChatText(String message,String date){
        JSONObject chatRow = null;
        try {
            chatRow = new JSONObject();
            chatRow.put("chat_group_id", groupChatID);
            chatRow.put("chat_id", date);
            chatRow.put("chat_date", date);
            chatRow.put("type", "text");
            chatRow.put("come_from", "user");
            chatRow.put("message", message);
            chatRow.put("emp_read", "n");
            chatRow.put("send_success", "n");
        } catch (JSONException e) {
            chatRow = null;
            e.printStackTrace();
        }

        return chatRow;
    }

    /**
     * Converts the bitmap to bytes for display. update_user_image_sql converts it separately for
     * storage, so each sent image is converted twice.
     */
    public JSONObject setUserChatImage(Bitmap image,String date){
        JSONObject chatRow = null;
        try {
            chatRow = new JSONObject();
            chatRow.put("chat_group_id", groupChatID);
            chatRow.put("chat_id", date);
            chatRow.put("chat_date", date);
            chatRow.put("type", "image");
            chatRow.put("come_from", "user");
            chatRow.put("blob_image", tools.bitmapToByteArr(image));
            chatRow.put("emp_read", "n");
            chatRow.put("send_success", "n");
        } catch (JSONException e) {
            chatRow = null;
            e.printStackTrace();
        }

        return chatRow;
    }

    /**
     * Inserts the user's text row with send_success "n" and emp_read "n", keyed by the timestamp.
     */
    public void update_user_text_sql(String message,String date){
        JSONObject update_data = new JSONObject();
        try {
            update_data.put("chat_group_id", groupChatID);
            update_data.put("chat_id", date);
            update_data.put("chat_date", date);
            update_data.put("type", "text");
            update_data.put("come_from", "user");
            update_data.put("message", message);
            update_data.put("emp_read", "n");
            update_data.put("send_success", "n");
            sqlDB.insertChat(update_data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The byte array is built before the JSON so the same blob goes into the stored row.
     */
    private void update_user_image_sql(Bitmap image,String date){
        JSONObject update_data = new JSONObject();
        byte[] blob = tools.bitmapToByteArr(image);
        try {
            update_data.put("chat_group_id", groupChatID);
            update_data.put("chat_id", date);
            update_data.put("chat_date", date);
            update_data.put("type", "image");
            update_data.put("come_from", "user");
            update_data.put("blob_image", blob);
            update_data.put("emp_read", "n");
            update_data.put("send_success", "n");
            sqlDB.insertChat(update_data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens a chooser over ACTION_GET_CONTENT for any image type. The result returns to
     * onActivityResult as PICK_IMAGE.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "เลือกภาพ"), PICK_IMAGE);

    }

    private void takePhoto(){
        dispatchTakePictureIntent();
    }

    /**
     * Goes ahead only if some app handles ACTION_IMAGE_CAPTURE and the temporary file was created.
     * The file is shared through FileProvider under the app's authority, so the camera writes the
     * full-size photo there. setTakePhoto later reads it from currentPhotoPath, not from the
     * returned intent. If createImageFile throws, photoFile stays null and no camera is started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            if(photoFile != null){
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.telsalor.vip_community.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, TAKE_PHOTO);
            }
        }
    }

    /**
     * createTempFile adds a unique part between the "JPEG_yyyyMMdd_HHmmss_" prefix and ".jpg", so
     * two photos in the same second do not collide. The file goes in the app-specific external
     * pictures directory, and its path is kept in currentPhotoPath as a side effect.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Keeps the camera file path in case the activity is destroyed while the camera app is in
     * front.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("currentPhotoPath", currentPhotoPath);
    }

    /**
     * An "empChat" extra holds one employee row as a JSON string. It is appended to the list and
     * followed by userRead; invalid JSON is only logged. Without it, a true "refresh" extra
     * rereads the group's rows and rebuilds the whole list. A refresh that finds no rows leaves
     * the list unchanged.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strEvent = intent.getExtras().getString("empChat");
            boolean refresh = intent.getExtras().getBoolean("refresh");
            if (tools.checkNotNull(strEvent)) {
                if(mAdapter!=null && recyclerView!=null){
                    try {
                        RecyclerSet recyclerSet = new RecyclerSet(mContext);
                        recyclerSet.setSqlDB(sqlDB);
                        recyclerSet.setType(recyclerSet.IS_EMPLOYEE);
                        recyclerSet.setEmployeeChat(new JSONObject(strEvent));
                        mAdapter.addItem(recyclerSet);
                        mAdapter.notifyItemInserted(chatList.size()-1);
                        recyclerView.smoothScrollToPosition(chatList.size()-1);
                        userRead();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                if(refresh){
                    List<JSONObject> chatData = sqlDB.selectChat(groupChatID);
                    if(chatData.size()>0){
                        setChatdatas(chatData,true);
                    }
                }
            }
        }
    };

    /**
     * Shows the bitmap full screen in a zoomable PhotoView. Download and share first copy the
     * bitmap into focusImage, because those methods take no argument and read the field.
     */
    public void showFullImage(final Bitmap bmp){
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_photo);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        ImageView close = dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView download = dialog.findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusImage = bmp;
                downloadPicture();
            }
        });

        TextView share = dialog.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusImage = bmp;
                sharePicture();
            }
        });

        PhotoView photoView = dialog.findViewById(R.id.photoImg);
        photoView.setImageBitmap(bmp);

        dialog.show();
    }

    /**
     * If WRITE_EXTERNAL_STORAGE is denied, this call only requests it and ends; sharing happens on
     * a later call once it is granted. Otherwise the bitmap is inserted into MediaStore, and the
     * returned content URI string is sent through an ACTION_SEND chooser.
     */
    public void sharePicture(){
        List<String> permission = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            permission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permission.isEmpty()) {
            ActivityCompat.requestPermissions((Activity) mContext, permission.toArray(new String[permission.size()]), REQUEST_STORAGE);
        }else{
            if(focusImage != null){
                String path = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), focusImage, "VIP888", null);
                Uri imageUri = Uri.parse(path);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                mContext.startActivity(Intent.createChooser(share, "Share Your VIP888!"));
            }
        }
    }

    /**
     * Same permission gate as sharePicture. The image is written as JPEG at quality 85 to the
     * external storage root, named with the current date-time, and then registered with MediaStore
     * from that file. Open or write failures show the error toast; otherwise the success toast
     * appears.
     */
    public void downloadPicture(){
        List<String> permission = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            permission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permission.isEmpty()) {
            ActivityCompat.requestPermissions((Activity) mContext, permission.toArray(new String[permission.size()]), REQUEST_STORAGE);
        }else {
            if(focusImage != null){
                String root = Environment.getExternalStorageDirectory().toString();

                File myDir = new File(root);
                File file = new File(myDir,"VIP888_"+tools.getCurrentDateTime()+".jpg");

                try {
                    OutputStream out = new FileOutputStream(file);
                    focusImage.compress(Bitmap.CompressFormat.JPEG, 85, out);

                    out.flush();
                    out.close();

                    MediaStore.Images.Media.insertImage(
                            mContext.getContentResolver(),
                            file.getAbsolutePath(),
                            file.getName(),
                            file.getName()
                    );

                    Toast.makeText(mContext, getResources().getString(R.string.download_success), Toast.LENGTH_SHORT).show();
                } catch (FileNotFoundException e) {
                    Toast.makeText(mContext, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                } catch (IOException e) {
                    Toast.makeText(mContext, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For TAKE_PHOTO the photo is read from the saved file path and the intent is ignored. For
     * PICK_IMAGE the bitmap is loaded from the returned URI and scaled so its longer side is 600
     * before it is sent. Cancelled results do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            setTakePhoto();
        }else if(requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                bitmap = getResizedBitmap(bitmap, 600);

                if(bitmap!=null)
                    receiveUserImage(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales the image so its longer side equals maxSize and keeps the aspect ratio. Smaller
     * images are scaled up too. For example, 1200x800 has ratio 1.5, so it becomes 600x400.
     * 800x1200 has ratio about 0.667 and becomes 400x600. A square goes to the else branch and
     * becomes 600x600, and 300x200 is enlarged to 600x400.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }


    /**
     * The receiver is registered only between onStart and onStop. "CommandChat" broadcasts sent
     * while the activity is stopped do not reach it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("CommandChat"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

}
