/*
 * Handles incoming Firebase data messages that carry chat events, choosing by the "fcm" key
 * between adding a message, marking a group as read by staff, and deleting a message. Each handler
 * writes to the local vipDatabase first. It then sends a local "CommandChat" or "CommandMain"
 * broadcast when the static fields of ChatActivity or MainActivity show a live screen. A new
 * message is stored as a JSON row, and its image is fetched on a background task. A notification
 * follows unless that group's chat screen is open, and an unknown group first has its chat list
 * re-downloaded, with the notification posted afterwards.
 */
package com.telsalor.vip_community.Utils.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ckateach.vip888.Chat;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.BitmapUtils;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FcmFirebaseMessagingService";

    /**
     * Replaced with a new instance on every message; the inner tasks read this field when they
     * finish, so they use whichever instance is current at that moment.
     */
    private vipDatabase sqlDB;
    /**
     * Holds the message most recently built by addChat; GetChatListTask copies it when
     * constructed.
     */
    private Chat chat;
    /**
     * Created in onCreate, which the platform runs before any onMessageReceived call; broadcasts
     * reach only receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    public FcmFirebaseMessagingService() {
    }

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Set to the service at the start of each message; addChatToDB and createNotificationChat read
     * resources through it, and DownloadImageTask receives it.
     */
    private Context mContext = null;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mContext = this;
        tools.log(this, Log.ERROR, TAG, "FcmFirebaseMessagingService");
        Map<String, String> data = remoteMessage.getData();
        String fcmType = data.get("fcm");
        tools.log("FcmFirebaseMessagingService + " + data);
        sqlDB = new vipDatabase(this);

        // Messages without an "fcm" value, or whose value matches none of these cases, are ignored.
        switch (fcmType == null ? "" : fcmType) {
            case "add_chat":
                addChat(data);
                break;
            case "emp_read_chat":
                empRead(data);
                break;
            case "delete_chat":
                deleteChat(data);
                break;
        }
    }

    /**
     * Removes the row for chatID and asks an open chat screen to reload. Unlike empRead, the
     * refresh is sent whichever group that screen shows. When tools.checkNotNull rejects the id,
     * nothing happens.
     */
    private void deleteChat(Map<String, String> data) {
        String chatID = data.get("chatID");

        if (tools.checkNotNull(chatID)) {
            sqlDB.deleteChat(chatID);
            // Both static references must be set and the activity not finishing; otherwise the
            // database change is made but no broadcast is sent.
            if (ChatActivity.main != null && !ChatActivity.main.isFinishing()) {
                if (ChatActivity.chatActivity != null) {
                    Intent intent = new Intent("CommandChat");
                    intent.putExtra("refresh", true);
                    broadcaster.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Marks the group's messages as read by staff. A refresh is broadcast only when the open chat
     * screen shows this same group, compared as strings.
     */
    private void empRead(Map<String, String> data) {
        String groupId = data.get("groupID");
        if (tools.checkNotNull(groupId)) {
            sqlDB.empRead(groupId);
            if (ChatActivity.main != null && !ChatActivity.main.isFinishing()) {
                if (ChatActivity.chatActivity != null) {
                    if (ChatActivity.getGroupChatID().equals(groupId)) {
                        Intent intent = new Intent("CommandChat");
                        intent.putExtra("refresh", true);
                        broadcaster.sendBroadcast(intent);
                    }
                }
            }
        }
    }

    /**
     * Each field comes from the payload key of the same meaning. The url and image fields are
     * added only when their keys are present, so absent keys leave those fields at the builder's
     * defaults.
     */
    private void addChat(Map<String, String> data) {
        chat = Chat.newBuilder()
                .setId(data.get("chatID"))
                .setGroupId(data.get("groupID"))
                .setDateTime(data.get("datetime"))
                .setType(data.get("type"))
                .setEmpName(data.get("emp_name"))
                .setMessage(data.get("message"))
                .build();

        if (data.get("url") != null) {
            chat = chat.toBuilder().setUrl(data.get("url")).build();
        }

        if (data.get("image") != null) {
            chat = chat.toBuilder().setImage(data.get("image")).build();
        }

        // Datetime must be a decimal number string: for example, an empty or "abc" value makes
        // Long.parseLong throw NumberFormatException before anything is stored. The
        // "dd/MM/yyyy_HHmmss" form matches chat_receive_date written by addChatToDB, so the
        // duplicate check compares like with like.
        String strDate = tools.dateToNewFormat("dd/MM/yyyy_HHmmss", tools.strTimeStampToDate(Long.parseLong(chat.getDateTime())));

        //VALIDATION
        boolean validation = true;
        // The check runs only for a non-empty message. "image" uses the image-specific lookup,
        // while "text", "imageLink" and "cards" use the text lookup. Any other type, or an empty
        // message, keeps validation true and is stored unchecked.
        if (tools.checkNotNull(chat.getMessage())) {
            if (chat.getType().equals("text")) {
                validation = sqlDB.checkDuplicateChatText(strDate, chat.getMessage());
            } else if (chat.getType().equals("image")) {
                validation = sqlDB.checkDuplicateChatImage(strDate, chat.getMessage());
            } else if (chat.getType().equals("imageLink")) {
                validation = sqlDB.checkDuplicateChatText(strDate, chat.getMessage());
            } else if (chat.getType().equals("cards")) {
                validation = sqlDB.checkDuplicateChatText(strDate, chat.getMessage());
            }
        }

        // A false result ends handling here: nothing is inserted, broadcast or notified.
        if (!validation) {
            return;
        }

        // Send data to chat activity to update real time
        JSONObject jsonObject = new JSONObject();
        // If building the row throws, the empty object created above is what gets broadcast.
        try {
            jsonObject = addChatToDB(chat);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean showNotification = true;
        // When the chat screen is showing this message's group, it receives the row as a JSON
        // string under "empChat" and no notification is shown. Any other screen state falls
        // through to the notification path.
        if (ChatActivity.main != null && !ChatActivity.main.isFinishing()) {
            if (ChatActivity.chatActivity != null) {
                if (ChatActivity.getGroupChatID().equals(chat.getGroupId())) {
                    showNotification = false;
                    Intent intent = new Intent("CommandChat");
                    intent.putExtra("empChat", jsonObject.toString());
                    broadcaster.sendBroadcast(intent);
                }
            }
        }

        // The main screen is told to refresh whenever it is alive, independent of the chat-screen
        // outcome above.
        if (MainActivity.main != null && !MainActivity.main.isFinishing()) {
            if (MainActivity.mainActivity != null) {
                Intent intent = new Intent("CommandMain");
                intent.putExtra("refresh", true);
                broadcaster.sendBroadcast(intent);
            }
        }

        if (showNotification) {
            // For a group missing from the local chat list, the list is fetched asynchronously and
            // the notification is posted in GetChatListTask.onPostExecute. A known group is
            // notified at once unless blocked. The group id must parse as an int, since it becomes
            // the PendingIntent request code.
            if (!sqlDB.hasChatListID(chat.getGroupId())) {
                new GetChatListTask(this).execute();
            } else {
                if (!sqlDB.hasBlockNotification(chat.getGroupId())) {
                    createNotificationChat(Integer.parseInt(chat.getGroupId()), mContext.getResources().getString(R.string.message), chat.getMessage());
                }
            }
        }
    }

    /**
     * Every row gets come_from "emp", send_success "y", and emp_read and user_read "n". An empty
     * employee name falls back to the bot string. For "image" the message text is the picture link
     * and goes only to link_image; "imageLink" stores text, image link and url. The object
     * returned is the one inserted.
     */
    private JSONObject addChatToDB(Chat chat) throws JSONException {
        String linkImage = "";

        JSONObject object = new JSONObject();
        String name = chat.getEmpName();
        if (!tools.checkNotNull(name)) {
            name = mContext.getResources().getString(R.string.bot);
        }
        String strDate = tools.dateToNewFormat("dd/MM/yyyy_HHmmss", tools.strTimeStampToDate(Long.parseLong(chat.getDateTime())));

        object.put("chat_id", chat.getId());
        object.put("chat_group_id", chat.getGroupId());
        object.put("chat_date", chat.getDateTime());
        object.put("chat_receive_date", strDate);
        object.put("come_from", "emp");
        object.put("type", chat.getType());
        object.put("emp_name", name);
        object.put("send_success", "y");
        object.put("emp_read", "n");
        object.put("user_read", "n");

        if (tools.checkNotNull(chat.getMessage())) {
            if (chat.getType().equals("text")) {
                object.put("message", chat.getMessage());
            } else if (chat.getType().equals("cards")) {
                object.put("message", chat.getMessage());
            } else if (chat.getType().equals("image")) {
                object.put("link_image", chat.getMessage());
                linkImage = chat.getMessage();
            } else if (chat.getType().equals("imageLink")) {
                object.put("message", chat.getMessage());
                object.put("link_image", chat.getImage());
                object.put("url", chat.getUrl());
                linkImage = chat.getImage();
            }
        }

        sqlDB.insertChat(object);

        // Only "image" and "imageLink" rows can set linkImage, so other types never start a
        // download. The chat id travels with the task so the saved bitmap belongs to this message.
        if (tools.checkNotNull(linkImage)) {
            new DownloadImageTask(mContext, chat.getId()).execute(linkImage);
        }
        return object;
    }

    /**
     * Fetches the device's chat list from WS_CHAT_LIST with a GET carrying the stored uuid. It
     * rebuilds the local chat_list table from the reply, then notifies for the message captured in
     * its chat field.
     */
    public class GetChatListTask extends AsyncTask<Void, Void, JSONObject> {
        String uuid;
        Context lContext = null;
        // The message this task was started for; a later message replaces the service's field.
        Chat chat = FcmFirebaseMessagingService.this.chat;

        public GetChatListTask(Context lContext) {
            this.lContext = lContext;
            // The uuid is read on the calling thread at construction, before the background work
            // begins.
            uuid = sqlDB.selectUUID();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected JSONObject doInBackground(Void... datas) {
            JSONObject response = new JSONObject();
            // Sets the shared static tools.mContext before the request, so later tools calls see
            // this task's context.
            tools.mContext = this.lContext;
            try {
                HashMap<String, String> post_data = new HashMap<>();
                post_data.put("uuid", uuid);

                response = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_CHAT_LIST, post_data, "GET", null, false, null, true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                // The table is replaced only when status is true and "res" has entries; otherwise
                // the old list stays and no notification is shown.
                if (json.optBoolean("status")) {
                    JSONArray jsonArray = json.optJSONArray("res");
                    if (jsonArray.length() > 0) {
                        // Clearing first keeps entries from earlier fetches from lingering; an
                        // entry for which generateChatList returns null is skipped.
                        if (sqlDB.getCount("chat_list") > 0) {
                            sqlDB.delete("chat_list");
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            JSONObject chatListEntry = tools.generateChatList(object);
                            if (chatListEntry != null) {
                                sqlDB.insertChatList(chatListEntry);
                            }
                        }
                        if (!sqlDB.hasBlockNotification(chat.getGroupId())) {
                            createNotificationChat(Integer.parseInt(chat.getGroupId()), mContext.getResources().getString(R.string.message), chat.getMessage());
                        }
                    }
                }
            }
        }

        protected void onCancelled() {
        }
    }

    /**
     * Downloads one image URL off the main thread, then hands the bitmap to BitmapUtils with the
     * chat id and the service's current sqlDB to be saved.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        Context mContext;
        String chatID;

        public DownloadImageTask(Context mContext, String chatID) {
            this.mContext = mContext;
            this.chatID = chatID;
        }

        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            try {
                String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
                InputStream in = new java.net.URL(encodedUrl).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("DownloadImageTask", "Found problem when load logo image." + url);
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result saves nothing.
            if (result != null) {
                BitmapUtils bpUtils = new BitmapUtils(mContext, result);
                bpUtils.setImageID(chatID);
                bpUtils.setSqlDB(sqlDB);
                bpUtils.saveBitmapToInternalTestChat();
            }
        }
    }

    /**
     * Tapping opens ChatActivity with the group id and the name and phone number stored for it.
     * CLEAR_TOP with SINGLE_TOP reuses an existing ChatActivity at the top of the task. Using the
     * group id as request code keeps the PendingIntents of different groups distinct.
     */
    private void createNotificationChat(int chatGroupId, String title, String message) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("id", String.valueOf(chatGroupId));
        intent.putExtra("name", sqlDB.selectChatName(String.valueOf(chatGroupId)));
        intent.putExtra("tel", sqlDB.selectChatTelNumber(String.valueOf(chatGroupId)));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, chatGroupId, intent, 0);
        Bitmap bitmapLogo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.logo);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "vip888_notification").
                setPriority(NotificationCompat.PRIORITY_DEFAULT).
                setAutoCancel(true).
                setSmallIcon(R.drawable.logo).
                setLargeIcon(bitmapLogo).
                setContentTitle(title).
                setContentText(message).
                setContentIntent(contentIntent);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        // From Android O a notification must belong to a channel. The channel id here matches the
        // one given to the builder, and re-creating an existing channel id does not make a second
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("vip888_notification", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            // The notification id is 1 for every group, so each new notification takes the place
            // of the one shown before.
            notificationManager.notify(1, mBuilder.build());
        } else {
            // Below Android O there are no channels; the compat manager posts directly, again
            // under id 1.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(chatGroupId);
            notificationManager.notify(1, mBuilder.build());
        }
    }
}
