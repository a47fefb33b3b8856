/*
 * Builds the rows of a chat list view from JSON chat records keyed by the databaseHelper chat
 * column names. getView takes the record at a position and sends rows whose sender is "user" to
 * setUserChat. setUserChat reads the date, type, message, image link, stored image bytes and read
 * mark, then hands them to fill_user_text or fill_user_image. Image rows are filled once a bitmap
 * is ready, either at once from the stored bytes or later from a Glide load of the link. Tapping
 * an image calls showFullImage on the ChatActivity given to the constructor, and tapping a message
 * that is a web address opens it.
 */
package com.telsalor.vip_community.Utils.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.databaseHelper;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    /**
     * Receives showFullImage calls when an image in a row is tapped.
     */
    ChatActivity chatActivity;

    vipDatabase sqlDB;
    /**
     * Kept by reference, not copied, so getCount and getView read the caller's list as it stands
     * at each call.
     */
    List<JSONObject> chatList;

    public ChatAdapter(Context context, vipDatabase sqlDatabase, List<JSONObject> chat, ChatActivity chat_activity) {
        mContext = context;
        chatActivity = chat_activity;
        sqlDB = sqlDatabase;
        chatList = chat;

        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return chatList.size();
    }

    @Override
    public Object getItem(int position) {
        return chatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The view passed in is never reused, so each call inflates or creates a fresh view.
        View v = null;
        JSONObject chat = chatList.get(position);

        if (tools.checkNotNull(chat.optString(databaseHelper.TABLE_CHAT_FROM))) {

            // Only the exact, case-sensitive value "user" leads to a filled row.
            if (chat.optString(databaseHelper.TABLE_CHAT_FROM).equals("user")) {
                v = setUserChat(chat);
            }

        }

        // Any other row, and a user row with nothing to show, gets an empty view.
        return v != null ? v : new View(mContext);
    }

    private View setUserChat(JSONObject chat) {
        View chat_item = null;

        // optLong yields 0 when chat_date is missing or is not a number.
        long chatDate = chat.optLong(databaseHelper.TABLE_CHAT_DATE);
        String type = chat.optString(databaseHelper.TABLE_CHAT_TYPE);
        String message = chat.optString(databaseHelper.TABLE_CHAT_MESSAGE);
        String linkImage = chat.optString(databaseHelper.TABLE_CHAT_LINK_IMAGE);


        byte[] blobImage = null;

        try {
            // opt gives null for an absent key, which keeps get from throwing JSONException here;
            // the value found is cast straight to byte[].
            if (chat.opt(databaseHelper.TABLE_CHAT_BLOB_IMAGE) != null)
                blobImage = (byte[]) chat.get(databaseHelper.TABLE_CHAT_BLOB_IMAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String empRead = chat.optString(databaseHelper.TABLE_CHAT_EMPLOYEE_READ);
        String chatDateStr = tools.getCurrentTime(tools.strTimeStampToDate(chatDate));

        // The order of the tests picks the kind of row. A "text" type always gives a text row.
        // Otherwise a link that passes checkNotNull wins over stored bytes, so a record with both
        // loads from the link. A record with neither returns null, and getView then shows an empty
        // view.
        if (type.equals("text")) {
            chat_item = fill_user_text(message, chatDateStr, empRead);
        } else if (tools.checkNotNull(linkImage)) {
            chat_item = fill_user_image(linkImage, null, chatDateStr, empRead);
        } else if (blobImage != null) {
            chat_item = fill_user_image(null, tools.ByteArrToBitmap(blobImage), chatDateStr, empRead);
        }

        return chat_item;
    }

    /**
     * The returned row is empty at first: the image layout is inflated, filled and added to it
     * in onResourceReady, once the bitmap is known, from the stored blob at once or from the link
     * when Glide has loaded it.
     */
    private View fill_user_image(final String linkImage, Bitmap blobBitmap, final String currentTime, final String empRead) {
        final FrameLayout row = new FrameLayout(mContext);
        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap chatBitmap, GlideAnimation glideAnimation) {

                View view = inflater.inflate(R.layout.chat_usr_image, null, true);
                // Square bitmaps keep the chat_usr_image layout; for example 800×600 takes the
                // horizontal layout and 600×800 the vertical one.
                if (chatBitmap.getWidth() > chatBitmap.getHeight()) {
                    view = inflater.inflate(R.layout.chat_usr_image_horizontal, null, true);
                } else if (chatBitmap.getWidth() < chatBitmap.getHeight()) {
                    view = inflater.inflate(R.layout.chat_usr_image_vertical, null, true);
                }
                ImageView img = view.findViewById(R.id.img);
                img.setImageBitmap(chatBitmap);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        chatActivity.showFullImage(chatBitmap);
                    }
                });
                TextView date = view.findViewById(R.id.date);
                date.setText(currentTime);
                TextView isRead = view.findViewById(R.id.emp_read);
                isRead.setVisibility(View.GONE);
                // The read mark shows only when emp_read is exactly "y"; optString gave "" for a
                // missing value, so the mark stays hidden then.
                if (empRead.equals("y"))
                    isRead.setVisibility(View.VISIBLE);
                // The filled layout goes into the row that was already returned, so the list shows
                // the image only from this point.
                row.addView(view);

            }
        };
        if (blobBitmap != null) {
            // Stored bytes skip Glide: the callback runs now with no animation, so the row is
            // filled before it is returned.
            target.onResourceReady(blobBitmap, null);
        } else {
            // Glide calls onResourceReady once the link has loaded; DiskCacheStrategy.ALL keeps
            // both the fetched data and the decoded result on disk.
            Glide.with(mContext).load(linkImage).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(target);
        }
        return row;
    }

    private View fill_user_text(final String message, String currentTime, String empRead) {
        View view = inflater.inflate(R.layout.chat_usr_text, null, true);
        TextView v_message = view.findViewById(R.id.message);
        v_message.setText(message);
        // matches() needs the whole message to be a web address: "example.com" qualifies, but "see
        // example.com" does not and stays plain text.
        if (Patterns.WEB_URL.matcher(message).matches()) {
            v_message.setTextColor(mContext.getResources().getColor(R.color.blue));
            v_message.setPaintFlags(v_message.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            v_message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The message text is the target URI; a bare web address gets "http://", as
                    // Linkify gives it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(message.contains("://") ? message : "http://" + message));
                    mContext.startActivity(i);
                }
            });
        }
        TextView date = view.findViewById(R.id.date);
        date.setText(currentTime);
        TextView isRead = view.findViewById(R.id.emp_read);
        // Same read-mark rule as in image rows.
        isRead.setVisibility(View.GONE);
        if (empRead.equals("y"))
            isRead.setVisibility(View.VISIBLE);
        return view;
    }
}
