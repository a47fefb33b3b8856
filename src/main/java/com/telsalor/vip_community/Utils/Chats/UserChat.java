/*
 * Gives read access to one stored user chat row held as a JSONObject, turning its columns into the
 * values a list row needs. setChat must be called before any getter, and getPicturePath also needs
 * setSqlDB. All date and time values come from the chat_date timestamp and are formatted through
 * tools.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.content.Context;
import android.graphics.Bitmap;

import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.util.Date;

import org.json.JSONObject;

public class UserChat {

    //member
    private Context mContext;
    private JSONObject chat;

    //objects
    private vipDatabase sqlDB;

    public UserChat(Context context){
        this.mContext = context;
    }

    public void setSqlDB(vipDatabase sqlDB){
        this.sqlDB = sqlDB;
    }

    public void setChat(JSONObject chat){ this.chat = chat; }

    public long getTimeStamp(){
        // A missing or non-numeric chat_date reads as 0.
        return chat.optLong("chat_date");
    }

    public Date getDate(){
        return tools.strTimeStampToDate(getTimeStamp());
    }

    public String getID(){
        return chat.optString("chat_id");
    }

    public String getStrDate(){
        String date_format = "dd/MM/yyyy";

        return tools.dateToNewFormat(date_format, getDate());
    }

    public String getTime(){
        return tools.getCurrentTime(getDate());
    }

    public String getType(){
        return chat.optString("type");
    }

    public String getMessage(){
        return chat.optString("message");
    }

    public String getImageLink(){return chat.optString("link_image");}

    public Bitmap getBlobImage(){
        // blob_image is expected to hold a byte array. A missing key passes null on to
        // ByteArrToBitmap.
        byte [] byteArray = (byte[]) chat.opt("blob_image");
        return tools.ByteArrToBitmap(byteArray);
    }

    public Bitmap getPicturePath(){
        return sqlDB.getChatImage(getID(), mContext);
    }

    /**
     * True only when emp_read is exactly "y".
     */
    public boolean getEmployeeRead(){
        return chat.optString("emp_read").equals("y");
    }

    public Context getmContext(){
        return this.mContext;
    }
}
