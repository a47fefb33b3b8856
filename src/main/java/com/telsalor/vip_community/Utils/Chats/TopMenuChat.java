/*
 * Drives the collapsible menu at the top of the chat screen and the actions behind its rows. The
 * constructor finds the menu views inside rootView and attaches click handlers, so the view must
 * already contain that layout. setSqlDB, setGroupChatID and setAdminPhone must be called before
 * any row is tapped or checkNotification runs, because the handlers read those fields. A row can
 * post a fixed user text through ChatActivity, show payment instructions as a bot message, open
 * the dialer, switch notification blocking for the group (stored in the database), or open a
 * dialog to pick the group's admin. showTopMenu and blockNotification are changed together with
 * the icons and labels they match.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import org.json.JSONException;
import org.json.JSONObject;

public class TopMenuChat {

    public ChatActivity chatActivity;
    private Context mContext;
    private View rootView;
    //vertical_menu
    private LinearLayout menu_list, empty_bg, contact_admin, manage_volume, check_package, check_invoice, buddy_admin, payment,
            my_product;
    private LinearLayout menu_bottom, mainChat;
    private LinearLayout camera, picture;
    private ImageView topicon;

    private TextView volume_text;
    private ImageView volume;


    public vipDatabase sqlDB;

    //strings
    private String groupChatID;
    private String adminPhone;
    private String adminID;

    //boolean
    private boolean showTopMenu; //for Vertical_Top_Menu
    /**
     * True while this group is in the block-notification table. The manage_volume row switches it.
     */
    private boolean blockNotification;


    public TopMenuChat(ChatActivity chatActivity, Context context, View view){
        this.chatActivity = chatActivity;
        this.mContext = context;
        this.rootView = view;

        setFields();
        setEvents();

    }

    /**
     * Reads the current admin from ChatActivity rather than from the adminID field.
     */
    public String getAdminID(){
        return chatActivity.getAdminID();
    }

    public void setGroupChatID(String groupChatID){
        this.groupChatID = groupChatID;
    }

    public void setSqlDB(vipDatabase sqlDB){
        this.sqlDB = sqlDB;
    }

    public void setMainChat(LinearLayout mainChat){
        this.mainChat = mainChat;
    }

    public void setAdminPhone(String adminPhone){
        this.adminPhone = adminPhone;
    }

    private void setFields() {
        menu_list = (LinearLayout) rootView.findViewById(R.id.menu_list);
        empty_bg = (LinearLayout) rootView.findViewById(R.id.empty_bg);
        contact_admin = (LinearLayout) rootView.findViewById(R.id.contact_admin);
        manage_volume = (LinearLayout) rootView.findViewById(R.id.manage_volume);
        check_package = (LinearLayout) rootView.findViewById(R.id.check_package);
        check_invoice = (LinearLayout) rootView.findViewById(R.id.check_invoice);
        buddy_admin = (LinearLayout) rootView.findViewById(R.id.buddy_admin);
        payment = (LinearLayout) rootView.findViewById(R.id.payment);
        my_product = (LinearLayout) rootView.findViewById(R.id.myproduct);

        volume = (ImageView) rootView.findViewById(R.id.volume);
        topicon = (ImageView) rootView.findViewById(R.id.topmenu);

        volume_text = (TextView) rootView.findViewById(R.id.volume_text);

        //booleans
        showTopMenu = false;
        // Both flags start false and adminPhone starts empty until setAdminPhone replaces it.
        blockNotification = false;
        //strings
        adminPhone = "";
    }

    private void setEvents() {
        // Opens or closes the menu and swaps the arrow icon. showTopMenu records which state is on
        // screen.
        topicon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showTopMenu) {
                    topicon.setImageResource(R.drawable.arrow_down);
                    menu_list.setVisibility(View.GONE);
                    showTopMenu = false;
                } else {
                    topicon.setImageResource(R.drawable.arrow_up);
                    menu_list.setVisibility(View.VISIBLE);
                    showTopMenu = true;
                }
            }

        });
        contact_admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactAdmin();
            }
        });
        // Tapping the background area closes the menu.
        empty_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideTopMenu();
            }
        });
        payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHowtoPayment();
                hideTopMenu();
            }
        });
        buddy_admin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBuddyAdmin();
                hideTopMenu();
            }
        });
        check_package.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These rows send a fixed string resource as if the user had typed it.
                clickSend(mContext.getResources().getString(R.string.check_package));
                hideTopMenu();
            }
        });
        my_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSend(mContext.getResources().getString(R.string.my_product));
                hideTopMenu();
            }
        });
        check_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSend(mContext.getResources().getString(R.string.give_check_invoice));
                hideTopMenu();
            }
        });
        manage_volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the current state: a blocked group is unblocked and an unblocked one is
                // blocked. The toast names the action that was just taken.
                if(blockNotification){
                    openNotification();

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.open_notification), Toast.LENGTH_SHORT).show();
                }else{
                    blockNotification();

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.close_notification), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Empty strings are not sent.
     */
    private void clickSend(String msg){
        if(tools.checkNotNull(msg)){
            chatActivity.receiveUserText(msg);
        }
    }

    private void contactAdmin(){

        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + adminPhone));
        mContext.startActivity(callIntent);

        // Simulates an arrow tap, which toggles the menu. It closes the menu only if the menu is
        // open at that moment.
        topicon.callOnClick();
    }

    /**
     * Unlike the arrow handler, this always collapses the menu. Calling it on a closed menu only
     * resets the icon.
     */
    public void hideTopMenu(){
        showTopMenu = false;

        topicon.setImageResource(R.drawable.arrow_down);
        menu_list.setVisibility(View.GONE);
    }

    private void showHowtoPayment(){
        // Payment instructions are stored per group and shown as a bot message. If none are
        // stored, nothing is shown.
        String howtoPayment = sqlDB.selectHowToPayment(groupChatID);

        if(tools.checkNotNull(howtoPayment)){
            chatActivity.receiveBotText(howtoPayment);
        }
    }

    /**
     * Only switches the views to the blocked state and never back, so it is meant to run once
     * after setSqlDB and setGroupChatID when the screen opens.
     */
    public void checkNotification(){

        if(sqlDB.hasBlockNotification(groupChatID)){

            blockNotification = true;

            volume.setImageResource(R.drawable.speaker);
            volume_text.setText(mContext.getResources().getString(R.string.open_notification));
        }

    }

    private void openNotification(){

        // Deletes the group's block row, then shows the close_speaker icon with the
        // close_notification label, which offers blocking again.
        sqlDB.deleteNotification(groupChatID);
        blockNotification = false;

        volume.setImageResource(R.drawable.close_speaker);
        volume_text.setText(mContext.getResources().getString(R.string.close_notification));
    }

    /**
     * Inserts a row whose chat_id is the group ID. If building the JSON fails, the flag and views
     * stay unchanged.
     */
    private void blockNotification(){

        try {
            JSONObject blockNoti = new JSONObject();
            blockNoti.put("chat_id", groupChatID);

            sqlDB.insertBlockNotification(blockNoti);

            blockNotification = true;

            volume.setImageResource(R.drawable.speaker);
            volume_text.setText(mContext.getResources().getString(R.string.open_notification));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists an "Auto" row first, then one row per admin. Nothing is shown while admins is null
     * (none received yet) or empty.
     */
    private void showBuddyAdmin(){
        // admins holds JSON objects with "id" and "name" entries. The rows are added to the
        // dialog's list layout in the same order.
        if(chatActivity.admins != null && chatActivity.admins.size()>0){

            final Dialog dialog = new Dialog(mContext);
            dialog.setContentView(R.layout.dialog_admin);
            LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.list);

            View view = chatActivity.inflater.inflate(R.layout.row_admin,null, true);
            // The first row stands for "Auto" and shows a checkmark when the activity's adminID is
            // currently "Auto".
            if(chatActivity.adminID.equals("Auto")){
                view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
            }
            TextView title  = (TextView) view.findViewById(R.id.title);
            title.setText(mContext.getResources().getString(R.string.no_select_admin_dialog));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Choosing Auto when it is already selected only closes the dialog. Otherwise
                    // the group's stored admin is deleted, the activity switches to Auto, and the
                    // cancel message is posted.
                    if(!chatActivity.adminID.equals("Auto")) {

                        if(sqlDB.hasBuddyAdmin(groupChatID)){
                            sqlDB.deleteAdmin(groupChatID);
                        }
                        chatActivity.setAdminID("Auto");

                        String messageNoAdmin = mContext.getResources().getString(R.string.cancel_admin);
                        // This is a plain text replacement of every "%g", not String.format.
                        messageNoAdmin = messageNoAdmin.replace("%g", chatActivity.chatName);
                        chatActivity.receiveUserText(messageNoAdmin);
                    }
                    dialog.dismiss();
                }
            });
            layout.addView(view);

            for(int i=0; i<chatActivity.admins.size(); i++){

                JSONObject admin = chatActivity.admins.get(i);
                // A missing id or name is read as an empty string.
                final String id = admin.optString("id");
                final String name = admin.optString("name");

                view = chatActivity.inflater.inflate(R.layout.row_admin,null, true);
                // The checkmark compares against the activity's current admin, read through
                // getAdminID.
                if(getAdminID().equals(id)){
                    view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
                }
                title  = (TextView) view.findViewById(R.id.title);
                title.setText(name);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Keeps one stored admin per group by updating the existing row or
                        // inserting a new one. If the JSON fails to build, the insert is skipped,
                        // but the activity still switches admin and posts the message.
                        if(sqlDB.hasBuddyAdmin(groupChatID)){
                            sqlDB.updateBuddyAdmin(groupChatID, id);
                        }else{
                            try {
                                JSONObject newAdmin = new JSONObject();
                                newAdmin.put("admin_id", id);
                                newAdmin.put("group_id", groupChatID);

                                sqlDB.insertAdmin(newAdmin);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }


                        chatActivity.setAdminID(id);

                        String selectAdminMessage = mContext.getResources().getString(R.string.select_admin_dialog);
                        // Each "%s" becomes the admin's name and each "%g" the chat name. With
                        // name A and chat name G, a template "%s for %g" becomes "A for G".
                        selectAdminMessage = selectAdminMessage.replace("%s", name);
                        selectAdminMessage = selectAdminMessage.replace("%g", chatActivity.chatName);
                        chatActivity.receiveUserText(selectAdminMessage);
                        dialog.dismiss();
                    }
                });
                layout.addView(view);

            }
            // Widens the dialog to the full screen width and fits its height to the content, after
            // the rows have been added.
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(dialog.getWindow().getAttributes());
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(wmlp);

            dialog.show();

        }

    }

}
