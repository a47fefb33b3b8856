/*
 * Tells the server, on a background thread, that the user has read a group's chat. It then marks
 * the group as read in the local database only if the response has status true. setGroupChatID
 * must be called before execute. The uuid is read from the database inside doInBackground, so it
 * is read off the main thread on each run.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.content.Context;
import android.os.AsyncTask;

import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserReadTask extends AsyncTask<Void, Void, JSONObject> {

    //members
    Context mContext = null;

    //objects
    vipDatabase sqlDB;

    //variables
    String groupChatID;

    public UserReadTask(Context mContext, vipDatabase sqlDB){
        this.mContext = mContext;
        this.sqlDB = sqlDB;
    }

    public void setGroupChatID(String groupChatID){
        this.groupChatID = groupChatID;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // An empty default means a failed request reads as status false, and nothing is marked
        // locally.
        JSONObject jsonObject = new JSONObject();

        try {
            HashMap<String, String> action_param = new HashMap<>();

            action_param.put("uuid", sqlDB.selectUUID());
            action_param.put("group_id", groupChatID);

            jsonObject = tools.executeHttpRequestNearbyAPI(mContext, tools.WS_CHAT_USER_READ, action_param, "GET", null, false, null, true);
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
                // The local read mark depends on the server's success, so after a failed call the
                // messages stay unread locally.
                sqlDB.userRead(groupChatID);
            }
        }
    }

    @Override
    protected void onCancelled() {

    }
}
