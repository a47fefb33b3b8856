/*
 * Downloads the image for one chat message in the background and saves it locally under that
 * chat's id. doInBackground fetches and decodes only the first URL passed to execute.
 * onPostExecute passes a non-null bitmap to BitmapUtils, which stores it through the database. Any
 * exception during the download yields null, so nothing is saved.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.telsalor.vip_community.Utils.BitmapUtils;
import com.telsalor.vip_community.Utils.database.vipDatabase;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    Context mContext;
    String chatID;
    vipDatabase sqlDB;

    public DownloadImageTask(Context context, String chatID, vipDatabase db) {
        mContext = context;
        this.chatID = chatID;
        sqlDB = db;
    }


    @Override
    protected Bitmap doInBackground(String... urls) {
        String url = urls[0];
        Bitmap bm = null;
        try {
            // Uri.encode escapes characters outside the listed set, such as spaces and non-ASCII
            // text, but keeps URL delimiters and '%', so existing percent escapes are not encoded
            // twice.
            String encodeUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
            InputStream in = new URL(encodeUrl).openStream();
            // decodeStream returns null for data it cannot decode as an image, and onPostExecute
            // treats that like a failed download.
            bm = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("DownloadImageTask", "Found problem when load logo image."+url);
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if( result != null ){
            BitmapUtils b = new BitmapUtils(mContext, result);
            b.setImageID(chatID);
            b.setSqlDB(sqlDB);
            b.saveBitmapToInternalTestChat();
        }

    }
}
