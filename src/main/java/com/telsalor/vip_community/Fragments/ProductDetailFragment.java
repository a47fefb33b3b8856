/*
 * Shows one product's HTML details in a WebView. The host sets the activity and the product id
 * before the view is created; onViewCreated then, if online, shows the spinner and starts a
 * request with the stored UUID and that id. When the response holds a non-empty
 * product_type_details string it is loaded into the WebView, whose client opens the site's chat
 * links in the activity instead of following them. Offline, no request is made and the spinner is
 * not shown.
 */
package com.telsalor.vip_community.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailFragment extends Fragment {
    private View getView,rootView;
    private ProductDetailFragment productDetailFragment;
    private MainActivity mainActivity;
    private LayoutInflater inflater;
    public Context mContext;
    public vipDatabase sqlDB;
    private boolean pageSuccess=false;
    /**
     * Sent as product_list_id, so it must be set through setProductID before the view is created.
     */
    private String productID;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.content_product_detail, viewGroup,false);
        }
        return rootView;
    }

    public void setMainActivity(MainActivity mainActivity){
        this.mainActivity=mainActivity;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView=getView();
        productDetailFragment=this;
        sqlDB=mainActivity.sqlDB;
        mContext = mainActivity.mContext;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // showDetail only ever sets pageSuccess to false, so an online device requests the details
        // on every view creation.
        if(!pageSuccess){
            if(tools.isOnline(mContext)) { showLoading();
                new ProductDetailTask(mContext,productID).execute();
            }
        }
        // Runs after the task starts, but onPostExecute is posted to the UI thread and so runs
        // after this method returns, which means webView is set before showDetail needs it.
        setDefaults();
    }

    private void hideLoading(){
        ((LinearLayout)getView.findViewById(R.id.loading)).setVisibility(View.GONE);
        ((LinearLayout)getView.findViewById(R.id.detail)).setVisibility(View.VISIBLE);
    }
    private void showLoading(){
        ((LinearLayout)getView.findViewById(R.id.loading)).setVisibility(View.VISIBLE);
        ((LinearLayout)getView.findViewById(R.id.detail)).setVisibility(View.GONE);
    }

    private void setDefaults(){
        webView = (WebView)getView.findViewById(R.id.webView);
    }

    private void showDetail(String details){
        webView.loadData(details, "text/html", "UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Site links carry "<chat id>/<image>/<type>" after the host and open that chat
                if(url.indexOf("http://appsite.example")!=-1 && url.split(".example/").length>1 && url.split(".example/")[1].split("/").length>=3) {
                    String text=url.split(".example/")[1];
                    String id=text.split("/")[0];
                    // The chat's name and telephone number come from the local database by that
                    // id.
                    if(mainActivity!=null&&sqlDB!=null)mainActivity.showChat(id, sqlDB.selectChatName(id), sqlDB.selectChatTelNumber(id));
                    // Returning true stops the WebView from loading the link itself.
                    return true;
                }

                // Other links, such as the site's home page, load in the WebView.
                return false;
            }
        });
        pageSuccess=false;
    }

    public class ProductDetailTask extends AsyncTask<Void, Void, JSONObject> {
        Context lContext = null;
        String productID;
        public ProductDetailTask(Context context,String productID) {
            this.lContext = context;
            this.productID=productID;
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
                // Here the UUID is read inside doInBackground, so this database query runs off the
                // UI thread.
                String uuid=sqlDB.selectUUID();
                postParam.put("uuid", uuid);
                postParam.put("product_list_id", productID);
                // On an exception the empty object is returned, and onPostExecute then only hides
                // the spinner.
                jObject = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_PRODUCT_DETAIL,postParam,"GET",null,false,null,true);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jObject;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {
            // The spinner is hidden whatever the result, so a failed or empty response leaves an
            // empty detail area.
            hideLoading();
            if (result != null&&result.optBoolean("status")&&result.optJSONObject("res")!=null) {
                String productDetails=result.optJSONObject("res").optString("product_type_details");
                if(tools.checkNotNull(productDetails)){
                    showDetail(productDetails);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

}
