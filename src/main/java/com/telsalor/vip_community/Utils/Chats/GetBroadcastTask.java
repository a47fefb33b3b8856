/*
 * Refreshes the broadcast messages for one chat group. doInBackground first deletes the group's
 * locally stored boards, then fetches its broadcasts with a GET. onPostExecute turns each new item
 * into a Chat, skips duplicates and inserts the rest; for ids already known it may update card
 * text instead. It then asks the ChatActivity to reload its list whether or not the request
 * succeeded. The uuid is read at construction, and setGroupID must be called before execute.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.content.Context;
import android.os.AsyncTask;

import com.ckateach.vip888.Chat;
import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBroadcastTask extends AsyncTask<Void, Void, JSONObject> {

    Context mContext;
    vipDatabase sqlDB;
    String groupID;
    String uuid;
    ChatActivity chatActivity;

    public GetBroadcastTask(ChatActivity act, Context context, vipDatabase sql){
        chatActivity = act;
        mContext = context;
        sqlDB = sql;
        // The uuid is read once, on the thread that builds the task, and reused by doInBackground.
        uuid = sqlDB.selectUUID();
    }

    public void setGroupID(String id){
        groupID = id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject res = new JSONObject();

        try {
            HashMap<String, String> queryParams = new HashMap<>();

            // Deletion runs before the request, so if the request fails the group's boards stay
            // deleted and nothing replaces them.
            deleteBoards(groupID);

            queryParams.put("uuid", uuid);
            queryParams.put("group_id", groupID);

            res = tools.executeHttpRequestNearbyAPI(mContext, tools.WS_GETBROADCAST, queryParams, "GET", null, false, null, true);

        } catch (IOException e) {
            // Errors are only logged. res stays the empty object, whose missing "status" makes
            // onPostExecute go straight to the reload.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res;
    }

    private void deleteBoards(String id){
        // Each id that selectBoards returns for the group is removed with deleteChat.
        List<String> boards = sqlDB.selectBoards(id);
        for( int i=0; i<boards.size(); i++ ){
            sqlDB.deleteChat(boards.get(i));
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonResult) {
        if( jsonResult != null && jsonResult.optBoolean("status") ) {
            JSONArray chats = jsonResult.optJSONArray("res");
            if( chats != null && chats.length() > 0 ) {
                for( int i=0; i<chats.length(); i++ ) {
                    JSONObject chat = chats.optJSONObject(i);
                    if( chat != null ) {
                        Chat newChat;
                        String chatID = chat.optString("chatID");
                        // Only ids that are not yet stored are built and inserted; the stored id
                        // gets a "board_" prefix.
                        if( ! sqlDB.hasChatID(chatID) ) {
                            newChat = Chat.newBuilder()
                                    .setId("board_" + chatID)
                                    .setComeFrom(chat.optString("come_from"))
                                    .setGroupId(chat.optString("groupID"))
                                    .setDateTime(chat.optString("datetime"))
                                    .setType(chat.optString("type"))
                                    .setEmpName(chat.optString("emp_name"))
                                    .setMessage(chat.optString("message"))
                                    .build();

                            if (chat.optString("url") != null) {
                                newChat = newChat.toBuilder()
                                        .setUrl(chat.optString("url"))
                                        .build();
                            }
                            if (chat.optString("image") != null) {
                                newChat = newChat.toBuilder()
                                        .setImage(chat.optString("image"))
                                        .build();
                            }

                            // "datetime" must be a numeric timestamp string, since Long.parseLong
                            // here is not guarded.
                            long receive_datetime = Long.parseLong(newChat.getDateTime());
                            // The date formatted down to the second, together with the message,
                            // forms the key for the duplicate checks below.
                            String checkChatReceiveDate = tools.dateToNewFormat("dd/MM/yyyy_HHmmss", tools.strTimeStampToDate(receive_datetime));

                            // saveable stays true for an empty message and for types other than
                            // text, image and imageLink, so those are inserted without a duplicate
                            // check. imageLink uses the text check because its message is a
                            // caption.
                            boolean saveable = true;
                            if (tools.checkNotNull(newChat.getMessage())) {
                                if (newChat.getType().equals("text")) {
                                    // The result is used directly as permission to store, so these
                                    // checks return true when no matching row exists.
                                    saveable = sqlDB.checkDuplicateChatText(checkChatReceiveDate, newChat.getMessage());
                                } else if (newChat.getType().equals("image")) {
                                    saveable = sqlDB.checkDuplicateChatImage(checkChatReceiveDate, newChat.getMessage());
                                } else if (newChat.getType().equals("imageLink")) {
                                    saveable = sqlDB.checkDuplicateChatText(checkChatReceiveDate, newChat.getMessage());
                                }
                            }

                            //check duplicate request
                            if (saveable) {
                                try {
                                    addChatToDB(newChat);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    else if( chat.optString("type").equals("cards") ){
                        //receive card, check card of this if not empty, skip
                        if( ! sqlDB.hasCardMessage( chat.optString("chatID") )) {
                            // This branch pairs with the hasChatID test, so card text is updated
                            // only for ids that are already stored, and only when hasCardMessage
                            // is false for that id.
                            sqlDB.updateCards(chat.optString("chatID"), chat.optString("message"));
                        }
                    }

                    }
                }
            }

        }

        // Runs after success and failure alike, so the activity always reloads from the database.
        if( chatActivity != null ) {
            chatActivity.receiveChatList();
        }
    }

    /**
     * Maps a Chat to the column-keyed JSON that insertChat stores. Broadcasts are saved already
     * marked as sent and read by both sides, so they never show as pending or unread.
     */
    private JSONObject addChatToDB(Chat newChat) throws JSONException {
        JSONObject chat = new JSONObject();

        long timestamp = Long.parseLong(newChat.getDateTime());
        String receiveDate = tools.dateToNewFormat("dd/MM/yyyy_HHmmss", tools.strTimeStampToDate(timestamp) );

        String empName = newChat.getEmpName();
        if( ! tools.checkNotNull( empName ) )
            empName = mContext.getResources().getString(R.string.bot);

        chat.put("chat_id", newChat.getId() );
        chat.put("chat_group_id", newChat.getGroupId() );
        chat.put("chat_date", newChat.getDateTime() );
        chat.put("chat_receive_date", receiveDate);
        chat.put("come_from", newChat.getComeFrom());
        chat.put("type", newChat.getType() );
        chat.put("emp_name", empName);
        chat.put("send_success", "y");
        chat.put("emp_read", "y");
        chat.put("user_read", "y");

        // Where the message goes depends on the type: text and cards keep it as message, image
        // stores it as link_image, and imageLink stores it as the caption along with image and
        // url. An empty message leaves all of these out.
        if( tools.checkNotNull( newChat.getMessage() ) ){
            if( newChat.getType().equals("text") ) {
                chat.put("message", newChat.getMessage());

            } else if( newChat.getType().equals("image") ) {
                chat.put("link_image", newChat.getMessage());

            } else if( newChat.getType().equals("imageLink") ) {
                chat.put("message", newChat.getMessage());
                chat.put("link_image", newChat.getImage());
                chat.put("url", newChat.getUrl());

            } else if( newChat.getType().equals("cards")) {
                chat.put("message", newChat.getMessage());
            }
        }
        sqlDB.insertChat(chat);

        return chat;
    }
}
