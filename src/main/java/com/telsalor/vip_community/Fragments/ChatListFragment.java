/*
 * Shows the user's chat list, fetched from a web service when the device is online and read from
 * the local database otherwise. setMainActivity must be called before onViewCreated, because the
 * database and context come from that activity; without it nothing is loaded. onViewCreated or
 * refreshList starts GetChatListTask, which requests the list in the background, stores the
 * returned chats, starts a broadcast fetch for each one and passes them to showChatList on the UI
 * thread. showChatList builds the rows and swaps the loading panel for the list panel.
 */
package com.telsalor.vip_community.Fragments;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.Chats.GetBroadcastTask;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListFragment extends Fragment {
    public Context mContext;
    public vipDatabase sqlDB;

    private View rootView;
    /**
     * Set to true at the end of showChatList; once true, onViewCreated does not load again, so a
     * re-created view keeps the rows already built.
     */
    private boolean pageSuccess = false;
    private MainActivity mainActivity;
    /**
     * Holds the fragment's view captured in onViewCreated. hideLoading, scrollToTop and
     * showChatList use it without a null check, so they need onViewCreated to have run with
     * mainActivity set.
     */
    private View getView;

    private LayoutInflater inflater;
    private ChatListFragment chatListFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated only once and reused on later calls, so rows already added to chat_list stay
        // when the view is created again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.content_chat_list, container, false);
        }

        return rootView;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!pageSuccess) {
            if (mainActivity != null) {
                getView = getView();
                chatListFragment = this;
                sqlDB = mainActivity.sqlDB;
                mContext = mainActivity.mContext;
                if (tools.isOnline(mContext)) {
                    showLoading();
                    GetChatListTask task = new GetChatListTask(mainActivity.mContext);
                    task.execute();
                } else {
                    // Offline path: the stored list is shown directly and no request is made.
                    showChatList(sqlDB.selectChatList());
                }
            }
        }
    }

    public void refreshList() {
        // getView is only set by onViewCreated, so a refresh requested before that does nothing.
        if (getView != null) {
            showLoading();
            GetChatListTask task = new GetChatListTask(mainActivity.mContext);
            task.execute();
        }
    }


    private void hideLoading() {
        LinearLayout ll = (LinearLayout) getView.findViewById(R.id.loading);
        ll.setVisibility(View.GONE);
        ll = (LinearLayout) getView.findViewById(R.id.chat_list);
        ll.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        if (getView != null) {
            LinearLayout ll = (LinearLayout) getView.findViewById(R.id.loading);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) getView.findViewById(R.id.chat_list);
            ll.setVisibility(View.GONE);
        }
    }

    /**
     * Animates scrollY to the top over 500 ms. It needs getView to be set.
     */
    public void scrollToTop() {
        ScrollView sv = (ScrollView) getView.findViewById(R.id.scroll);
        // With a single value the animator runs from the current scrollY down to 0.
        ObjectAnimator anim = ObjectAnimator.ofInt(sv, "scrollY",  0);
        anim.setDuration(500);
        anim.start();
    }

    private void showChatList(List<JSONObject> listChats) {

        // An empty list, such as after a failed request or an empty server result, is replaced by
        // the stored chats.
        if (listChats.size() == 0){
            // local chatList
            listChats = mainActivity.sqlDB.selectChatList();
        }

        // If the stored list is empty too, the existing rows are left untouched, but the loading
        // panel is still hidden below.
        if (listChats.size() > 0) {

            LinearLayout ll = (LinearLayout) getView.findViewById(R.id.chat_list);
            // Cleared first so that a refresh does not append duplicate rows.
            ll.removeAllViews();

            inflater = (LayoutInflater) mainActivity.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (int i = 0; i < listChats.size(); i++) {

                JSONObject chatObj = listChats.get(i);
                // optString returns an empty string for a missing key, so a chat without chat_off
                // is not shown; only the exact value "n" passes the check below.
                String action = chatObj.optString("chat_off");

                if (chatObj != null && action.equals("n")) {

                    final String chatID = chatObj.optString("chat_list_id");
                    final String name = chatObj.optString("name");
                    final String picture = chatObj.optString("chat_picture");
                    final String tel = chatObj.optString("tel");
                    // A badge of "0" means no unread messages and leaves the badge hidden.
                    String badge = sqlDB.selectGroupBadge(chatID);

                    // Chats without a picture get no row.
                    if (tools.checkNotNull(picture)) {

                        final View row = inflater.inflate(R.layout.row_chat_list, null, true);
                        ImageView img = (ImageView) row.findViewById(R.id.img);
                        Glide.with(mainActivity.mContext).load(picture).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                        TextView title = (TextView) row.findViewById(R.id.title);
                        title.setText(name);


                        if (!badge.equals("0")) {
                            TextView badgeView = (TextView) row.findViewById(R.id.badge);
                            badgeView.setText(badge);
                            LinearLayout badgeContainer = (LinearLayout) row.findViewById(R.id.badge_linear);
                            badgeContainer.setVisibility(View.VISIBLE);
                        }

                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The row is disabled and the loading panel shown so repeated taps
                                // cannot open the chat twice while mainActivity.showChat works.
                                row.setEnabled(false);
                                showLoading();
                                mainActivity.showChat(chatID, name, tel);

                                // Only onFinish does anything: after 2000 ms the row is enabled
                                // again, the list returns, the row's badge is hidden as the chat
                                // has been opened, and mainActivity.checkBadge updates the overall
                                // count.
                                CountDownTimer waitForSelectChat = new CountDownTimer(2000, 1000) {
                                    public void onTick(long millisUntilFinished) { }
                                    public void onFinish() {
                                        row.setEnabled(true);
                                        hideLoading();
                                        LinearLayout badgeContainer = (LinearLayout) row.findViewById(R.id.badge_linear);
                                        badgeContainer.setVisibility(View.GONE);
                                        mainActivity.checkBadge();
                                    }
                                }.start();
                            }
                        });
                        ll.addView(row);
                    }
                }
            }
        }

        // Runs even when no row was built, so the loading panel never stays up after a load.
        hideLoading();
        pageSuccess = true;
    }

    /**
     * Runs on the fragment's sqlDB and mainActivity, so both must be set before the task is
     * created.
     */
    public class GetChatListTask extends AsyncTask<Void, Void, JSONObject> {

        Context lContext = null;
        String uuid;

        public GetChatListTask(Context context) {
            this.lContext = context;
            // The uuid is read here, on the calling thread, before doInBackground runs.
            uuid = sqlDB.selectUUID();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {

            JSONObject resObj = new JSONObject();
            // tools.mContext is a shared static field, set to this task's context before the
            // request.
            tools.mContext = this.lContext;

            try {
                HashMap<String, String> queryParams = new HashMap<>();
                queryParams.put("uuid", uuid);

                // On IOException or JSONException resObj stays an empty object, so onPostExecute
                // reads status as false and showChatList falls back to the stored chats.
                resObj = tools.executeHttpRequestNearbyAPI(this.lContext, tools.WS_CHAT_LIST, queryParams, "GET", null, false, null, true);

            } catch (final IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return resObj;
        }

        @Override
        protected void onPostExecute(final JSONObject apiResponse) {

            final List<JSONObject> list = new ArrayList<JSONObject>();


            if (apiResponse != null) {

                boolean status = apiResponse.optBoolean("status");
                if (status) {

                    JSONArray resArr = apiResponse.optJSONArray("res");

                    // The stored table is cleared only when the server returns at least one chat;
                    // an empty result keeps the previous local chats, which showChatList then
                    // shows.
                    if (resArr.length() > 0) {

                        // if there is old data -  delete
                        if (mainActivity.sqlDB.getCount("chat_list") > 0) {
                            sqlDB.delete("chat_list");
                        }

                        // insert new data
                        for (int i = 0; i < resArr.length(); i++) {

                            JSONObject chatObj = resArr.optJSONObject(i);
                            // Entries for which generateChatList returns null are neither stored
                            // nor shown.
                            chatObj = tools.generateChatList(chatObj);

                            if (chatObj != null) {

                                mainActivity.sqlDB.insertChatList(chatObj);
                                list.add(chatObj);

                                String chat_list_id = chatObj.optString("chat_list_id");

                                // One GetBroadcastTask is started for each stored chat, keyed by
                                // its chat_list_id.
                                GetBroadcastTask task = new GetBroadcastTask(null, mContext, sqlDB);
                                task.setGroupID(chat_list_id);
                                task.execute();

                                // Only for the chat whose id is "2" is sqlDB.noChats called with
                                // that id.
                                if (tools.checkNotNull(chat_list_id) && chat_list_id.equals("2")) {
                                    sqlDB.noChats("2");
                                }
                            }
                        }
                    }
                }
            }


            showChatList(list);
        }

        /**
         * Stores a local chat record in group "2" holding the bitmap's bytes, marked unread and
         * unsent; the id is written as both chat_id and chat_date.
         */
        private void update_emp_image_sql(Bitmap pp, String id) {

            JSONObject chatObj = new JSONObject();
            byte[] blob_image = tools.bitmapToByteArr(pp);

            try {
                chatObj.put("chat_group_id", "2");
                chatObj.put("chat_id", id);
                chatObj.put("chat_date", id);
                chatObj.put("type", "image");
                chatObj.put("come_from", "emp");
                chatObj.put("blob_image", blob_image);
                chatObj.put("user_read", "n");
                chatObj.put("send_success", "n");

                sqlDB.insertChat(chatObj);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A cancelled task leaves the views as they are.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
