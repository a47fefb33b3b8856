/*
 * Shows product categories as a two-column grid of pictures and titles, and each picture opens
 * that category's products through the hosting MainActivity. The host must call setMainActivity
 * before the view is created, because onViewCreated takes its database and context from it. On the
 * first showing, if the device is online, a background task fetches the list from the server,
 * replaces the local chat_list table with it and renders it; offline, the stored table is rendered
 * directly. rootView is kept across view creations, and pageSuccess, set after rendering, stops
 * later creations from fetching or rendering again.
 */
package com.telsalor.vip_community.Fragments;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategoryFragment extends Fragment {
    /**
     * getView holds the fragment's view from onViewCreated for every later lookup; rootView is the
     * layout inflated once and returned on every onCreateView.
     */
    private View getView,rootView;
    private ProductCategoryFragment productCategoryFragment;
    private MainActivity mainActivity;
    private LayoutInflater inflater;
    public Context mContext;
    public vipDatabase sqlDB;
    /**
     * Set true at the end of showChatList; while true, onViewCreated neither fetches nor renders
     * from the table.
     */
    private boolean pageSuccess=false;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflating only once keeps the rows already built when the view is created again, which
        // is why skipping the reload under pageSuccess still shows the list.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.content_product_category, viewGroup,false);
        }
        return rootView;
    }

    public void setMainActivity(MainActivity mainActivity){
        this.mainActivity=mainActivity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView=getView();
        productCategoryFragment=this;
        // Fails unless setMainActivity ran first, since the database and context for every later
        // step come from the activity.
        sqlDB=mainActivity.sqlDB;
        mContext = mainActivity.mContext;
        if(!pageSuccess){
            // The list stays hidden behind the spinner until onPostExecute reaches showChatList,
            // which calls hideLoading.
            if(tools.isOnline(mContext)) { showLoading();
                new GetChatListTask(mainActivity.mContext).execute();
            }else{
                // Offline, the rows stored by the last successful fetch are shown without a
                // request.
                showChatList(mainActivity.sqlDB.selectChatList());
            }
        }
    }

    private void hideLoading(){
        ((LinearLayout)getView.findViewById(R.id.loading)).setVisibility(View.GONE);
        ((LinearLayout)getView.findViewById(R.id.list)).setVisibility(View.VISIBLE);
    }
    private void showLoading(){
        ((LinearLayout)getView.findViewById(R.id.loading)).setVisibility(View.VISIBLE);
        ((LinearLayout)getView.findViewById(R.id.list)).setVisibility(View.GONE);
    }

    /**
     * Depends on getView, so it only works once onViewCreated has run.
     */
    public void scrollToTop() {
        final ScrollView scrollview = ((ScrollView)getView.findViewById(R.id.scroll));
        // With one value the animation runs from the current scrollY to the top.
        ObjectAnimator animation = ObjectAnimator.ofInt(scrollview, "scrollY", 0);
        animation.setDuration(500);
        animation.start();
    }

    private void showChatList(List<JSONObject> list){
        // An empty list, from a failed or empty fetch, falls back to the stored table; if that is
        // empty too no rows are built, yet the spinner is still hidden and pageSuccess still set.
        if(list.size()==0){
            list=mainActivity.sqlDB.selectChatList();
        }
        if(list.size()>0){
            LinearLayout parent_ll=(LinearLayout)getView.findViewById(R.id.list);
            parent_ll.removeAllViews();

            inflater = (LayoutInflater) mainActivity.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // lrow is the row being filled and count the number of its two slots in use; count 0
            // means the next entry with a picture inflates a fresh row.
            View lrow=null;
            int count=0;
            // Each row holds two categories side by side
            for(int i=0;i<list.size();i++){
                JSONObject curr=list.get(i);
                if(curr!=null){
                    final String id=curr.optString("chat_list_id");
                    final String name=curr.optString("name");
                    String image=curr.optString("picture");
                    // Entries without a picture take no slot and are skipped.
                    if(tools.checkNotNull(image)){
                        if(count==0){
                            lrow = inflater.inflate(R.layout.row_product_category, null, true);
                        }
                        count++;
                        if(count==1){
                            ImageView img = (ImageView)lrow.findViewById(R.id.img1);
                            Glide.with(mainActivity.mContext).load(image).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                            ((TextView)lrow.findViewById(R.id.title1)).setText(name);
                            ((LinearLayout)lrow.findViewById(R.id.linear1)).setVisibility(View.VISIBLE);
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // id and name are final per entry, so each picture opens its
                                    // own category.
                                    mainActivity.showProduct(id,name);
                                }
                            });
                        }else if(count==2){
                            ImageView img = (ImageView)lrow.findViewById(R.id.img2);
                            Glide.with(mainActivity.mContext).load(image).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                            ((TextView)lrow.findViewById(R.id.title2)).setText(name);
                            ((LinearLayout)lrow.findViewById(R.id.linear2)).setVisibility(View.VISIBLE);
                            img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mainActivity.showProduct(id,name);
                                }
                            });
                        }
                        // A row is added when its second slot fills or at the last index. Five
                        // entries with pictures give rows of 2, 2 and 1, and the last row has only
                        // linear1 visible. A half row before entries without a picture is added
                        // after the loop.
                        if(count==2|| i+1>=list.size()){
                            parent_ll.addView(lrow);
                            count=0;
                        }
                    }
                }
            }
            // Trace: pictures at indices 0, 1 and 2 and none at index 3; row [0,1] is added at
            // count 2, index 2 leaves count at 1 because 3 is less than 4, index 3 is skipped, so
            // this check adds the half row.
            if(count==1){
                parent_ll.addView(lrow);
            }
        }

        hideLoading();
        pageSuccess=true;
    }


    /**
     * Fetches the category list, refreshes the chat_list table with it and hands the rows to
     * showChatList on the UI thread.
     */
    public class GetChatListTask extends AsyncTask<Void, Void, JSONObject> {
        Context lContext = null;
        String uuid;
        public GetChatListTask(Context context) {
            this.lContext = context;
            // The UUID is read from the database here, on the thread that creates the task, so
            // doInBackground only makes the request.
            uuid=sqlDB.selectUUID();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            // Sets the static context in tools before the request is made.
            tools.mContext = lContext;
            try {
                HashMap<String, String> postParam = new HashMap<String, String>();
                postParam.put("uuid", uuid);
                // On an exception only a stack trace is logged and the empty object made above is
                // returned; it has no status, so onPostExecute treats it as a failure.
                jObject = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_CHAT_LIST,postParam,"GET",null,false,null,true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObject;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            List<JSONObject> list=new ArrayList<JSONObject>();
            // Only a response with status true and a res array touches the table; otherwise the
            // list stays empty and showChatList falls back to the stored rows.
            if (result != null&&result.optBoolean("status")&&result.optJSONArray("res")!=null) {
                // Clearing first leaves the table holding only this response's entries.
                if(mainActivity.sqlDB.getCount("chat_list")>0){
                    sqlDB.delete("chat_list");
                }
                JSONArray jres=result.optJSONArray("res");
                for (int i = 0; i < jres.length(); i++) {
                    // Entries that generateChatList turns into null are neither stored nor shown.
                    JSONObject oChat = tools.generateChatList(jres.optJSONObject(i));
                    if (oChat != null) {
                        mainActivity.sqlDB.insertChatList(oChat);
                        list.add(oChat);
                    }
                }
            }
            showChatList(list);
        }

        private void update_emp_image_sql(Bitmap bitmap,String id) {
            JSONObject oChat=new JSONObject();
            byte[] imageInByte=tools.bitmapToByteArr(bitmap);
            try {
                oChat.put("chat_group_id","2");
                oChat.put("chat_id",id);
                oChat.put("chat_date",id);
                oChat.put("type", "image");
                oChat.put("come_from", "emp");
                oChat.put("blob_image",imageInByte);
                oChat.put("user_read","n");
                oChat.put("send_success","n");
                sqlDB.insertChat(oChat);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

}
