/*
 * Shows a scrolling feed of dated news images, taken from the server when online and from the
 * local SQL store otherwise, and lets the user view, save or share each image. onViewCreated
 * either starts GetNewsTask or passes the stored list straight to generateNew. GetNewsTask syncs
 * the local table with the server result (inserting new items and deleting ones the server
 * dropped) before calling generateNew. generateNew adds up to five rows per call, and the scroll
 * listener calls it again at the bottom, with loadingList keeping one page in flight at a time.
 * Each row's buttons set focusImage and shareBitmap before calling sharePicture or
 * downloadPicture, which check storage permission first; setMainActivity must run before the view
 * is created, since mainActivity supplies the context and the store.
 */
package com.telsalor.vip_community.Fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.BitmapUtils;
import com.telsalor.vip_community.Utils.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Reference to this same instance, set in onViewCreated.
     */
    private HomeFragment homeFragment;
    private MainActivity mainActivity;
    /**
     * Root view captured in onViewCreated; every findViewById lookup in this class goes through
     * it, so it must be set before setEventScroll or any loading method runs.
     */
    private View getView;
    private View homeView;
    private LayoutInflater inflater;
    /**
     * Index one past the last news item shown; generateNew advances it by five per page and caps
     * it at the list size.
     */
    private int limit;
    /**
     * stopLoading turns true once the last item is shown, after which generateNew does nothing.
     * loadingList is true while a page or the server request is pending, and it makes the scroll
     * listener ignore bottom hits.
     */
    boolean stopLoading, loadingList;
    List<JSONObject> news;
    /**
     * Date title of the last header added, so a new header appears only when the date changes
     * between consecutive rows; it is kept across pages.
     */
    String titleDate;
    /**
     * Bitmap that sharePicture sends directly; while it is null, sharePicture downloads focusImage
     * instead.
     */
    private Bitmap shareBitmap;
    PhotoViewAttacher mAttacher;
    /**
     * Becomes true as soon as addNewToList handles any item; while it is true, onViewCreated skips
     * setup, so a re-created view keeps its rows instead of loading again.
     */
    private boolean pageSuccess;

    /**
     * pageSuccess starts false so that the first onViewCreated runs the setup.
     */
    public HomeFragment() {
        this.pageSuccess=false;
    }
    /**
     * URL of the image most recently chosen for saving or sharing; the download and share tasks
     * fetch this URL.
     */
    public String focusImage="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and then reused, which keeps the rows already added when
        // the fragment view is created again.
        if (homeView == null) {
            this.homeView = inflater.inflate(R.layout.content_home, container, false);
        }
        return homeView;
    }
    public void setMainActivity(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Setup runs only until a load has succeeded and only after setMainActivity, because
        // mainActivity provides the context and the store.
        if(!this.pageSuccess && mainActivity != null) {
            this.getView = this.getView();
            this.homeFragment =
                    this;
            this.titleDate = "";
            this.limit = 0;
            this.loadingList = false;
            this.stopLoading = false;
            this.news = new ArrayList<>();
            this.setEventScroll();

            // When online, the server list refreshes the local table; bottom hits wait for it. When
            // offline, the stored news are shown immediately.
            if (tools.isOnline(this.mainActivity.mContext)){
                this.loadingList = true;
                this.showLoading();
                new GetNewsTask(this.mainActivity.mContext).execute();
            }else{
                this.news = this.mainActivity.sqlDB.selectNews();
                this.hideLoading();
                this.generateNew(this.news);
            }
        }
    }

    /**
     * Animates the scroll position back to 0 over 500 ms instead of jumping there.
     */
    public void scrollToTop(){
        final ScrollView sv = this.getView.findViewById(R.id.scroll);
        ObjectAnimator anim = ObjectAnimator.ofInt(sv, "scrollY", 0);
        anim.setDuration(500);
        anim.start();
    }
    private void setEventScroll() {
        final ScrollView scrollView = this.getView.findViewById(R.id.scroll);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {

                // True when the content's bottom edge is at or above the viewport's bottom.
                // Example: content bottom 2000, height 800 and scrollY 1200 give 2000 <= 2000, so
                // a page is loaded.
                if (scrollView.getChildAt(0).getBottom() <= (scrollView.getHeight() + scrollView.getScrollY())) {
                    //scroll view is at bottom
                    if(!loadingList){
                        loadingList = true;
                        generateNew(news);
                    }
                }
            }
        });
    }

    /**
     * Ends a paging round: clears loadingList so the next bottom hit can load more, and hides the
     * spinner without touching the news container.
     */
    private void scrollLoadingIsDone(){
        this.loadingList = false;
        LinearLayout loading = (LinearLayout) this.getView.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
    }

    /**
     * Swaps the full loading view for the news container; showLoading does the reverse while the
     * server request runs.
     */
    private void hideLoading(){
        LinearLayout loading = (LinearLayout) this.getView.findViewById(R.id.loading);
        LinearLayout news = (LinearLayout) this.getView.findViewById(R.id.news);
        loading.setVisibility(View.GONE);
        news.setVisibility(View.VISIBLE);

    }

    private  void showLoading(){
        LinearLayout loading = (LinearLayout) this.getView.findViewById(R.id.loading);
        LinearLayout news = (LinearLayout) this.getView.findViewById(R.id.news);
        loading.setVisibility(View.VISIBLE);
        news.setVisibility(View.GONE);

    }
    /**
     * Appends the next page of up to five items from newsAll and ends with scrollLoadingIsDone,
     * unless stopLoading was already set, in which case nothing happens.
     */
    private void generateNew(List<JSONObject> newsAll){
        if(!this.stopLoading){

            // An empty list falls back to the stored news. The result is kept only in this local
            // variable, so news stays empty and each later call reads the store again.
            if (newsAll.size() == 0 ){
                newsAll = this.mainActivity.sqlDB.selectNews();
            }

            if(newsAll.size() > 0){
                // Example with 12 items: the calls show 0-4, then 5-9, then limit 15 is capped to
                // 12, items 10-11 are shown and stopLoading is set. With exactly 5 items, the
                // first call already sets stopLoading.
                int start = this.limit;
                this.limit += 5;
                if(this.limit >= newsAll.size()){
                    this.limit = newsAll.size();
                    this.stopLoading = true;
                }
                for(int i= start ; i < this.limit; i++){
                    addNewToList(newsAll.get(i));
                }
            }
            this.scrollLoadingIsDone();
        }


    }
    /**
     * Adds one feed row for an item, preceded by a date header when its day differs from the
     * previous row's, then fills the image from the store or from the network.
     */
    private void addNewToList(JSONObject news){

        LinearLayout newsDiv = (LinearLayout) this.getView.findViewById(R.id.news);
        this.inflater = (LayoutInflater) this.mainActivity.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // An item whose image tools.checkNotNull rejects gets no row, but it still counts as a
        // successful load.
        if(!tools.checkNotNull(news.optString("image"))) {
            this.pageSuccess = true;
            return;
        }
        // new_date must contain a space between date and time, as in "2020-03-05 14:30:00".
        // Without it, dateTimeParts[1] throws.
        String[] dateTimeParts = news.optString("new_date").split(" ");
        String date=dateTimeParts[0];
        String time=dateTimeParts[1];
        Date newsDate = tools.strTimeStampToDate("yyyy-MM-dd", date);
        // Example: date 2020-03-05 gives "05/03/", and the year 2020 + 543 = 2563, so the title is
        // "05/03/2563".
        String dateTitle = tools.dateToNewFormat("dd/MM/", newsDate);
        String year = tools.dateToNewFormat("yyyy", newsDate);
        // Thai Buddhist calendar year
        year = String.valueOf(( Integer.parseInt(year) +  543));
        dateTitle += year;
        // Items share one header only when items with the same date arrive next to each other.
        if(!dateTitle.equals(titleDate)){
            titleDate = dateTitle;
            View  dateHeader = this.inflater.inflate(R.layout.type_new_date,null, true);
            TextView tvTitle = dateHeader.findViewById(R.id.date);
            tvTitle.setText(titleDate);
            newsDiv.addView(dateHeader);
        }
        String imageURL = news.optString("image");

        final View  imageRow = this.inflater.inflate(R.layout.type_new_image,null, true);
        TextView tvTime = imageRow.findViewById(R.id.time);
        // A time of exactly midnight is treated as no time, and the label stays hidden.
        if(!time.equals("00:00:00")) {
            tvTime.setText(time);
            tvTime.setVisibility(View.VISIBLE);
        }

        ImageView imageView = imageRow.findViewById(R.id.img);
        final String newID = news.optString("new_id");
        // A bitmap stored for this new_id avoids a network load.
        Bitmap bmp = this.mainActivity.sqlDB.getNewImage(newID,this.mainActivity.mContext);

        if (bmp != null){
            setEventClickNew(imageRow,bmp,imageView,imageURL);
        }else {
            // Glide loads asynchronously, so the row is added below first, and the image, the
            // buttons and the save arrive later in onResourceReady; until then the row's own
            // loading view stays visible.
            Glide.with(this.mainActivity.mContext)
                    .load(imageURL)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {

                            BitmapUtils bitmapUtils = new BitmapUtils(mainActivity.mContext, resource);
                            bitmapUtils.setImageID(newID);
                            bitmapUtils.setSqlDB(mainActivity.sqlDB);
                            // Hands the downloaded bitmap, its ID and the store to BitmapUtils to
                            // save, before the row is wired up.
                            bitmapUtils.saveBitmapToInternalTest();
                            setEventClickNew(imageRow,resource,imageView,imageURL);
                        }
                    });
        }

        newsDiv.addView(imageRow);
        this.pageSuccess = true;
    }


    /**
     * Wires a row once its bitmap is known: hides the row's spinner, shows a 500x500 copy and sets
     * the tap, share and save actions, each of which first records the image URL in focusImage.
     */
    private void setEventClickNew(View view,final Bitmap bmp,ImageView img,final String image){

        LinearLayout loading =  (LinearLayout)view.findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80 , bos);
        // Scaled to exactly 500x500 without keeping the aspect ratio or filtering; the row and the
        // dialog both show this copy, and this copy is what gets shared.
        final Bitmap newBmp = Bitmap.createScaledBitmap(bmp, 500, 500, false);
        img.setImageBitmap(newBmp);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap builds a new full-screen dialog with close, download and share buttons
                // and a zoomable PhotoView.
                final Dialog dialog = new Dialog(mainActivity.mContext,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_photo);

                ImageView close = dialog.findViewById(R.id.close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                TextView download = dialog.findViewById(R.id.download);
                download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only focusImage is set here; downloadPicture fetches that URL, so no
                        // bitmap is needed.
                        focusImage = image ;
                        downloadPicture();
                    }
                });

                TextView share = dialog.findViewById(R.id.share);
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting shareBitmap makes sharePicture send this copy directly instead
                        // of downloading the URL.
                        shareBitmap = newBmp;
                        focusImage = image ;
                        sharePicture();
                    }
                });

                PhotoView photo = (PhotoView)dialog. findViewById(R.id.photoImg);

                photo.setImageBitmap(newBmp);
                dialog.show();
            }
        });

        // The row's share and save actions become visible only once its image is ready.
        LinearLayout setting = view.findViewById(R.id.setting);
        setting.setVisibility(View.VISIBLE);
        TextView shareImage = view.findViewById(R.id.shareImage);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareBitmap = newBmp;
                focusImage = image ;
                sharePicture();
            }
        });
        TextView saveImage = view.findViewById(R.id.saveImage);
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save also sets shareBitmap, though downloadPicture downloads from focusImage
                // again.
                shareBitmap = newBmp;
                focusImage = image ;
                downloadPicture();
            }
        });
    }

    /**
     * Without the storage permission, this only requests it (REQUEST_STORAGE_SHARE) and returns;
     * MainActivity shares once it is granted.
     */
    public void sharePicture(){

        final List<String> permissionsRequired = new ArrayList<String>();

        boolean canWrite = ContextCompat.checkSelfPermission(mainActivity.mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        if (!canWrite)  permissionsRequired.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(!permissionsRequired.isEmpty()){
            ActivityCompat.requestPermissions((Activity) this.mainActivity.mContext,permissionsRequired.toArray(new String[permissionsRequired.size()]),mainActivity.REQUEST_STORAGE_SHARE);
        }else {
            if(this.shareBitmap != null) {
                // insertImage writes the bitmap into the system image store and returns its
                // content URI as a string, which becomes the EXTRA_STREAM of the share intent.
                String path = MediaStore.Images.Media.insertImage(
                        mainActivity.mContext.getContentResolver(),
                        this.shareBitmap, "VIP888", null);
                Uri imageUri = Uri.parse(path);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                mainActivity.mContext.startActivity(Intent.createChooser(share, "Share Your VIP888!"));
            }else{
                // Without a bitmap, the image is first downloaded from focusImage by
                // ShareImageTask.
                new ShareImageTask().execute(this.focusImage);
            }
        }
    }


    /**
     * Without storage permission, this requests it with REQUEST_STORAGE and returns; otherwise it
     * downloads focusImage in the background and saves it.
     */
    public void downloadPicture(){

        final List<String> permissionsRequired = new ArrayList<String>();

        boolean canWrite = ContextCompat.checkSelfPermission(mainActivity.mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        if (!canWrite)  permissionsRequired.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(!permissionsRequired.isEmpty()){
            ActivityCompat.requestPermissions((Activity) this.mainActivity.mContext,permissionsRequired.toArray(new String[permissionsRequired.size()]),mainActivity.REQUEST_STORAGE);
        }else {
            new DownloadImageTask().execute(this.focusImage);
        }

    }

    /**
     * Fetches the news list from the server in the background, then, on the UI thread, syncs the
     * local table and shows the first page.
     */
    public class GetNewsTask extends AsyncTask<Void, Void, JSONObject> {
        Context lContext = null;
        public GetNewsTask(Context context) {
            lContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // When the request throws, the task is cancelled, so onCancelled runs instead of
            // onPostExecute.
            JSONObject response = new JSONObject();
            // tools.mContext is a static field shared by every caller, so it is set to this task's
            // context before the request.
            tools.mContext=lContext;
            try {

                HashMap<String, String> urlParameters = new HashMap<String, String>();

                // A GET request to tools.WS_NEWS with no URL parameters.
                response = tools.executeHttpRequestNearbyAPI(
                        lContext,
                        tools.WS_NEWS,
                        urlParameters,
                        "GET",
                        null,
                        false,
                        null,
                        true
                );
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            }
            return response;
        }


        @Override
        protected void onPostExecute(JSONObject response) {

            if (response != null) {
                // When status is false, nothing further runs here, so the full loading view stays
                // shown and loadingList stays true.
                if(response.optBoolean("status")) {
                    JSONArray res = response.optJSONArray("res");

                    // An empty result leaves the stored news untouched, and they are shown.
                    if(res.length() > 0){
                        news = new ArrayList<JSONObject>();
                        JSONObject newsHas = new JSONObject();
                        for (int i=0; i< res.length(); i++) {
                            JSONObject insertNew = new JSONObject();
                            JSONObject newOb = res.optJSONObject(i);
                            try {
                                // The item ID is the last path segment of the image URL; for
                                // example, "img/news/pic01.jpg" gives "pic01.jpg".
                                String [] urlParts = newOb.optString("data").split("/");
                                String imgID = urlParts[urlParts.length - 1];
                                // newsHas serves only as a set of the IDs seen in this response,
                                // for the deletion pass below.
                                newsHas.put(imgID,imgID);

                                // New IDs are stored and added to the list; known IDs are added
                                // from their stored copy, which is skipped when getNew returns
                                // null.
                                if (!mainActivity.sqlDB.checkNewIsAlready(imgID)) {
                                    insertNew.put("new_id",imgID);
                                    insertNew.put("type",newOb.optString("type"));
                                    insertNew.put("image",newOb.optString("data"));
                                    insertNew.put("new_date",newOb.optString("date"));
                                    mainActivity.sqlDB.insertNews(insertNew);
                                    news.add(insertNew);

                                }else{
                                    JSONObject ins =  mainActivity.sqlDB.getNew(imgID);
                                    if(ins != null){
                                        news.add(ins);
                                    }

                                }
                            } catch (JSONException e) {
                                // A failed put skips the rest of that item, though its ID may
                                // already be in newsHas.
                                e.printStackTrace();
                            }

                        }

                        // Remove stored news that are no longer returned by the server
                        List<String> newsID = mainActivity.sqlDB.getNewIds();

                        for (int i = 0; i<newsID.size(); i++){
                            String inID = newsID.get(i);
                            if( !newsHas.has(inID) )  mainActivity.sqlDB.deleteNew(inID);
                        }
                    }

                    // The news list is rebuilt from scratch here, but limit and titleDate keep
                    // their earlier values. An empty news list makes generateNew read the stored
                    // news.
                    hideLoading();
                    generateNew(news);

                }
            }

        }




        @Override
        protected void onCancelled() {
            // As when offline: generateNew falls back to the stored news.
            hideLoading();
            generateNew(news);
        }

    }

    /**
     * Downloads an image URL in the background and shows it in the given row, hiding the row's
     * spinner; on failure the row's image view is hidden instead.
     */
    private class ShowNewsTask extends AsyncTask<String, Void, Bitmap>{

        private View view;
        public ShowNewsTask(View view){
            this.view = view;
        }
        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap logo = null;
            try {
                // Characters other than letters, digits and the allowed list are percent-encoded,
                // so a space becomes %20; '%' is allowed, so existing escapes are kept as they
                // are.
                String encodedUrl = Uri.encode(urldisplay, "@#&=*+-_.,:!?()/~'%");
                InputStream in = new URL(encodedUrl).openStream();
                logo = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                // Any failure, such as a bad URL or an I/O error, leaves logo null.
                Log.e("DownloadImageTask", "Found problem when load logo image." + urldisplay);
                e.printStackTrace();
            }
            return logo;
        }

        protected void onPostExecute(Bitmap result) {

            if(result != null) {
                LinearLayout loading =  (LinearLayout)this.view.findViewById(R.id.loading);
                loading.setVisibility(View.GONE);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                result.compress(Bitmap.CompressFormat.JPEG, 100 , bos);
                ImageView img = (ImageView) this.view.findViewById(R.id.img);
                img.setImageBitmap(result);
            }else{
                ImageView img = (ImageView) this.view.findViewById(R.id.img);
                img.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Downloads focusImage and saves it as a JPEG at quality 85 in the external storage root, then
     * also adds it to the system image store.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap logo = null;
            try {
                String encodedUrl = Uri.encode(urldisplay, "@#&=*+-_.,:!?()/~'%");
                InputStream in = new URL(encodedUrl).openStream();
                logo = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("DownloadImageTask", "Found problem when load logo image." + urldisplay);
                e.printStackTrace();
            }
            return logo;
        }

        protected void onPostExecute(Bitmap result) {
            // A failed download ends silently, with no toast.
            if(result != null) {
                File sdCard = Environment.getExternalStorageDirectory();

                // The file name is VIP888_ followed by tools.getCurrentDateTime() and .jpg.
                File file = new File(sdCard.toString(), "VIP888_"+tools.getCurrentDateTime()+".jpg");
                try {
                    OutputStream fOutputStream = new FileOutputStream(file);
                    result.compress(Bitmap.CompressFormat.JPEG, 85, fOutputStream);
                    fOutputStream.flush();
                    fOutputStream.close();
                    // The file is written first and then inserted by its path, so the image exists
                    // both as the file and as a media store entry.
                    MediaStore.Images.Media.insertImage(mainActivity.mContext.getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
                    Toast.makeText(mainActivity.mContext, getResources().getString(R.string.download_success), Toast.LENGTH_SHORT).show();
                } catch (FileNotFoundException e) {
                    Toast.makeText(mainActivity.mContext, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }catch (IOException e) {
                    Toast.makeText(mainActivity.mContext, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Downloads focusImage when no bitmap is at hand, puts it in the system image store and opens
     * the share chooser with its URI; a failed download shows nothing.
     */
    private class ShareImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap logo = null;
            try {
                String encodedUrl = Uri.encode(urldisplay, "@#&=*+-_.,:!?()/~'%");
                InputStream in = new URL(encodedUrl).openStream();
                logo = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("ShareImageTask", "Found problem when load logo image." + urldisplay);
                e.printStackTrace();
            }
            return logo;
        }

        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                String path = MediaStore.Images.Media.insertImage(
                        mainActivity.mContext.getContentResolver(),
                        result, "VIP888", null);
                Uri imageUri = Uri.parse(path);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                mainActivity.mContext.startActivity(Intent.createChooser(share, "Share Your VIP888!"));

            }
        }
    }

}
