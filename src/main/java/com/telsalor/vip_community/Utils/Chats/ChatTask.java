/*
 * Sends one outgoing chat message to the server off the main thread and, on success, marks the
 * matching local row as sent and gives it the server's id. The caller builds the task with the
 * message and send time. It must call setSqlDB and setGroupChatID before execute, because
 * doInBackground reads both. It must also call setChatActivity when the message is the "my
 * product" request, because onPostExecute then adds product rows to that activity. The send time
 * string keys the local row: it is used both to mark success and as the fallback id.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatTask extends AsyncTask<Void, Void, JSONObject> {

    Context mContext;
    ChatActivity chatActivity;
    vipDatabase sqlDB;

    /**
     * currentDateTime is the local row's temporary chat id until the server returns a real one, so
     * it must match the value used when the row was stored.
     */
    String type, msg, currentDateTime, groupChatID, adminID;
    Bitmap image;

    public ChatTask(Context context, String type, String msg, Bitmap img, String dateTime){
        mContext = context;
        this.type = type;
        this.msg = msg;
        image = img;
        currentDateTime = dateTime;
        // Starting with an empty string means the request always carries an "admin_id" field, even
        // when setAdminID is never called.
        adminID = "";
    }

    public void setGroupChatID(String groupID){
        groupChatID = groupID;
    }

    public void setChatActivity(ChatActivity act){
        chatActivity = act;
    }

    public void setSqlDB(vipDatabase database){
        sqlDB = database;
    }

    public void setAdminID( String id){
        adminID = id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute once doInBackground calls cancel(true), so a failed build
        // or send shows a short toast rather than updating the database.
        Toast.makeText(mContext, "ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject res = new JSONObject();

        try {
            JSONObject param = new JSONObject();
            String uuid = sqlDB.selectUUID();
            String name = sqlDB.selectName();
            // The stored display name is used when tools.checkNotNull accepts it; otherwise the
            // user value from the database is sent as the name.
            if( ! tools.checkNotNull(name) ){
                name = sqlDB.selectUser();
            }

            param.put("uuid", uuid);
            param.put("user_name", name);
            param.put("chat_group_id", groupChatID);
            param.put("chat_date", currentDateTime);

            param.put("type", type);
            param.put("admin_id", adminID);
            // Only type "text" sends msg as given; any other type sends the bitmap as Base64, so
            // image must be non-null for those types.
            if (type.equals("text"))
                param.put("message", msg);
            else
                param.put("message", tools.bitmapToBase64(image));

            // POSTs the JSON body to the message endpoint; the parsed reply replaces the empty
            // object created above.
            res = tools.executeHttpRequestNearbyAPI(mContext, tools.WS_MESSAGE, null, "POST", param, false, null, true);

        } catch (IOException e) {
            e.printStackTrace();
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
            // empty object returned below is never examined.
            cancel(true);
        } catch (JSONException e) {
            e.printStackTrace();
            cancel(true);
        }

        return res;
    }

    @Override
    protected void onPostExecute(JSONObject jsonResult) {
        // optBoolean gives false when "status" is missing or not boolean, so any malformed reply
        // leaves the local row untouched.
        if (jsonResult != null && jsonResult.optBoolean("status")) {
            sqlDB.updateUserChatSuccess(currentDateTime);
            // The server's chat_id replaces the time id. For "my products" res is the product
            // list, and the row keeps its time id.
            JSONObject res = jsonResult.optJSONObject("res");
            sqlDB.updateUserChatID(res != null ? res.optString("chat_id", currentDateTime) : currentDateTime, currentDateTime);

            Toast.makeText(mContext, "ส่งสำเร็จ", Toast.LENGTH_SHORT).show();

            //check on send, is employee request send message(my_product)
            if( msg.equals(mContext.getResources().getString(R.string.my_product))){
                //collect the returned product details and add them to the chat screen
                JSONArray products = jsonResult.optJSONArray("res");
                // Each returned product is rebuilt with the field names
                // ChatActivity.addProductDetail expects, stamped with the current time and marked
                // read by the user.
                for(int j=0; j<products.length(); j++){
                    JSONObject product = products.optJSONObject(j);

                    try {
                        JSONObject chat = new JSONObject();
                        chat.put("chat_id", product.optString("chatID"));
                        chat.put("type", product.optString("type"));
                        chat.put("come_from", product.optString("come_from"));
                        chat.put("chat_date", tools.getCurrentDateTime());
                        chat.put("emp_name", product.optString("emp_name"));
                        chat.put("message", product.optString("message"));
                        chat.put("chat_group_id", product.optString("groupID"));
                        chat.put("product_id", product.optString("product_id"));
                        chat.put("user_read", "y");

                        chatActivity.addProductDetail(chat);

                    } catch (JSONException e) {
                        // A product whose fields cannot be written is skipped, and the loop
                        // continues with the next one.
                        e.printStackTrace();
                    }

                }
            }

        }
    }


}
