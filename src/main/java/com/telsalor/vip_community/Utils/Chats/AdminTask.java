/*
 * Fetches a group chat's admin list from the chat-admin web service in the background and hands it
 * to the ChatActivity. The request is a GET carrying the local user's uuid and the group id. The
 * admin id and group id setters should be called before execute, since doInBackground and
 * onPostExecute read those fields. On the UI thread the response rows become {id, name} objects,
 * and the activity receives the list plus the admin id, which is kept only if it appears in the
 * list.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.content.Context;
import android.os.AsyncTask;

import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminTask extends AsyncTask<Void, Void, JSONObject> {

    Context mContext=null;
    vipDatabase sqlDB;
    ChatActivity chatActivity;
    String groupChatID;
    String adminID;

    public AdminTask(ChatActivity mChatActivity, Context mContext, vipDatabase sqlDB){
        this.chatActivity=mChatActivity;
        this.mContext=mContext;
        this.sqlDB=sqlDB;
    }

    public void setGroupChatID(String groupChatID) {
        this.groupChatID = groupChatID;
    }

    public void setAdminID(String adminID) {
        this.adminID = adminID;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {

        // Starts as an empty object so an IO or JSON failure returns an empty response rather than
        // null; onPostExecute then reads status as false and leaves the activity untouched.
        JSONObject response = new JSONObject();

        try {
                HashMap<String,String> param_data = new HashMap<>();

                // The uuid comes from the local database and identifies the current user to the
                // server.
                String myUUID=sqlDB.selectUUID();

                param_data.put("uuid",myUUID);
                param_data.put("group_id",groupChatID);

            //Passing the parameters
            response = tools.executeHttpRequestNearbyAPI(mContext, tools.WS_CHAT_ADMIN, param_data, "GET",null,false,null,true);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    protected void onPostExecute(JSONObject result) {

        JSONArray rows;
        JSONObject jsonRowObject;
        List<JSONObject> admins = new ArrayList<>();

        // The activity is updated only when status is true and "res" is a non-empty array; any
        // other response leaves its admin list and admin id as they were.
        if (result!=null)
            if (result.optBoolean("status"))
                if (result.optJSONArray("res") != null && result.optJSONArray("res").length() > 0) {
                rows = result.optJSONArray("res");
                boolean isAdminFound = false;
                    for (int i = 0; i < rows.length(); i++) {
                        jsonRowObject = rows.optJSONObject(i);
                        JSONObject admin = new JSONObject();

                        try {
                            // optString gives "" for a missing key, so a row without "id" is still
                            // added with an empty id.
                            String id = jsonRowObject.optString("id");
                            String name = jsonRowObject.optString("first_name");
                            admin.put("id", id);
                            admin.put("name", name);
                            // With adminID never set, this comparison is always false, so the id
                            // becomes "Auto".
                            if(id.equals(adminID))
                                isAdminFound=true;
                            admins.add(admin);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // fall back to automatic admin selection when the current one is not in the list
                    if(!isAdminFound)
                        this.adminID="Auto";
                    // onPostExecute runs on the UI thread, so the activity is updated there.
                    chatActivity.setAdmins(admins);
                    chatActivity.setAdminID(this.adminID);
            }
    }

    @Override
    protected void onCancelled() {

    }
}
