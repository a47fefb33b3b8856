/*
 * Saves a bitmap as a JPEG file in the app's folder on external storage and records where it went.
 * The constructor takes the context and the bitmap. setImageID and setSqlDB must be called before
 * either save method: the ID goes into the file name, and the database call on an unset sqlDB
 * throws NullPointerException. Each save compresses the image at quality 85, stores the file path,
 * then writes that path to the database under the ID. getBitmapFromPath reads the image back from
 * the stored path.
 */
package com.telsalor.vip_community.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.telsalor.vip_community.Utils.database.vipDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BitmapUtils {
    private Context mContext;
    private Bitmap bitmap;
    private String imagePath,imageID;
    public vipDatabase sqlDB;

    public BitmapUtils(Context context,Bitmap bitmap){
        mContext = context;
        this.bitmap = bitmap;
    }

    public void setImageID(String id){
        imageID = id;
    }

    public void setImagePath(String path){
        imagePath = path;
    }

    public String getImagePath(){
        return imagePath;
    }

    public void setSqlDB(vipDatabase db){
        //set the database of vipDatabase
        sqlDB =db;
    }

    /**
     * Builds the target path only; the file itself is created when a save method opens a stream on
     * it.
     */
    private File createImageFile() {
        //Create an image file name
        File fileDir = new File(Environment.getExternalStorageDirectory()+
                "/Android/data/"+
                mContext.getPackageName()+
                "/Files");
        // A fresh install has no such folder yet.
        fileDir.mkdirs();

        // The time is kept only to the minute, so two saves with the same ID in one minute get the
        // same name and the later write replaces the earlier file.
        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm")
                .format(new Date());
        // If setImageID was never called, the name ends in "null".
        String imageFileName = "VIP888_"+timeStamp+"_"+imageID;

       return new File(fileDir.getPath()+File.separator+imageFileName);
    }

    public void saveBitmapToInternalTest(){
        File file = createImageFile();

        if(file != null){
            try{
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG,85,fileOutputStream);
                fileOutputStream.close();

                // The path is stored and sent to the database only after close succeeds. If
                // opening or closing fails, the catch only logs, so imagePath and the database row
                // keep their earlier values.
                setImagePath(file.getPath());
                sqlDB.updateNewPath(imageID,getImagePath());

            }catch (FileNotFoundException fe){
                Log.d("BitmapUtils","File not found: "+ fe.getMessage());
            }catch (IOException ioe){
                Log.d("BitmapUtils","Error accessing file: "+ioe.getMessage());
            }
        }
    }

    /**
     * Same steps as saveBitmapToInternalTest, except the path is written with updateChatPath
     * instead of updateNewPath.
     */
    public void saveBitmapToInternalTestChat(){
        File file = createImageFile();

        if(file != null){
            try{
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG,85,fileOutputStream);
                fileOutputStream.close();

                setImagePath(file.getPath());
                sqlDB.updateChatPath(imageID,getImagePath());

            }catch (FileNotFoundException fe){
                Log.d("BitmapUtils","File not found: "+ fe.getMessage());
            }catch (IOException ioe){
                Log.d("BitmapUtils","Error accessing file: "+ioe.getMessage());
            }
        }
    }

    /**
     * Returns null when no path is set or the file is missing, and BitmapFactory.decodeFile itself
     * returns null when the file cannot be decoded.
     */
    public Bitmap getBitmapFromPath(){
        if (imagePath != null){
            File file = new File(imagePath);
            if (file.exists())
            {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        return null;
    }
}
