/*
 * Builds the bubble for one message received from staff and appends it to the chat list layout.
 * setSqlDB must run before setChat, because setChat hands the current database to a new
 * EmployeeChat. The inflater and mainChat must be set before generateView. generateView chooses a
 * layout from the message type and content. Image bubbles use a locally saved bitmap when there is
 * one and otherwise load through Glide; each image shown is then saved locally under the chat id.
 * Tapping an image opens its url, or a full-screen dialog whose download and share buttons call
 * the ChatActivity.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.chrisbanes.photoview.PhotoView;
import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.Activities.ProductDetailActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.BitmapUtils;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import org.json.JSONObject;

public class EmployeeView {

    EmployeeChat employeeChat;
    public ChatActivity chatActivity;
    private Context mContext;
    private vipDatabase sqlDB;
    private LinearLayout mainChat;
    private LayoutInflater inflater;

    public EmployeeView(Context context){
        mContext = context;
    }

    public void setChatActivity(ChatActivity activity){
        chatActivity = activity;
    }

    public void setInflater(LayoutInflater inflater){
        this.inflater = inflater;
    }

    public void setSqlDB(vipDatabase sql){
        sqlDB = sql;
    }

    public void setMainChat(LinearLayout linearLayout){
        mainChat = linearLayout;
    }

    public void setChat(JSONObject obj){
        employeeChat = new EmployeeChat(mContext);
        employeeChat.setSqlDB(sqlDB);
        employeeChat.setChat(obj);
    }

    public void generateView(){

        // A text message whose body contains "rule" skips this branch. A text message containing
        // ".jpg" or ".png" is treated as an image link: for example, type "text" with message
        // "promo.png" goes to checkChatImage.
        if( employeeChat.getType().equals("text") && employeeChat.getMessage().indexOf("rule") == -1 ){

            if( employeeChat.getMessage().indexOf(".jpg") != -1 || employeeChat.getMessage().indexOf(".png") != -1 ){
                checkChatImage();
            }else {
                setChatTypeText();
            }

        }else if( employeeChat.getType().equals("image") || employeeChat.getMessage().indexOf("rule") != -1 ){
            // The "rule" test applies here to any type, so such a message always takes the image
            // path. A type matching no branch adds no view.
            checkChatImage();

        }else if( employeeChat.getType().equals("imageLink") ){
            setChatTypeImage();
        }else if( employeeChat.getType().equals("productDetail") ){
            setChatTypeProductDetail( employeeChat.getProductID() );
        }

    }

    private void checkChatImage(){
        // Checks run in this order: an explicit link_image, then the message itself used as the
        // address, then an embedded blob. If none applies, nothing is added to the chat.
        if( tools.checkNotNull( employeeChat.getImageLink() ) ){
            setChatTypeImage();

        }else{
            if( employeeChat.getMessage().indexOf("rule") != -1 ) {
                setChatTypeImage();

            } else if( employeeChat.getMessage().indexOf(".jpg") != -1 || employeeChat.getMessage().indexOf(".png") != -1 ){
                setChatTypeImage();
            }else if( employeeChat.getBlobImage() != null ){
                setChatTypeImage(employeeChat.getBlobImage());
            }


        }

    }

    /**
     * Shows a bitmap already held in memory, the embedded blob, so no lookup or download happens.
     */
    private void setChatTypeImage(Bitmap bitmap ){
        final View vi = inflater.inflate(R.layout.chat_emp_all_image, null, true);

        TextView msgDate = vi.findViewById(R.id.date);
        msgDate.setText(employeeChat.getTime());

        TextView empName = vi.findViewById(R.id.emp_name);
        empName.setText(employeeChat.getEmployeeName());

        TextView empRead = vi.findViewById(R.id.emp_read);
        empRead.setVisibility(View.GONE);

        mainChat.addView(vi);

        setEmpImage(vi, bitmap);
    }

    private void setChatTypeImage(){
        final View vi = inflater.inflate(R.layout.chat_emp_all_image, null, true);

        TextView msgDate = vi.findViewById(R.id.date);
        msgDate.setText(employeeChat.getTime());

        TextView empName = vi.findViewById(R.id.emp_name);
        empName.setText(employeeChat.getEmployeeName());

        TextView empRead = vi.findViewById(R.id.emp_read);
        empRead.setVisibility(View.GONE);

        // The bubble is added before its image is known, so it appears at once while Glide is
        // still loading.
        mainChat.addView(vi);

        //load image from saved path
        Bitmap bitmap = sqlDB.getChatImage(employeeChat.getID(), mContext);

        if( bitmap != null ){
            setEmpImage(vi, bitmap);
        }else{
            String imgLink = employeeChat.getImageLink();
            // When the message itself is the image address ("rule", ".jpg" or ".png"), it replaces
            // link_image as the load source.
            if( employeeChat.getMessage().indexOf("rule") != -1 || employeeChat.getMessage().indexOf(".jpg") != -1 || employeeChat.getMessage().indexOf(".png") != -1 ){
                imgLink = employeeChat.getMessage();
            }

            // Glide loads asynchronously and keeps both source and resized data in its disk cache;
            // the callback fills the bubble that was already added.
            Glide.with(mContext)
                    .load(imgLink).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                            setEmpImage(vi, bitmap);
                        }
                    });
        }
    }

    private void setChatTypeText( ){
        final View vi = inflater.inflate(R.layout.chat_emp_text, null, true);

        TextView msg = vi.findViewById(R.id.message);
        msg.setText(employeeChat.getMessage());

        // WEB_URL must match the whole message, so a link surrounded by other words stays plain
        // and cannot be tapped.
        if(android.util.Patterns.WEB_URL.matcher(employeeChat.getMessage()).matches()) {
            msg.setTextColor( mContext.getResources().getColor(R.color.blue) );
            msg.setPaintFlags(msg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A web address without a scheme opens as http, as Linkify does.
                    String url = employeeChat.getMessage();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.contains("://") ? url : "http://" + url));
                    mContext.startActivity(intent);
                }
            });
        }

        TextView msgDate = vi.findViewById(R.id.date);
        msgDate.setText(employeeChat.getTime());

        TextView empName = vi.findViewById(R.id.emp_name);
        empName.setText(employeeChat.getEmployeeName());

        TextView empRead = vi.findViewById(R.id.emp_read);
        empRead.setVisibility(View.GONE);

        mainChat.addView(vi);
    }

    private void setChatTypeProductDetail(final String productID){
        // Reuses the text layout styled as a link. The listener is on the whole bubble, not only
        // the text, and opens ProductDetailActivity with the product id.
        final View vi = inflater.inflate(R.layout.chat_emp_text, null, true);

        TextView msg = vi.findViewById(R.id.message);
        msg.setTextIsSelectable(false);
        msg.setText(employeeChat.getMessage());
        msg.setTextColor( mContext.getResources().getColor(R.color.blue) );
        msg.setPaintFlags(msg.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(chatActivity, ProductDetailActivity.class);
                intent.putExtra("id", productID);
                mContext.startActivity(intent);
            }
        });

        TextView msgDate = vi.findViewById(R.id.date);
        msgDate.setText(employeeChat.getTime());

        TextView empName = vi.findViewById(R.id.emp_name);
        empName.setText(employeeChat.getEmployeeName());

        TextView empRead = vi.findViewById(R.id.emp_read);
        empRead.setVisibility(View.GONE);

        mainChat.addView(vi);
    }

    // set image to employee view
    // and show full size picture when user click
    private void setEmpImage(View view, final Bitmap bitmap ){
        ImageView imageView = view.findViewById(R.id.img_square);
        LinearLayout imageLayout = view.findViewById(R.id.img_square_linear);
        // A landscape bitmap goes to the horizontal slot and a portrait one to the vertical slot;
        // equal sides keep the square defaults. For example, 800x600 picks the horizontal slot.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            imageView = view.findViewById(R.id.img_horizontal);
            imageLayout = view.findViewById(R.id.img_horizontal_linear);

        }else if( bitmap.getWidth() < bitmap.getHeight() ) {
            imageView = view.findViewById(R.id.img_vertical);
            imageLayout = view.findViewById(R.id.img_vertical_linear);
        }

        imageView.setImageBitmap(bitmap);
        imageView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty url takes priority, so such images open the link instead of the
                // full-screen viewer.
                if( tools.checkNotNull( employeeChat.getUrl() ) ) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(employeeChat.getUrl()));
                    mContext.startActivity(intent);

                }else {

                    showFullImage(bitmap);
                }
            }
        });

        LinearLayout dummy = view.findViewById(R.id.dummy);
        // Hides the placeholder and reveals only the container chosen above; the other two stay as
        // the layout defines them.
        dummy.setVisibility(View.GONE);

        imageLayout.setVisibility(View.VISIBLE);

        //save loaded image
        BitmapUtils b = new BitmapUtils(mContext, bitmap);
        b.setImageID(employeeChat.getID());
        b.setSqlDB(sqlDB);
        // Saving runs on every display, including for a bitmap that was just read back from local
        // storage.
        b.saveBitmapToInternalTestChat();

    }

    private void showFullImage(Bitmap bmp){
        // A full-screen dialog with no title bar shows the zoomable image, with close, download
        // and share buttons.
        final Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_photo);
        dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

            }
        });

        ImageView close = (ImageView) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView download = dialog.findViewById(R.id.download);
        download.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity's download and share methods work on focusImage, so it is set to
                // this bitmap right before each call.
                chatActivity.focusImage = bmp;
                chatActivity.downloadPicture();
            }
        });

        TextView share = dialog.findViewById(R.id.share);
        share.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatActivity.focusImage = bmp;
                chatActivity.sharePicture();
            }
        });


        PhotoView view = (PhotoView) dialog.findViewById(R.id.photoImg);
        view.setImageBitmap(bmp);
        dialog.show();

    }

}
