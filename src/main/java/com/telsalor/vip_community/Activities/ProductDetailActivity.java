/*
 * Shows one product's HTML description in a WebView. The product id comes from the "id" intent
 * extra. When the device is online, onCreate shows the loading panel and starts ProductDetailTask.
 * That task fetches the detail over HTTP, using the stored UUID, and then calls showDetail on the
 * main thread. Inside the rendered page, a matching product link leaves this screen and opens
 * ChatActivity with the seller. The message for that chat is prefilled from the link.
 */
package com.telsalor.vip_community.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends AppCompatActivity {
    private WebView webView;
        // Declaration
    private ProductDetailActivity productDetailActivity;
    Context mContext;
    private LayoutInflater inflater;
        // String
    private String productID;
        // Database
    vipDatabase sqlDB;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the window content from showing in screenshots or on non-secure
        // displays.
        getWindow().setFlags(
                LayoutParams.FLAG_SECURE,
                LayoutParams.FLAG_SECURE);
        setContentView(R.layout.content_product_detail);

        // Activity
        productDetailActivity = this;

        // mContext
        mContext = this;

        // Database
        sqlDB = new vipDatabase(this);

        // inflater
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get Intent
        productID = getIntent().getStringExtra("id");

        // SetTitle
        setTitle(mContext.getResources().getString(R.string.detail));

        // When offline, no request is made and the loading panel is never shown.
        if (tools.isOnline(mContext)) {
            showLoading();
            new ProductDetailTask(mContext, productID).execute((Void) null); // Get Product Detail
        }
        // Running after execute() is still in time, because onPostExecute is posted to the main
        // thread, which is still busy in onCreate, so webView is assigned before showDetail can
        // use it.
        setDefaults();
    }

    /**
     * Swaps the loading panel for the detail panel; showLoading does the reverse.
     */
    private void hideLoading() {
        LinearLayout loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        LinearLayout detail = findViewById(R.id.detail);
        detail.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        LinearLayout loading = findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        LinearLayout detail = findViewById(R.id.detail);
        detail.setVisibility(View.GONE);
    }

    private void setDefaults() {
        webView = findViewById(R.id.webView);
    }

    private void showDetail(String detail) {
        // The HTML comes as a string with a null base URL, so relative links in it have no host to
        // resolve against.
        webView.loadDataWithBaseURL(null, detail, "text/html", "utf-8", null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links of the form <host>/<memberID>/<product>/<number> open a chat with the member;
                // other links are left to the web view
                if(url.indexOf("http://shop.example") != -1 && url.split(".example/").length > 1
                        && url.split(".example/")[1].split("/").length > 2) {
                    // For example, a path of "42/shoes/7" gives member "42", product "shoes" and
                    // number "7"; only the first three segments are read.
                    String path = url.split(".example/")[1];
                    String memberID = path.split("/")[0];
                    String productName = path.split("/")[1];
                    String productNumber = path.split("/")[2];
                    String message = "สนใจสินค้า " +productName+ " หมายเลข " +productNumber;
                    Intent intent = new Intent(productDetailActivity, ChatActivity.class);
                    intent.putExtra("id", memberID);
                    // The chat partner's name and phone number are looked up in the local database
                    // by member id.
                    intent.putExtra("name", sqlDB.selectChatName(memberID));
                    intent.putExtra("tel", sqlDB.selectChatTelNumber(memberID));
                    intent.putExtra("message", message);
                    productDetailActivity.startActivity(intent);
                    // Finishing here means back from the chat does not return to this product
                    // page.
                    productDetailActivity.finish();
                    return true;
                }
                // False lets the WebView load any other link itself.
                return false;
            }
        });
    }

    // Custom Title Activity
    private void setTitle(String name) {
        getSupportActionBar().setTitle(name);
    }

    /* onBackPressed */
    @Override
    public void onBackPressed() {
        finish();
    }

    // Product Detail Task
    public class ProductDetailTask extends AsyncTask<Void, Void, JSONObject> {
        Context lContext = null;
        String  productID;
        public ProductDetailTask(Context context, String id) {
            lContext = context;
            productID = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = new JSONObject();
            // Stores the context in the shared static field of tools before the request is made.
            tools.mContext = lContext;
            try {
                HashMap<String,String> data = new HashMap<>();
                String uuid     = sqlDB.selectUUID();
                data.put("uuid", uuid);
                data.put("product_id", productID);
                result = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_PRODUCT_DETAIL, data,
                        "GET", null, false, null, true);
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // failure dialog appears.
                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The loading panel is hidden before the result is checked, so a failed status still
            // reveals the detail area, left empty.
            hideLoading();
            if (result != null) {
                if (result.optBoolean("status") && result.optJSONObject("res") != null) {
                    JSONObject   res    = result.optJSONObject("res");
                    String       detail = res.optString("product_details");
                    // An empty or missing "product_details" leaves the WebView blank.
                    if (tools.checkNotNull(detail)) {
                        showDetail(detail);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            hideLoading();
            // The same fixed message is shown for any network or JSON failure.
            tools.dialogMessage("ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้");
        }
    }
}
