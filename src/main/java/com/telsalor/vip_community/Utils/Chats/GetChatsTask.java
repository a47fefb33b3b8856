/*
 * Fetches a group's chat messages from the server on a background thread, stores the ones that are
 * new in the local database, then tells the chat screen to reload. The constructor reads the
 * device uuid from the database once, and setGroupID must be called before execute. doInBackground
 * sends a GET with uuid and group_id. onPostExecute runs on the main thread and walks the "res"
 * array. It skips chat IDs already stored and messages whose duplicate check returns false, and
 * hands each remaining chat to addChatToDB. ChatActivity.receiveChatList runs after every
 * response, including an empty or failed one.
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
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChatsTask extends AsyncTask<Void, Void, JSONObject> {

    //members
    Context mContext = null;
    ChatActivity chatActivity;
    vipDatabase sqlDB;

    String groupID;
    String uuid;

    public GetChatsTask(ChatActivity chatActivity, Context mContext, vipDatabase sqlDB){
        this.chatActivity = chatActivity;
        this.mContext = mContext;
        this.sqlDB = sqlDB;
        // The uuid is read once here, so a later change in the database does not affect a task
        // that already exists.
        this.uuid = sqlDB.selectUUID();
    }

    /**
     * Must be called before execute(); otherwise the group_id entry of the request map holds null.
     */
    public void setGroupID(String groupID){
        this.groupID = groupID;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Starts as an empty object. If the request throws, onPostExecute still gets a non-null
        // object whose optBoolean("status") is false, so nothing is stored.
        JSONObject jsonObject = new JSONObject();

        try {
            HashMap<String, String> action_param = new HashMap<>();

            action_param.put("uuid", uuid);
            action_param.put("group_id", groupID);

            // Replaces the empty default with whatever tools returns for the WS_GETCHAT GET
            // request.
            jsonObject = tools.executeHttpRequestNearbyAPI(mContext, tools.WS_GETCHAT, action_param, "GET", null, false, null, true);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if(null!=jsonObject){
            if(jsonObject.optBoolean("status")){

                // An absent or empty "res" array goes straight to the refresh call at the end.
                if(jsonObject.optJSONArray("res")!=null && jsonObject.optJSONArray("res").length()>0){

                    JSONArray chatArray = jsonObject.optJSONArray("res");

                    for(int i=0; i<chatArray.length(); i++){

                        JSONObject jTempChat = chatArray.optJSONObject(i);
                        // A chatID that is already stored is skipped entirely, so fetching the
                        // same history again inserts nothing twice.
                        if(!sqlDB.hasChatID(jTempChat.optString("chatID"))){
                            // Builds the Chat from the server fields. optString turns any missing
                            // field into an empty string.
                            Chat chat = Chat.newBuilder().setId(jTempChat.optString("chatID"))
                                    .setComeFrom(jTempChat.optString("come_from")).setGroupId(jTempChat.optString("groupID"))
                                    .setDateTime(jTempChat.optString("datetime")).setType(jTempChat.optString("type"))
                                    .setEmpName(jTempChat.optString("emp_name"))
                                    .setMessage(jTempChat.optString("message")).build();
                            if(jTempChat.optString("url")!=null){
                                chat = chat.toBuilder().setUrl(jTempChat.optString("url")).build();
                            }
                            if(jTempChat.optString("image")!=null){
                                chat = chat.toBuilder().setImage(jTempChat.optString("image")).build();
                            }

                            boolean showMessage = true;
                            // datetime must be a numeric timestamp string. It is formatted as
                            // dd/MM/yyyy_HHmmss, the same form addChatToDB stores as
                            // chat_receive_date, so the duplicate check compares values of the
                            // same shape.
                            String dateTime = tools.dateToNewFormat("dd/MM/yyyy_HHmmss",
                                    tools.strTimeStampToDate(Long.parseLong(chat.getDateTime())));


                            // check duplicate chat text
                            if(tools.checkNotNull(chat.getMessage())){
                                // "text" and "imageLink" both use the text duplicate check and
                                // "image" uses the image check. Any other type, or an empty
                                // message, leaves showMessage true.
                                if(chat.getType().equals("text")){
                                    showMessage = sqlDB.checkDuplicateChatText(dateTime, chat.getMessage());
                                }else if(chat.getType().equals("image")){
                                    showMessage = sqlDB.checkDuplicateChatImage(dateTime, chat.getMessage());
                                }else  if(chat.getType().equals("imageLink")){
                                    showMessage = sqlDB.checkDuplicateChatText(dateTime, chat.getMessage());
                                }

                            }

                            if(showMessage){
                                try {
                                    // A JSONException for one chat is printed, and the loop goes
                                    // on with the next chat.
                                    addChatToDB(chat);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }

                }

            }
        }
        // Runs whether or not any chat was added, so the screen always reloads from the database.
        chatActivity.receiveChatList();
    }

    @Override
    protected void onCancelled() {

    }

    /**
     * Turns a Chat into the column-keyed JSONObject that insertChat takes, inserts it, and returns
     * the same object.
     */
    private JSONObject addChatToDB(Chat chat) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        Date chatDate = tools.strTimeStampToDate(Long.parseLong(chat.getDateTime()));
        String date_format = "dd/MM/yyyy_HHmmss";
        String receiveDate = tools.dateToNewFormat(date_format, chatDate);

        String empName = chat.getEmpName();
        // An empty employee name falls back to the bot string resource.
        if(!tools.checkNotNull(empName)){
            empName = mContext.getResources().getString(R.string.bot);
        }

        jsonObject.put("chat_id", chat.getId());
        jsonObject.put("chat_group_id", chat.getGroupId());
        // chat_date keeps the raw timestamp string, while chat_receive_date holds the formatted
        // dd/MM/yyyy_HHmmss form.
        jsonObject.put("chat_date", chat.getDateTime());
        jsonObject.put("chat_receive_date", receiveDate);
        jsonObject.put("come_from", chat.getComeFrom());
        jsonObject.put("type", chat.getType());
        jsonObject.put("emp_name", empName);
        // send_success, emp_read and user_read are all stored as "y" for chats that come from this
        // fetch.
        jsonObject.put("send_success", "y");
        jsonObject.put("emp_read", "y");
        jsonObject.put("user_read", "y");

        // Where the content goes depends on the type: "text" goes to message, "image" puts the
        // message into link_image, and "imageLink" stores message, image and url. Other types
        // store no message content.
        if(tools.checkNotNull(chat.getMessage())){
            if(chat.getType().equals("text")){
                jsonObject.put("message", chat.getMessage());
            }else if(chat.getType().equals("image")){
                jsonObject.put("link_image", chat.getMessage());
            }else if(chat.getType().equals("imageLink")){
                jsonObject.put("message", chat.getMessage());
                jsonObject.put("link_image", chat.getImage());
                jsonObject.put("url", chat.getUrl());
            }
        }

        sqlDB.insertChat(jsonObject);
        return jsonObject;
    }
}
