/*
 * Hosts the app's main screen. A bottom navigation bar swaps fragments into one container, and a
 * Controller object records which tab and which product sub-page is showing, so the back button
 * can step back from sub-product to type to list to category. The activity stores itself in static
 * fields and hands itself to each fragment, which call its public methods to open product levels,
 * chats, product details or the profile-photo flow. An unread count kept in the local database
 * drives a badge on the second tab, which is refreshed by a "CommandMain" local broadcast while
 * the activity is started. A picked or captured photo is cropped to a square file, turned upright
 * from its EXIF tag, center-cropped and passed to the profile fragment, while the FCM token is
 * sent to the server in a background task.
 */
package com.telsalor.vip_community.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.telsalor.vip_community.Fragments.ChatListFragment;
import com.telsalor.vip_community.Fragments.HomeFragment;
import com.telsalor.vip_community.Fragments.ProductCategoryFragment;
import com.telsalor.vip_community.Fragments.ProductDetailFragment;
import com.telsalor.vip_community.Fragments.ProductFragment;
import com.telsalor.vip_community.Fragments.ProductTypeFragment;
import com.telsalor.vip_community.Fragments.ProfileFragment;
import com.telsalor.vip_community.Fragments.SubProductFragment;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.Controller;
import com.telsalor.vip_community.Utils.camera.UpdateUserPicture;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private BottomNavigationView navView;
    private View notificationBadge;
    private HomeFragment homeFragment;
    private ChatListFragment chatListFragment;
    private ProductCategoryFragment productCategoryFragment;
    private ProductFragment productFragment;
    private ProductTypeFragment productTypeFragment;
    private SubProductFragment subProductFragment;
    private ProductDetailFragment productDetailFragment;
    private ProfileFragment profileFragment;
    /**
     * Local database that supplies the UUID, FCM token, stored credentials and the unread badge
     * count read by the badge methods.
     */
    public vipDatabase sqlDB;
    /**
     * Tracks the current tab and product sub-page; onBackPressed reads it to decide where back
     * leads.
     */
    private Controller controller;
    public Context mContext;
    /**
     * Both static references are set in onCreate, so they point at the most recently created
     * MainActivity.
     */
    public static Activity main;
    public static MainActivity mainActivity;
    /**
     * 200 and 201 are permission request codes that onRequestPermissionsResult routes to the home
     * fragment; 301 to 303 are activity result codes.
     */
    public final int REQUEST_STORAGE = 200;
    public final int REQUEST_STORAGE_SHARE = 201;
    public final int REQUEST_CHANGE_PHOTO = 301;
    public final int REQUEST_TAKE_PICTURE = 302;
    public final int REQUEST_PICK_PHOTO = 303;
    /**
     * Filled from string resources in generateFragments; title_product is rewritten each time a
     * product level opens or back leaves one.
     */
    public String title_home = "", title_chat = "", title_product = "", title_profile = "";
    public String title_product_type = "", title_profile_type = "";
    /**
     * Ids of the last product group and product type opened, kept for the fragments to read.
     */
    public String productGroupId = "", productTypeId = "";
    /**
     * Names of the opened product levels, used by onBackPressed to restore the action bar title of
     * the level it returns to.
     */
    private String productName = "", subProductName = "", productTypeName = "";
    /**
     * Starts on the home tab because generateFragments shows home first, so the first tap on home
     * only scrolls it to the top.
     */
    private int selectedTabId = R.id.navigation_home;
    /**
     * Set by createImageFile; galleryAddPic reads it after the camera returns. beginCrop also
     * calls createImageFile, so after a crop starts this holds the crop output path.
     */
    public String mCurrentPhotoPath;
    /**
     * Crop output file, read when the Crop.REQUEST_CROP result arrives.
     */
    public Uri destination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The static references must be set before generateFragments, which passes mainActivity to
        // every fragment.
        main = this;
        mainActivity = this;
        mContext = this;
        sqlDB = new vipDatabase(this);
        controller = new Controller();
        navView = findViewById(R.id.nav_view);
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        tools.log("UUID : "+sqlDB.selectUUID());
        tools.log("FCM Token : "+sqlDB.selectFCMToken());
        // Creates the tab fragments and shows home. This comes before setNotificationBadge, which
        // only needs navView.
        generateFragments();
        // The "first" extra makes the screen open with a dialog showing the stored username and
        // password.
        if(getIntent().getBooleanExtra("first", false))
        {
            showFirstTime();
        }
        setNotificationBadge();
        updateFCMToken();
    }

    /**
     * Asks Firebase for the current instance token asynchronously, and on completion sends it to
     * the server with UpdateFCMTask.
     */
    private void updateFCMToken(){
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                String fcm = task.getResult().getToken();
                new UpdateFCMTask(mContext, sqlDB, fcm).execute();
            }
        });
    }

    private void setNotificationBadge(){
        // The first child of BottomNavigationView is its menu view, and the menu view's child at
        // index 1 is the second tab, where the badge is placed.
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) navView.getChildAt(0);
        BottomNavigationItemView chatTabView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(1);
        // Inflated without attaching (false), then added by hand to the tab's item view so it
        // draws over that tab.
        notificationBadge = LayoutInflater.from(this).inflate(R.layout.component_tabbar_badge, bottomNavigationMenuView, false);
        notificationBadge.setVisibility(View.GONE);
        // The database returns the count as a string, and "0" means no unread messages, so the
        // badge stays hidden.
        if(!sqlDB.selectBadge().equals("0")){
            TextView tvBadgeCount = (TextView) notificationBadge.findViewById(R.id.badge);
            String badge = sqlDB.selectBadge();
            tvBadgeCount.setText(badge);
            notificationBadge.setVisibility(View.VISIBLE);
        }
        chatTabView.addView(notificationBadge);
    }

    /**
     * Reads the count again from the database. "0" hides the badge, and any other string is shown
     * as is, for example "3" shows a visible badge reading 3.
     */
    public void checkBadge(){
        String badge = sqlDB.selectBadge();
        if(badge.equals("0")){
            hideBadge();
        }else{
            showBadge(badge);
        }
    }

    /**
     * Opens UpdateUserPicture through the static mainActivity reference, with REQUEST_CHANGE_PHOTO
     * as the request code.
     */
    public void changeUserPhoto()
    {
        Intent intent = new Intent(mContext, UpdateUserPicture.class);
        mainActivity.startActivityForResult(intent, REQUEST_CHANGE_PHOTO);
    }

    /**
     * Also clears the text, so a hidden badge keeps no stale count.
     */
    public void hideBadge(){
        notificationBadge.setVisibility(View.GONE);
        TextView tvBadgeCount = (TextView) notificationBadge.findViewById(R.id.badge);
        tvBadgeCount.setText("");
    }

    public void showBadge(String value){
        notificationBadge.setVisibility(View.VISIBLE);
        TextView tvBadgeCount = (TextView) notificationBadge.findViewById(R.id.badge);
        tvBadgeCount.setText(value);
    }

    /**
     * Sends the token already stored locally again, but only when the database reports a pending
     * update.
     */
    private void checkFCM(){
        if(sqlDB.fcmHasUpdate()){
            new UpdateFCMTask(mContext, sqlDB, sqlDB.selectFCMToken()).execute();
        }
    }

    /**
     * The dialog fills the username and password fields from the local database, and the OK area
     * only dismisses it.
     */
    private void showFirstTime(){
        final Dialog dialog = new Dialog(mContext);

        dialog.setContentView(R.layout.dialog_first_time);
        String username = sqlDB.selectUser();
        String password = sqlDB.selectPassword();

        EditText usernameField = (EditText) dialog.findViewById(R.id.username);
        usernameField.setText(username);

        EditText passwordField = (EditText) dialog.findViewById(R.id.password);
        passwordField.setText(password);

        LinearLayout lOk = (LinearLayout) dialog.findViewById(R.id.ok);
        lOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Copies the dialog's window attributes, then sets full width and content height; this has
        // to happen after setContentView and before show.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Only the four tab fragments are created here; product list, type and sub-product fragments
     * are created each time those levels are opened.
     */
    private void generateFragments()
    {
        homeFragment = new HomeFragment();
        homeFragment.setMainActivity(mainActivity);
        chatListFragment = new ChatListFragment();
        chatListFragment.setMainActivity(mainActivity);
        productCategoryFragment = new ProductCategoryFragment();
        productCategoryFragment.setMainActivity(mainActivity);
        profileFragment = new ProfileFragment();
        profileFragment.setMainActivity(mainActivity);

        title_home = mContext.getResources().getString(R.string.vip_today);
        title_chat = mContext.getResources().getString(R.string.vip_chat);
        title_product = mContext.getResources().getString(R.string.vip_product);
        title_profile = mContext.getResources().getString(R.string.vip_profile);

        // Starting on home with the controller set to home means the first back press finishes the
        // activity.
        setTitle(title_home);
        showFragment(homeFragment);
        controller.setToHome();
    }

    /**
     * Opens the product-list level for a group. Any earlier list fragment is removed, and a new
     * one is created with the id and name and then shown. The name is kept so back from the type
     * level can restore it as the title.
     */
    public void showProduct(String id, String name){
        if(productFragment != null){
            getFragmentManager().beginTransaction().remove(productFragment).commit();
        }
        productFragment = new ProductFragment();
        productFragment.setMainActivity(mainActivity);
        productFragment.setGroupID(id);
        productFragment.setProductName(name);
        productGroupId = id;
        title_product = name;
        productName = name;

        setTitle(title_product);
        // Setting the sub-page before showing is what lets onBackPressed know it is one level
        // below the category list.
        controller.setSubPageToProductList();
        showFragment(productFragment);
    }

    /**
     * Same pattern one level deeper: a new type fragment receives the category id, and
     * productTypeName is kept for back from the sub-product level.
     */
    public void showProductType(String id, String name){
        if(productTypeFragment != null){
            getFragmentManager().beginTransaction().remove(productTypeFragment).commit();
        }
        productTypeFragment = new ProductTypeFragment();
        productTypeFragment.setMainActivity(mainActivity);
        productTypeFragment.setCateID(id);
        productTypeFragment.setProductName(name);
        productTypeId = id;
        title_product = name;
        productTypeName = name;

        setTitle(title_product);
        controller.setSubPageToProductType();
        showFragment(productTypeFragment);
    }

    /**
     * Deepest fragment level; the sub-product fragment only gets the id, and its name is used only
     * as the title.
     */
    public void showSubProduct(String id, String name){
        if(subProductFragment != null){
            getFragmentManager().beginTransaction().remove(subProductFragment).commit();
        }
        subProductFragment = new SubProductFragment();
        subProductFragment.setMainActivity(mainActivity);
        subProductFragment.setProductID(id);
        title_product = name;
        subProductName = name;

        setTitle(title_product);
        controller.setSubPageToSubProduct();
        showFragment(subProductFragment);
    }

    /**
     * Product detail opens as a separate activity, so the system back stack handles returning from
     * it, not the controller.
     */
    public void showProductDetail(String id){
        Intent mIntent = new Intent(this, ProductDetailActivity.class);
        mIntent.putExtra("id", id);
        startActivity(mIntent);
    }

    /**
     * Private overload taking String; calls with a String pick this one over
     * Activity.setTitle(CharSequence) and set the support action bar title.
     */
    private void setTitle(String value)
    {
        getSupportActionBar().setTitle(value);
    }

    /**
     * Marks the group as read in the database before reading the count, so the badge already
     * reflects this chat when ChatActivity starts with the id, name and tel extras.
     */
    public void showChat(final String id, String groupName, String tel){
        sqlDB.userRead(id);
        String badge = sqlDB.selectBadge();
        if(badge.equals("0")){
            hideBadge();
        }else{
            showBadge(badge);
        }
        Intent mIntent = new Intent(MainActivity.this, ChatActivity.class);
        mIntent.putExtra("id", id);
        mIntent.putExtra("name", groupName);
        mIntent.putExtra("tel", tel);
        startActivity(mIntent);
    }

    /**
     * Replaces whatever is in main_container, using the framework FragmentManager rather than the
     * support one.
     */
    public void showFragment(Fragment f)
    {
        try{
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.main_container, f).commit();
        }catch (Exception e){
            // A normal commit throws once the activity's state has been saved; the retry commits
            // anyway and accepts that the change may be lost if the state is restored.
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.main_container, f).commitAllowingStateLoss();
        }

    }

    /**
     * Any view in the window works, since only its window token is used to close the soft
     * keyboard.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked. An empty array, which comes from a cancelled request,
        // and a denial both do nothing.
        switch (requestCode) {
            case REQUEST_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(homeFragment != null)
                        homeFragment.downloadPicture();
                }
                break;
            }

            case REQUEST_STORAGE_SHARE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(homeFragment != null)
                        homeFragment.sharePicture();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Checks go from the deepest product level outwards, so each back press moves up one
        // level. When the controller is in none of the listed states, such as the profile tab,
        // back does nothing.
        if(controller != null){
            if(controller.isHome()){
                finish();
            }else if(controller.isProduct()){
                // From a sub-product, back shows the kept type fragment again and restores its
                // title from productTypeName.
                if(controller.isSubProductSubProduct()){
                    title_product = productTypeName;
                    setTitle(productTypeName);
                    controller.setSubPageToProductType();
                    showFragment(productTypeFragment);
                }else if(controller.isSubProductType()){
                    title_product = productName;
                    setTitle(productName);
                    controller.setSubPageToProductList();
                    showFragment(productFragment);
                }else if(controller.isSubProductList()){
                    controller.clearSubPage();
                    title_product = mContext.getResources().getString(R.string.vip_product);
                    setTitle(title_product);
                    showFragment(productCategoryFragment);
                }else{
                    // At the category root, back switches the tab selection and content to home
                    // instead of finishing.
                    navView.setSelectedItemId(R.id.navigation_home);
                    controller.setToHome();
                    setTitle(title_home);
                    showFragment(homeFragment);
                }
            }else if(controller.isChat()){
                navView.setSelectedItemId(R.id.navigation_home);
                showFragment(homeFragment);
            }
        }
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        // selectedTabId holds the last chosen tab, so tapping the current tab again scrolls its list
        // to the top before showing it again.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true marks the tapped item as selected; each branch sets the controller
            // state that onBackPressed later reads.
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    if(selectedTabId == R.id.navigation_home){
                        //SCROLLTOTOP
                        if(homeFragment != null)
                            homeFragment.scrollToTop();
                    }
                    selectedTabId = R.id.navigation_home;
                    controller.setToHome();
                    setTitle(title_home);
                    showFragment(homeFragment);

                    return true;
                case R.id.navigation_board:
                    if(selectedTabId == R.id.navigation_board){
                        //SCROLLTOTOP
                        if(chatListFragment != null)
                            chatListFragment.scrollToTop();
                    }
                    selectedTabId = R.id.navigation_board;
                    controller.setToChat();
                    setTitle(title_chat);
                    showFragment(chatListFragment);

                    return true;
                case R.id.navigation_product:
                    if(selectedTabId == R.id.navigation_product){
                        //SCROLLTOTOP
                        if(productCategoryFragment != null)
                            productCategoryFragment.scrollToTop();
                    }
                    // Tapping the product tab always resets to the category root, dropping any
                    // open list, type or sub-product level.
                    selectedTabId = R.id.navigation_product;
                    controller.setToProduct();
                    controller.clearSubPage();
                    title_product = mContext.getResources().getString(R.string.vip_product);
                    setTitle(title_product);
                    showFragment(productCategoryFragment);

                    return true;
                // The profile tab has no scroll-to-top case.
                case R.id.navigation_user:
                    selectedTabId = R.id.navigation_user;
                    controller.setToUser();
                    setTitle(title_profile);
                    showFragment(profileFragment);

                    return true;
            }
            // Unknown item ids return false, so the selection does not change.
            return false;
        }
    };

    /**
     * Handles "CommandMain" broadcasts. Only an extra refresh=true acts, and it both updates the
     * badge from the database and reloads the chat list.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            boolean refresh = bundle.getBoolean("refresh", false);
            if(refresh){
                checkBadge();
                if(chatListFragment != null){
                    chatListFragment.refreshList();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts sent while the activity is
        // stopped are not delivered here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("CommandMain"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        tools.log("onActivityResult requestCode : "+requestCode);
        tools.log("onActivityResult resultCode : "+resultCode);
        // Camera result: the photo written to mCurrentPhotoPath is added to the gallery and then
        // sent to cropping.
        if (requestCode == REQUEST_TAKE_PICTURE && resultCode == Activity.RESULT_OK)
        {
            tools.log("onActivityResult->Path to image " + mCurrentPhotoPath);
            galleryAddPic();
        } else if (requestCode == Crop.REQUEST_CROP) {
            Bitmap mBitmap = rotateBitmap(destination.getPath());
            if (mBitmap != null) {
                checkSizeImage(mBitmap);
            }

        } else if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK) {
            if(data != null)
                beginCrop(data.getData());
        }
    }

    /**
     * Takes the largest centered square. For 1200x800, width wins: x = 600 - 400 = 200, y = 0,
     * side 800. For 800x1200, x = 0, y = 600 - 400 = 200, side 800. The square goes to the profile
     * fragment.
     */
    public void checkSizeImage(Bitmap mBitmap)
    {
        Bitmap squareBitmap = null;
        System.out.println("srcBmp width " + mBitmap.getWidth());
        System.out.println("srcBmp height " + mBitmap.getHeight());

        try {
            if(mBitmap.getWidth() >= mBitmap.getHeight()){
                System.out.println("Width >= Height");
                squareBitmap = Bitmap.createBitmap(
                        mBitmap,
                        mBitmap.getWidth()/2 - mBitmap.getHeight()/2,
                        0,
                        mBitmap.getHeight(),
                        mBitmap.getHeight()
                );

            }else{
                System.out.println("Width < Height");
                squareBitmap = Bitmap.createBitmap(
                        mBitmap,
                        0,
                        mBitmap.getHeight()/2 - mBitmap.getWidth()/2,
                        mBitmap.getWidth(),
                        mBitmap.getWidth()
                );
            }
            if(profileFragment != null)
                profileFragment.setImageSizeTo512(squareBitmap);

        }
        catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Scales by the smaller ratio, so both sides fit maxImageSize and the aspect ratio is kept.
     * For 2000x1000 with 512, ratio = min(0.256, 0.512) = 0.256, giving 512x256. For 256x128,
     * ratio = min(2, 4) = 2, which scales up to 512x256.
     */
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        float ratio = Math.min(maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width,
                height, filter);
    }

    public void galleryAddPic() {
        // A media scan broadcast asks the system to index the new photo so it shows in the
        // gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mainActivity.mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mainActivity.sendBroadcast(mediaScanIntent);
        File file = new File(mCurrentPhotoPath);
        Uri mPictureUri = Uri.fromFile(file);
        // Cropping starts only if the camera actually wrote the file.
        if(file.exists())
        {
            beginCrop(mPictureUri);
        }
    }

    public void beginCrop(Uri source) {
        try {
            // Creates a fresh output file for each crop and keeps its Uri in destination for the
            // Crop.REQUEST_CROP branch. If file creation fails, no crop starts and destination
            // keeps its earlier value.
            destination = Uri.fromFile(createImageFile());
            // Starting from mainActivity sends the crop result back to this activity's
            // onActivityResult, and asSquare fixes the crop frame to a square.
            Crop.of(source, destination).asSquare().start(mainActivity);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific pictures directory on external storage; if it is unavailable and null is
        // returned, createTempFile falls back to the system temp directory.
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Records the path as a side effect, which is how the camera flow later finds the photo.
        mainActivity.mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Applies the EXIF orientation tag so the bitmap shows upright; ORIENTATION_NORMAL or any unknown
     * value returns the decoded bitmap untouched.
     */
    public static Bitmap rotateBitmap(String photoPath) {
        Bitmap bm = BitmapFactory.decodeFile(photoPath);
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            // A missing tag reads as ORIENTATION_NORMAL, which hits the default case and returns
            // the bitmap unchanged.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    // Negative x scale mirrors left to right without rotating.
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                default:
                    return bm;
            }

            try {
                // Filtering smooths the rotated pixels, and the source is recycled because only
                // the oriented copy is returned.
                Bitmap oriented = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                bm.recycle();
                return oriented;
            }
            catch(OutOfMemoryError e) {
                // Out of memory while building the rotated copy falls through to return the
                // unrotated original.
                e.printStackTrace();
            }
        } catch (IOException e) {
            // If EXIF cannot be read, the decoded bitmap is returned without rotation.
            e.printStackTrace();
            return bm;
        }
        return bm;
    }

    /**
     * Sends the device UUID and a given FCM token to the server in the background; the server
     * reply is not used.
     */
    public class UpdateFCMTask extends AsyncTask<Void, Void, JSONObject> {
        Context lContext = null;
        String fcm = "";
        private vipDatabase sqlDB;

        public UpdateFCMTask(Context mContext, vipDatabase mSQLDB, String mFCM) {
            lContext = mContext;
            sqlDB = mSQLDB;
            fcm = mFCM;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject json = new JSONObject();
            // Sets the shared static context on tools before the request helper runs.
            tools.mContext = lContext;
            try{
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("uuid", sqlDB.selectUUID());
                map.put("fcmtoken", fcm);
                // Passes uuid and fcmtoken as request parameters to WS_UPDATE_FCM with the GET
                // method.
                json = tools.executeHttpRequestNearbyAPI(
                        lContext,
                        tools.WS_UPDATE_FCM,
                        map,
                        "GET",
                        null,
                        false,
                        null,
                        true);
            }catch(IOException io){
                io.printStackTrace();
            }catch(JSONException je){
                je.printStackTrace();
            }

            // On an I/O or JSON error the empty object created above is returned.
            return json;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {

        }

        @Override
        protected void onCancelled() {

        }
    }
}
