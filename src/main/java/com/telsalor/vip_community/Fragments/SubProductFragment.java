/*
 * Shows the product list for one product group. onViewCreated shows the loading panel and starts
 * GetProductListTask with the id passed to setProductID, and the task's result becomes clickable
 * rows in the products panel. setProductID and setMainActivity must both be called before the view
 * is created, because the task and the database come from them. Tapping a row passes that row's
 * product id to mainActivity.showProductDetail.
 */
package com.telsalor.vip_community.Fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class SubProductFragment extends Fragment {

    private SubProductFragment subProductFragment;
    private View getView;
    public vipDatabase sqlDB;
    public Context mContext;
    private MainActivity mainActivity;
    private boolean pageSuccess = false;
    private View rootView;
    private LayoutInflater inflater;
    /**
     * Sent to the server as the type_id parameter of the product list request.
     */
    private String productID;

    /**
     * Inflates content_product only once, and later calls return the same view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.content_product, container, false);
        }
        return rootView;
    }

    public void setProductID(String id) {
        productID = id;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * The loading panel stays visible and the product panel hidden until showProducts runs.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView = getView();

        subProductFragment = this;
        sqlDB = mainActivity.sqlDB;
        mContext = mainActivity.mContext;

        showLoading();
        new GetProductListTask(mainActivity.mContext, productID).execute();
    }

    /**
     * hideLoading and showLoading are exact inverses: each makes one of the loading and products
     * panels visible and sets the other to GONE.
     */
    private void hideLoading() {
        LinearLayout loading = (LinearLayout) getView.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        LinearLayout pageLayout = (LinearLayout) getView.findViewById(R.id.products);
        pageLayout.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        LinearLayout loading = (LinearLayout) getView.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);

        LinearLayout pageLayout = (LinearLayout) getView.findViewById(R.id.products);
        pageLayout.setVisibility(View.GONE);
    }

    /**
     * Reveals the panel, clears it, and adds one type_product_list row per entry. For example, two
     * entries give two tappable rows, while an empty list leaves the panel visible but empty.
     */
    private void showProducts(List<JSONObject> productList) {

        hideLoading();

        LinearLayout productPanel = (LinearLayout) getView.findViewById(R.id.products);
        productPanel.removeAllViews();

        if (productList.size() > 0) {
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int y = 0; y < productList.size(); y++) {
                JSONObject obj = productList.get(y);
                // Declared final so each row's click listener captures its own product id rather
                // than a shared variable.
                final String id = obj.optString("id");
                String name = obj.optString("name");
                View v = inflater.inflate(R.layout.type_product_list, null, true);
                TextView nameView = (TextView) v.findViewById(R.id.name);
                nameView.setText(name);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mainActivity.showProductDetail(id);
                    }
                });
                productPanel.addView(v);
            }
        }

        pageSuccess = true;
    }

    /**
     * The uuid and productID are fixed in the constructor and sent as the GET parameters uuid and
     * type_id to WS_PRODUCT_LIST.
     */
    public class GetProductListTask extends AsyncTask<Void, Void, JSONObject> {

        Context lContext = null;
        String uuid;
        String productID;

        public GetProductListTask(Context context, String productID) {
            super();
            lContext = context;
            uuid = sqlDB.selectUUID();
            this.productID = productID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject res = new JSONObject();
            // tools keeps a shared mContext, and it is set here before the request so the helper
            // uses this task's context.
            tools.mContext = lContext;
            try {
                HashMap<String, String> param = new HashMap();
                param.put("uuid", uuid);
                param.put("type_id", productID);
                res = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_PRODUCT_LIST, param, "GET", null, false, null, true);
            } catch (IOException e1) {
                e1.printStackTrace();
                // cancel(true) marks the task cancelled, so once doInBackground returns, AsyncTask
                // calls onCancelled rather than onPostExecute.
                cancel(true);
            } catch (JSONException e1) {
                e1.printStackTrace();
                cancel(true);
            }
            return res;
        }

        /**
         * When res is null or status is false, neither showProducts nor hideLoading runs, so the
         * loading panel stays on screen.
         */
        protected void onPostExecute(final JSONObject res) {

            // showProducts runs when status is true, with no rows for an empty "res". If the
            // request fails, onCancelled runs instead.
            if (res != null && res.optBoolean("status")) {
                if (res.optJSONArray("res").length() > 0) {
                    JSONArray productJSON = res.optJSONArray("res");
                    List<JSONObject> productList = new ArrayList<JSONObject>();
                    for (int i = 0; i < productJSON.length(); i++) {
                        JSONObject product = productJSON.optJSONObject(i);
                        JSONObject entry = new JSONObject();

                        try {
                            // Copies product_id and product_name into the "id" and "name" keys
                            // that showProducts reads.
                            entry.put("id", product.optString("product_id"));
                            entry.put("name", product.optString("product_name"));

                            productList.add(entry);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    showProducts(productList);
                } else {
                    showProducts(new ArrayList<JSONObject>());
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Makes the products panel visible, which may still hold rows from an earlier load,
            // then shows a fixed error message through tools.dialogMessage.
            hideLoading();
            tools.dialogMessage("ไม่สามารถเชื่อต่อเซิฟเวอร์ได้ในขณะนี้");
        }
    }
}
