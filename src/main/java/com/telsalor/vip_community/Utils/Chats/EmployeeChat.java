/*
 * Wraps one chat record held as a JSONObject and reads its fields for display, with fallbacks.
 * setChat must be called before any getter, and setSqlDB before getPicturePath. The getters use
 * opt methods, so a missing key gives an empty string or 0 instead of throwing.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.content.Context;
import android.graphics.Bitmap;

import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.util.Date;

import org.json.JSONObject;

public class EmployeeChat {

    private Context mContext;
    private JSONObject chat;
    private vipDatabase sqlDB;

    public EmployeeChat(Context context){
        mContext = context;
    }

    public Context getmContext(){
        return mContext;
    }

    public vipDatabase getSqlDB(){
        return sqlDB;
    }

    public void setSqlDB(vipDatabase db){
        sqlDB = db;
    }

    public void setChat(JSONObject obj){
        chat = obj;
    }
    /**
     * "chat_date" holds a numeric timestamp; optLong also parses a numeric string and returns 0
     * when the key is missing.
     */
    public long getTimeStamp() { return chat.optLong("chat_date"); }
    public Date getDate() { return tools.strTimeStampToDate(getTimeStamp()); }
    public String getID(){
        return chat.optString("chat_id");
    }
    public String getStrDate(){ return tools.dateToNewFormat("dd/MM/yyyy", tools.strTimeStampToDate(getTimeStamp())); }
    public String getTime(){ return tools.getCurrentTime(getDate()); }
    public String getType(){ return chat.optString("type");  }
    public String getEmployeeName(){
        String empName = chat.optString("emp_name");
        // When the employee name is missing or rejected by checkNotNull, the bot label from
        // resources is shown instead.
        if( ! tools.checkNotNull(empName) )
            return mContext.getResources().getString(R.string.bot);
        return empName;
    }
    public String getMessage(){ return chat.optString("message"); }
    public String getImageLink(){ return chat.optString("link_image"); }
    public String getUrl(){ return chat.optString("url"); }
    public String getProductID(){ return chat.optString("product_id"); }

    public Bitmap getBlobImage(){
        // The value stored under "blob_image" is cast to byte[] and converted to a Bitmap.
        return tools.ByteArrToBitmap( (byte[]) chat.opt("blob_image") );
    }

    public Bitmap getPicturePath(){
        // Looks up the locally saved image for this chat id through the database.
        return sqlDB.getChatImage(getID(), mContext);
    }

}
