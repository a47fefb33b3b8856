/*
 * Lists the products of one group as rows with picture and name, and tapping a row asks
 * MainActivity to show that product's types. The host sets the activity, group id and product name
 * before the view is created. Every view creation shows the spinner and starts a request with the
 * stored UUID and group id. A successful response is turned into product objects by
 * tools.generateProduct and rendered; an empty result shows a no-products panel titled with the
 * product name, and an exception during the request cancels the task so onCancelled shows an error
 * dialog.
 */
package com.telsalor.vip_community.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ProductFragment extends Fragment {
    private View getView,rootView;
    /**
     * Sent as group_id; it is read in doInBackground, so it must be set before onViewCreated
     * starts the task.
     */
    private String groupID;
    private ProductFragment productFragment;
    private MainActivity mainActivity;
    public Context mContext;
    public vipDatabase sqlDB;
    private boolean pageSuccess=false;
    /**
     * Used only as the title of the no-products panel.
     */
    private String productName;
    private LayoutInflater inflater;

    public void setProductName(String name) {
        this.productName = name;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.content_product, viewGroup,false);
        }
        return rootView;
    }

    public void setMainActivity(MainActivity mainActivity){
        this.mainActivity=mainActivity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView=getView();
        productFragment=this;
        sqlDB=mainActivity.sqlDB;
        mContext = mainActivity.mContext;
        showLoading();
        // Unlike the category list, there is no pageSuccess or online check, so each view creation
        // requests again.
        new GetProductTask(mContext).execute();
    }

    public void setGroupID(String id) {
        this.groupID = id;
    }

    private void hideLoading(){
        ((LinearLayout)getView.findViewById(R.id.loading)).setVisibility(View.GONE);
        ((LinearLayout)getView.findViewById(R.id.products)).setVisibility(View.VISIBLE);
    }
    private void showLoading(){
        ((LinearLayout)getView.findViewById(R.id.loading)).setVisibility(View.VISIBLE);
        ((LinearLayout)getView.findViewById(R.id.products)).setVisibility(View.GONE);
    }


    private void showProducts(List<JSONObject> list){
        hideLoading();
        if(list.size()>0){
            ((LinearLayout)getView.findViewById(R.id.no_prod)).setVisibility(View.GONE);
            LinearLayout parent_ll=(LinearLayout)getView.findViewById(R.id.products);
            // Clearing first matters because rootView is reused and refilled on each request;
            // without it rows would repeat.
            parent_ll.removeAllViews();
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for(int i=0;i<list.size();i++){
                JSONObject curr=list.get(i);
                if(curr!=null){
                    final String id=curr.optString("id");
                    final String name=curr.optString("name");
                    String image=curr.optString("image");
                    // Products without an image get no row.
                    if(tools.checkNotNull(image)){
                        View lrow = inflater.inflate(R.layout.row_chat_list, null, true);
                        ImageView img = (ImageView)lrow.findViewById(R.id.img);
                        Glide.with(mainActivity.mContext).load(image).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                        ((TextView)lrow.findViewById(R.id.title)).setText(name);

                        // The whole row takes the click, and id and name are final per product.
                        lrow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mainActivity.showProductType(id,name);
                            }
                        });

                        parent_ll.addView(lrow);
                    }
                }
            }
        }else{
            ((TextView)getView.findViewById(R.id.room)).setText(productName);
            ((LinearLayout)getView.findViewById(R.id.no_prod)).setVisibility(View.VISIBLE);
        }
        pageSuccess=true;
    }

    public class GetProductTask extends AsyncTask<Void, Void, JSONObject> {
        Context lContext = null;
        String uuid;
        public GetProductTask(Context context) {
            this.lContext = context;
            uuid=sqlDB.selectUUID();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jObject = new JSONObject();
            tools.mContext = lContext;
            try {
                HashMap<String, String> postParam = new HashMap<String, String>();
                postParam.put("uuid", uuid);
                postParam.put("group_id", groupID);
                jObject = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_PRODUCT,postParam,"GET",null,false,null,true);
            } catch (IOException e) {
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, even
                // though jObject is still returned.
                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            }
            return jObject;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // When status is false nothing changes and the spinner stays up. After an exception
            // onCancelled runs instead.
            if (result != null&&result.optBoolean("status")) {
                List<JSONObject> list=new ArrayList<JSONObject>();
                // Entries that generateProduct turns into null are dropped, so a response whose
                // entries all fail still shows the no-products panel.
                if(result.optJSONArray("res").length()>0){
                    JSONArray jres=result.optJSONArray("res");
                    for (int i = 0; i < jres.length(); i++) {
                        JSONObject product = tools.generateProduct(jres.optJSONObject(i));
                        if (product != null) {
                            list.add(product);
                        }
                    }
                }
                showProducts(list);
            }
        }

        @Override
        protected void onCancelled() {
            // The spinner is hidden before the error dialog so the empty area shows behind it.
            hideLoading();
            // Shows a fixed error message through tools.dialogMessage.
            tools.dialogMessage("ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้");
        }

    }

}
