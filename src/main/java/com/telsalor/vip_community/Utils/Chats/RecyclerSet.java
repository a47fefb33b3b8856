/*
 * Holds one row of the chat list, which is a user message, an employee message or a date header,
 * plus an int type code that chooses the row's layout. setUserChat and setEmployeeChat wrap a
 * stored chat JSON in a UserChat or EmployeeChat and pass the database along, so setSqlDB should
 * be called first. Each of them then sets the type code from the message's type and text. For date
 * rows the caller uses setDate and setType. The type codes are per-instance fields rather than
 * static constants.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.content.Context;

import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import org.json.JSONObject;

public class RecyclerSet {

    /**
     * IS_USER, IS_EMPLOYEE and IS_DATE are the values that is_user, is_employee and is_date
     * compare against. The remaining codes are set by the content checks below.
     */
    public int IS_USER = 0;
    public int IS_EMPLOYEE = 1;
    public int IS_DATE = 2;
    public int IS_USER_TEXT = 3;
    public int IS_USER_IMAGE = 4;
    public int IS_EMPLOYEE_TEXT = 5;
    public int IS_EMPLOYEE_IMAGE = 6;
    public int IS_EMPLOYEE_PRODUCT_DETAIL = 7;
    public int IS_EMPLOYEE_INVOICE = 8;
    public int IS_EMPLOYEE_CARDS = 9;

    private int type;

    //members
    private Context mContext;
    private vipDatabase sqlDB;

    private String date;

    //objects
    private UserChat userChat;
    private EmployeeChat employeeChat;

    public RecyclerSet(Context context){
        this.mContext = context;
    }

    public void setSqlDB(vipDatabase sqlDB){
        this.sqlDB = sqlDB;
    }

    /**
     * Any type other than "text", including an empty one, becomes IS_USER_IMAGE.
     */
    public void setUserChat(JSONObject chat){

        UserChat userChat =  new UserChat(mContext);
        userChat.setSqlDB(sqlDB);
        userChat.setChat(chat);

        if(userChat.getType().equals("text")){
            setType(this.IS_USER_TEXT);
        }else{
            setType(this.IS_USER_IMAGE);
        }

        this.userChat = userChat;
    }

    public void setEmployeeChat(JSONObject chat) {

        EmployeeChat employeeChat = new EmployeeChat(mContext);
        employeeChat.setSqlDB(sqlDB);
        employeeChat.setChat(chat);

        this.employeeChat = employeeChat;

        checkChatEmployeeType();
    }

    private void checkChatEmployeeType(){

        // A "text" message without "rule" counts as an image if it contains ".jpg" or ".png", as
        // an invoice if it contains "pdf/invoic", and as plain text otherwise. For example, "see
        // pdf/invoice_12" becomes IS_EMPLOYEE_INVOICE.
        if(employeeChat.getType().equals("text")&&employeeChat.getMessage().indexOf("rule")==-1){

            if (employeeChat.getMessage().indexOf(".jpg") != -1 || employeeChat.getMessage().indexOf(".png") != -1) {
                checkChatImage();
            } else {
                setType(this.IS_EMPLOYEE_TEXT);

                if(employeeChat.getMessage().indexOf("pdf/invoic")!=-1){
                    setType(this.IS_EMPLOYEE_INVOICE);
                }
            }

        }else if(employeeChat.getType().equals("image")||employeeChat.getMessage().indexOf("rule")!=-1){

            // Reached for the "image" type, or for any message that contains "rule".
            checkChatImage();

        }else{
            // The remaining types are mapped by name. An unknown type leaves the type code
            // unchanged, which is 0 unless something set it earlier.
            if(employeeChat.getType().equals("imageLink")){
                setType(this.IS_EMPLOYEE_IMAGE);
            }else if(employeeChat.getType().equals("productDetail")){
                setType(this.IS_EMPLOYEE_PRODUCT_DETAIL);
            }else if(employeeChat.getType().equals("cards")){
                setType(this.IS_EMPLOYEE_CARDS);
            }
        }

    }

    /**
     * Sets IS_EMPLOYEE_IMAGE when link_image is non-empty or the message contains "rule", ".jpg"
     * or ".png". Otherwise the type code is left as it was.
     */
    private void checkChatImage(){
        if(tools.checkNotNull(employeeChat.getImageLink())){
            setType(this.IS_EMPLOYEE_IMAGE);
        }else{
            if(employeeChat.getMessage().indexOf("rule")!=-1){
                setType(this.IS_EMPLOYEE_IMAGE);
            }else{
                if(employeeChat.getMessage().indexOf(".jpg")!=-1||employeeChat.getMessage().indexOf(".png")!=-1){
                    setType(this.IS_EMPLOYEE_IMAGE);

                }
            }
        }
    }

    public void setType(int type){
        this.type = type;
    }

    public void setDate(String date){
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public boolean is_date(){
        if(type == IS_DATE){
            return true;
        }
        return false;
    }

    public boolean is_user(){
        if(type == IS_USER){
            return true;
        }
        return false;
    }

    public boolean is_employee(){
        if(type == IS_EMPLOYEE){
            return true;
        }
        return false;
    }

    public UserChat getUserChat() {
        return userChat;
    }

    public EmployeeChat getEmployeeChat() {
        return employeeChat;
    }

    public String getDate() {
        return date;
    }

    /**
     * Decided by whether an employee chat was set, not by the type code, so a date row reports
     * "user".
     */
    public String getComeFrom(){
        if(employeeChat!=null){
            return "emp";
        }
        return "user";
    }
}
