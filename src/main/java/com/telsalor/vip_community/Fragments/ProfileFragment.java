/*
 * Shows the signed-in user's profile screen. It fills the username, password and phone fields from
 * the local vipDatabase, loads an FAQ list from the server, shows and lets the user replace the
 * profile photo, and offers logout. setMainActivity must be called before onViewCreated, because
 * onViewCreated copies sqlDB and mContext from the host MainActivity and every later step reads
 * them. The photo comes from bytes stored in the database, or else Glide fetches it from a stored
 * URL and the result is saved back as bytes. setImageSizeTo512 takes a new bitmap, shows it,
 * stores a scaled copy locally and uploads it with UpdatePhotoTask.
 */
package com.telsalor.vip_community.Fragments;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.firebase.iid.FirebaseInstanceId;
import com.telsalor.vip_community.Activities.LoginActivity;
import com.telsalor.vip_community.Activities.MainActivity;
import com.telsalor.vip_community.BuildConfig;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private ProfileFragment profileFragment;
    /**
     * Holds the root view once onViewCreated runs. Every findViewById here goes through it,
     * including those in the Glide callback and the FAQ task, so none of them may run before
     * onViewCreated.
     */
    private View getView;
    /**
     * Shared with the inner tasks, which read the uuid from it, so it must be set before either
     * task is constructed.
     */
    public vipDatabase sqlDB;
    public Context mContext;
    private MainActivity mainActivity;
    private boolean pageSuccess = false;
    private LinearLayout exit;
    private Button change_photo;
    private LayoutInflater inflater;
    private View rootView;

    /**
     * Inflates content_profile only on the first call. Later calls return the same view object, so
     * onViewCreated works on the same widgets again.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.content_profile, container, false);
        }
        return rootView;
    }

    /**
     * Must be called before the view is created, since onViewCreated dereferences mainActivity
     * with no null check.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView = getView();

        profileFragment = this;
        sqlDB = mainActivity.sqlDB;
        mContext = mainActivity.mContext;

        exit = (LinearLayout) getView.findViewById(R.id.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();

            }
        });

        TextView version = (TextView) getView.findViewById(R.id.version);
        version.setText("v" + BuildConfig.VERSION_NAME);

        // Each field below is filled only when tools.checkNotNull accepts the stored value, so a
        // missing value leaves the layout's default text.
        String username = sqlDB.selectUser();
        String password = sqlDB.selectPassword();
        String tel = sqlDB.selectTel();

        EditText user = (EditText) getView.findViewById(R.id.username);
        if (tools.checkNotNull(username)) {
            user.setText(username);
        }
        EditText pass = (EditText) getView.findViewById(R.id.password);
        if (tools.checkNotNull(password)) {
            pass.setText(password);
        }

        EditText usertel = (EditText) getView.findViewById(R.id.tel);
        if (tools.checkNotNull(tel)) {
            usertel.setText(tel);
        }

        // The request runs in the background, and its onPostExecute calls showList on the UI
        // thread to fill the faq container.
        new GetFAQListTask(mContext).execute();

        checkUserPhoto();
        setChangeUserPhoto();

    }

    /**
     * Shows a confirm dialog. "No" only dismisses it. "Yes" clears the local tables, deletes the
     * Firebase instance ID, opens LoginActivity and finishes the host activity.
     */
    private void logout() {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_exit);
        TextView no = (TextView) dialog.findViewById(R.id.no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView yes = (TextView) dialog.findViewById(R.id.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each table is deleted only when getCount reports rows, so tables that are
                // already empty are skipped.
                if (mainActivity.sqlDB.getCount("chat_list") > 0) {
                    sqlDB.delete("chat_list");
                }
                if (mainActivity.sqlDB.getCount("user") > 0) {
                    sqlDB.delete("user");
                }
                if (mainActivity.sqlDB.getCount("news") > 0) {
                    sqlDB.delete("news");
                }
                if (mainActivity.sqlDB.getCount("product_group") > 0) {
                    sqlDB.delete("product_group");
                }
                if (mainActivity.sqlDB.getCount("product_set") > 0) {
                    sqlDB.delete("product_set");
                }
                if (mainActivity.sqlDB.getCount("product_list") > 0) {
                    sqlDB.delete("product_list");
                }
                if (mainActivity.sqlDB.getCount("chat") > 0) {
                    sqlDB.delete("chat");
                }
                if (mainActivity.sqlDB.getCount("chat_notification") > 0) {
                    sqlDB.delete("chat_notification");
                }
                if (mainActivity.sqlDB.getCount("admin") > 0) {
                    sqlDB.delete("admin");
                }
                if (mainActivity.sqlDB.getCount("uuid") > 0) {
                    sqlDB.delete("uuid");
                }
                // An IOException here is only printed, and logout still goes on to the login
                // screen.
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Intent i = new Intent(mContext, LoginActivity.class);
                startActivity(i);
                // Finishing mainActivity removes it from the back stack, so pressing back from
                // LoginActivity does not return to the cleared session.
                mainActivity.finish();
            }
        });
        // Copies the dialog window's current attributes, then widens the window to the full screen
        // width with its height fitted to the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Prefers the bytes stored in the database. Only when selectPhoto returns null does it load
     * the URL from selectUserImage. If the stored bytes exist but fail to decode, nothing is shown
     * and the URL is not tried.
     */
    private void checkUserPhoto() {
        byte[] photo = sqlDB.selectPhoto();
        Bitmap bmp;
        if (photo != null) {
            bmp = tools.ByteArrToBitmap(photo);
            if (bmp != null) {
                CircleImageView profile = (CircleImageView) getView.findViewById(R.id.picture_profile);
                profile.setImageBitmap(bmp);
            }
        } else {
            String user_photo_url = sqlDB.selectUserImage();
            if (tools.checkNotNull(user_photo_url)) {
                Glide.with(mContext).load(user_photo_url)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                CircleImageView profile = (CircleImageView) getView.findViewById(R.id.picture_profile);
                                profile.setImageBitmap(bitmap);
                                byte[] byteArr = tools.encodeToBase64(bitmap);
                                sqlDB.updatePhoto(byteArr);
                            }
                        });
            }
        }
    }

    /**
     * Wires the change_photo button to the camera-or-gallery dialog.
     */
    private void setChangeUserPhoto() {
        change_photo = (Button) getView.findViewById(R.id.change_photo);
        change_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEventPhoto();
            }
        });
    }

    /**
     * Request codes REQUEST_TAKE_PICTURE and REQUEST_PICK_PHOTO are started on mainActivity, so its
     * onActivityResult has to handle them. With EXTRA_OUTPUT set, the camera writes into photoFile
     * instead of returning the image in the result.
     */
    private void showEventPhoto() {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_picture);
        Button takePicture = (Button) dialog.findViewById(R.id.takePicture);
        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no installed app handles image capture, and in
                // that case nothing is launched, though the dialog still closes.
                if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = mainActivity.createImageFile();
                    } catch (IOException ex) {

                    }
                    // If createImageFile threw, photoFile is still null and the camera is not
                    // started.
                    if (photoFile != null) {
                        // Turns the private file into a content URI under the authority named by
                        // R.string.provider, so the camera app can be given write access to it.
                        Uri photoURI = FileProvider.getUriForFile(mContext,
                                mContext.getResources().getString(R.string.provider),
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        ActivityCompat.startActivityForResult(mainActivity, takePictureIntent, mainActivity.REQUEST_TAKE_PICTURE, null);
                    }
                }
                dialog.dismiss();
            }
        });
        Button picPhoto = (Button) dialog.findViewById(R.id.picPhoto);
        picPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                ActivityCompat.startActivityForResult(mainActivity, intent, mainActivity.REQUEST_PICK_PHOTO, null);
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }

    /**
     * Rebuilds the faq container from scratch, adding two rows per entry: a question row that
     * reuses the group_name text of type_product_group, and an answer row that reuses the name
     * text of type_product. For example, three entries give six child views, and an empty list
     * leaves the container empty.
     */
    private void showList(List<JSONObject> faqList) {
        inflater = (LayoutInflater) mainActivity.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout faq = (LinearLayout) getView.findViewById(R.id.faq);
        faq.removeAllViews();
        for (int y = 0; y < faqList.size(); y++) {
            JSONObject obj = faqList.get(y);
            // optString returns an empty string for a missing key, so an entry without q or a
            // still gets rows, just with blank text.
            String question = obj.optString("q");
            String answer = obj.optString("a");
            View questionRow = inflater.inflate(R.layout.type_product_group, null, true);
            View answerRow = inflater.inflate(R.layout.type_product, null, true);

            TextView questionView = (TextView) questionRow.findViewById(R.id.group_name);
            questionView.setText(question);
            TextView answerView = (TextView) answerRow.findViewById(R.id.name);
            answerView.setText(answer);


            faq.addView(questionRow);
            faq.addView(answerRow);
        }
    }

    /**
     * The view shows the bitmap as given. Only the copy from MainActivity.scaleDown(bitmap, 512f,
     * true) is encoded and stored through updatePhoto, which is what checkUserPhoto reads on the
     * next visit.
     */
    public void setImageSizeTo512(Bitmap bitmap) {
        CircleImageView profile = (CircleImageView) getView.findViewById(R.id.picture_profile);
        profile.setImageBitmap(bitmap);
        Bitmap scaled = MainActivity.scaleDown(bitmap, 512f, true);
        System.out.println("Size image : " + scaled.getWidth() + "|" + scaled.getHeight());
        byte[] byteArr = tools.encodeToBase64(scaled);
        sqlDB.updatePhoto(byteArr);
        // the server receives the original, unscaled bitmap
        new UpdatePhotoTask(mContext, bitmap).execute();
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to name.jpg in the app's private files directory
     * and returns that File. Any exception while writing is swallowed, so the file returned may be
     * missing or incomplete.
     */
    private File persistImage(Bitmap bitmap, String name) {
        File filesDir = mContext.getFilesDir();
        File imageFile = new File(filesDir, name + ".jpg");
        OutputStream os;
        try {
            os = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
        } catch (Exception e) {
        }
        return imageFile;
    }

    /**
     * Fetches the FAQ list for the stored uuid. The uuid is read from sqlDB in the constructor, on
     * the thread that creates the task, before execute is called.
     */
    public class GetFAQListTask extends AsyncTask<Void, Void, JSONObject> {

        Context lContext = null;
        String uuid;

        public GetFAQListTask(Context context) {
            super();
            lContext = context;
            uuid = sqlDB.selectUUID();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject res = new JSONObject();
            // tools keeps a shared mContext, and it is set here before the request so the helper
            // works with this task's context.
            tools.mContext = lContext;

            try {
                HashMap<String, String> nearbyParam = new HashMap();
                nearbyParam.put("uuid", uuid);
                // If an IOException or JSONException is thrown, the empty JSONObject created above
                // is returned. It has no status, so onPostExecute ends up showing an empty list.
                res = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_FAQ, nearbyParam, "GET", null, false, null, true);
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return res;
        }

        protected void onPostExecute(final JSONObject res) {

            // Copies each server item's faq_title and faq_answer into the q and a keys that
            // showList reads. For example, [{faq_title:"A",faq_answer:"B"}] becomes
            // [{q:"A",a:"B"}]. When status is false, showList still runs with an empty list and
            // clears any old rows.
            List<JSONObject> faqList = new ArrayList<JSONObject>();
            if (res != null) {
                if (res.optBoolean("status")) {
                    if (res.optJSONArray("res").length() > 0) {

                        JSONArray faqArray = res.optJSONArray("res");
                        for (int i = 0; i < faqArray.length(); i++) {
                            JSONObject faq = faqArray.optJSONObject(i);
                            JSONObject entry = new JSONObject();

                            try {
                                entry.put("q", faq.optString("faq_title"));
                                entry.put("a", faq.optString("faq_answer"));

                                faqList.add(entry);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            showList(faqList);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Uploads a bitmap as a JSON POST body to WS_UPDATEPHOTO. The body holds the base64 image
     * under do_upload, file_name set to userPhoto, and the uuid, which this task reads from sqlDB
     * inside doInBackground.
     */
    public class UpdatePhotoTask extends AsyncTask<Void, Void, JSONObject> {

        Context lContext = null;
        Bitmap image;

        public UpdatePhotoTask(Context context, Bitmap bitmap) {
            super();
            image = bitmap;
            lContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject res = new JSONObject();

            tools.mContext = lContext;
            try {
                JSONObject param = new JSONObject();
                param.put("file_name", "userPhoto");
                param.put("do_upload", tools.bitmapToBase64(image));
                param.put("uuid", sqlDB.selectUUID());

                res = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_UPDATEPHOTO, null, "POST", param, false, null, true);
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return res;
        }

        /**
         * Only logs, and only when status is true and res is an object. A failed upload is not
         * reported to the user, and the locally stored photo stays replaced.
         */
        protected void onPostExecute(final JSONObject ret) {
            if (ret != null) {
                if (ret.optBoolean("status")) {
                    if (ret.optJSONObject("res") != null) {
                        tools.log("Upload photo success.");
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
