/*
 * Displays one group chat from local SQLite history, lets the user send text, camera photos and
 * gallery images, and posts each outgoing message to a remote API. onCreate reads the group id,
 * name and phone from the launching intent, binds views, wires listeners, rebuilds the message
 * list, restores the notification-block state, adds a stored first message when the history is
 * empty and reports the chat as read. Each outgoing message is written to the database keyed by
 * its date-time string, drawn as a row in mainChat, then posted by ChatTask, whose success updates
 * that same row. The inner AsyncTask classes share the activity's fields (groupChatID, adminID,
 * sqlDB), and a local broadcast reloads the list while the activity is started.
 */
package com.telsalor.vip_community.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.database.vipDatabase;
import com.telsalor.vip_community.Utils.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All chat state lives in instance fields. Click listeners, rendering helpers and the tasks'
 * onPostExecute methods read and write them on the main thread, while the tasks' background parts
 * read groupChatID, adminID and sqlDB.
 */
public class BackUpChatActivity extends AppCompatActivity {

  private LinearLayout send, empty_bg, contact_admin, manage_volume, check_package, check_invoice, buddy_admin, payment, menu_bottom; //for sending messages
  private ImageView volume, topicon;
  private TextView volume_text, title;
  private LinearLayout menu_list, camera, picture;
  /**
   * Tracks whether the top menu list is open. The arrow icon is flipped in step with it, so the
   * toggle and hideTopMenu both update the icon and the flag together.
   */
  private boolean showTopMenu;
  private LinearLayout mainChat;
  private ScrollView scrollView;

  /**
   * Request codes for startActivityForResult and requestPermissions. onActivityResult matches only
   * TAKE_PHOTO and PICK_IMAGE, and both share and download ask for storage with REQUEST_STORAGE.
   */
  public final int REQUEST_CAMERA = 400;
  public final int TAKE_PHOTO = 401;
  public final int PICK_IMAGE = 402;
  public final int REQUEST_STORAGE = 500;
  public final int REQUEST_STORAGE_SHARE = 501;

  /**
   * Absolute path of the temporary file the camera app writes to. It is set in createImageFile,
   * kept across recreation by onSaveInstanceState and cleared by setTakePhoto once used, so a
   * non-null value means a capture not yet added to the chat.
   */
  String currentPhotoPath;
  private boolean pageSuccess = false;
  /**
   * Static references to the most recently created instance. Each onCreate overwrites them, and
   * hideKeyboardFrom reads chatActivity rather than this.
   */
  public static Activity main;
  private EditText message;
  /**
   * Bitmap picked in the full-screen viewer. sharePicture and downloadPicture read it, so it must
   * be assigned before either is called.
   */
  public Bitmap focusImage;
  /**
   * adminID holds either an admin id from the server list or the literal "Auto", meaning none is
   * chosen. adminPhone comes from the "tel" intent extra and prefills the dialer.
   */
  private String chatName, adminID, adminPhone = "";
  /**
   * Static so getGroupChatID can report the open group to other classes. It keeps its last value
   * after the activity finishes.
   */
  private static String groupChatID = "";
  /**
   * Mirrors whether a block-notification row exists for this group in the database. The
   * manage_volume listener switches the row and this flag together.
   */
  private boolean blockNotification = false;
  private LayoutInflater inflater;

  public Context mContext;
  public vipDatabase sqlDB;
  public JSONObject listView;

  private ArrayList<String> blackList;
  /**
   * Simplified admin entries holding only "id" and "name", built by AdminTask. The list stays null
   * until a non-empty response arrives, and showBuddyAdmin does nothing while it is null or empty.
   */
  private List<JSONObject> admins;
  public static BackUpChatActivity chatActivity;
  private BottomSheetDialog bottomSheetDialog;

  @Override
  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_chat);
    main = this;
    chatActivity = this;
    mContext = this;
    sqlDB = new vipDatabase(this);
    // The "id" extra selects the group for every database query and request, "name" titles the
    // screen and fills %g in admin messages, and "tel" is the number to dial.
    groupChatID = getIntent().getStringExtra("id");
    chatName = getIntent().getStringExtra("name");
    adminPhone = getIntent().getStringExtra("tel");
    listView = new JSONObject();
    // The path is restored before setdefaults runs, so setChatdatas can add a photo that was
    // captured before the activity was recreated.
    if (savedInstanceState != null) {
      // Restore the pending camera photo path
      currentPhotoPath  = savedInstanceState.getString("currentPhotoPath");
    }
    // Order matters: setdefaults binds the views that the later calls dereference. checkChatList
    // clears mainChat, so checkFirstMessage must follow it or its row would be removed.
    setdefaults();
    setEvents();
    checkChatList();
    checkNotification();
    checkFirstMessage();
    userRead();
  }

  /**
   * The path is cleared before decoding, so the second of two calls (one from setChatdatas, one
   * from onActivityResult) finds null and the photo is not added twice. The bitmap is then saved,
   * drawn and posted, all under the same date-time key.
   */
  private void setTakePhoto () {
    if (tools.checkNotNull(currentPhotoPath)) {
      String photoPath = currentPhotoPath;
      currentPhotoPath = null;
      File imgFile = new File(photoPath);
      if(imgFile.exists()){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An inSampleSize of 8 keeps one pixel in eight along each side, so a 4000x3000 capture
        // decodes to 500x375. This cuts memory use and the later base64 upload by roughly 64
        // times.
        options.inSampleSize = 8;
        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
        if (myBitmap != null) {
          // currentDateTime is the database row key and the value ChatTask uses to mark success.
          // getCurrentTime only feeds the visible timestamp.
          String currentDateTime = tools.getCurrentDateTime();
          update_user_image_sql(myBitmap, currentDateTime);
          fill_user_image(myBitmap, tools.getCurrentTime(), "n");
          new ChatTask(mContext, "image", "", myBitmap, currentDateTime).execute();
        }
      }
    }
  }

  /**
   * Tells the server the user has read this group. On success the task marks the local chats read.
   */
  private void userRead () {
    new UserReadTask(mContext).execute();
  }

  private void setdefaults () {
    // AdminTask may later overwrite this value with "Auto" when the stored admin is not in the
    // server's list.
    adminID = sqlDB.selectAdmin(groupChatID);
    inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    showTopMenu = false;
    title = findViewById(R.id.title_text);
    title.setText(chatName);
    mainChat = findViewById(R.id.mainChat);
    send = findViewById(R.id.send);
    empty_bg = findViewById(R.id.empty_bg);
    contact_admin = findViewById(R.id.contact_admin);
    manage_volume = findViewById(R.id.manage_volume);
    check_package = findViewById(R.id.check_package);
    check_invoice = findViewById(R.id.check_invoice);
    buddy_admin = findViewById(R.id.buddy_admin);
    payment = findViewById(R.id.payment);
    volume = findViewById(R.id.volume);
    volume_text = findViewById(R.id.volume_text);
    menu_list = findViewById(R.id.menu_list);
    camera = findViewById(R.id.camera);
    picture = findViewById(R.id.picture);
    menu_bottom = findViewById(R.id.menu_bottom);
    topicon = findViewById(R.id.topmenu);
    message = findViewById(R.id.message);
    scrollView = findViewById(R.id.scroll);
    setEventScroll();
    // AdminTask runs asynchronously, so until it finishes admins is null and the buddy-admin menu
    // entry does nothing.
    new AdminTask(mContext).execute();
  }

  private void setEvents () {
    topicon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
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
    camera.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideTopMenu();
        takePhoto();
      }
    });
    picture.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideTopMenu();
        pickImage();
      }
    });
    contact_admin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        contactAdmin();
      }
    });
    send.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        clickSend();
      }
    });
    // Gaining focus on the input closes the top menu. Losing focus does nothing.
    message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        if (view.isFocused()) {
          hideTopMenu();
        }
      }
    });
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
    // Each tap switches between the stored blocked and unblocked states and shows a toast for the
    // action just taken.
    manage_volume.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (blockNotification) {
          openNotification();
          Toast.makeText(mContext, getResources().getString(R.string.open_notification), Toast.LENGTH_SHORT).show();
        } else {
          blockNotification();
          Toast.makeText(mContext, getResources().getString(R.string.close_notification), Toast.LENGTH_SHORT).show();
        }
      }
    });
    buddy_admin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showBuddyAdmin();
        hideTopMenu();
      }
    });
    // These quick actions put a fixed string in the input and reuse clickSend. They go through the
    // same save, draw and post path as typed text, and the input ends up empty.
    check_package.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        message.setText(mContext.getResources().getString(R.string.check_package));
        clickSend();
        hideTopMenu();
      }
    });
    check_invoice.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        message.setText(mContext.getResources().getString(R.string.give_check_invoice));
        clickSend();
        hideTopMenu();
      }
    });
  }

  /**
   * Deletes this group's block row and resets the icon and label, the reverse of
   * blockNotification.
   */
  private void openNotification () {
    sqlDB.deleteNotification(groupChatID);
    blockNotification = false;
    volume.setImageResource(R.drawable.close_speaker);
    volume_text.setText(mContext.getResources().getString(R.string.close_notification));
  }

  /**
   * Stores a row holding only chat_id. The flag and views change only after the JSON put succeeds,
   * so they stay in step with the database.
   */
  private void blockNotification () {
    try {
      JSONObject data = new JSONObject();
      data.put("chat_id", groupChatID);
      sqlDB.insertBlockNotification(data);
      blockNotification = true;
      volume.setImageResource(R.drawable.speaker);
      volume_text.setText(mContext.getResources().getString(R.string.open_notification));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only the blocked case changes the views. When no row exists, the layout's initial icon and
   * label stay.
   */
  private void checkNotification () {
    if (sqlDB.hasBlockNotification(groupChatID)) {
      blockNotification = true;
      volume.setImageResource(R.drawable.speaker);
      volume_text.setText(mContext.getResources().getString(R.string.open_notification));
    }
  }

  /**
   * When the group has no stored chats, the group's configured first message is saved as an "emp"
   * row and shown under the bot label. Nothing happens when no first message is configured.
   */
  private void checkFirstMessage () {
    if (sqlDB.noChats(groupChatID)) {
      String firstMessage = sqlDB.selectFirstMessage(groupChatID);
      if (tools.checkNotNull(firstMessage)) {
        // append bot message
        String currentDateTime = tools.getCurrentDateTime();
        String dateTime = tools.getCurrentTime();
        update_emp_text_sql(firstMessage, currentDateTime);
        // A message that is entirely a web URL is drawn as a remote image loaded from that URL,
        // not as text.
        if (Patterns.WEB_URL.matcher(firstMessage).matches()) {
          fill_emp_image(firstMessage, dateTime, mContext.getResources().getString(R.string.bot), "", "");
        } else {
          fill_emp_text(firstMessage, dateTime, mContext.getResources().getString(R.string.bot));
        }
      }
    }
  }

  /**
   * Builds a dialog with an "Auto" row followed by one row per admin, and ticks the current
   * choice. Picking a row stores the choice for this group, adds a user message announcing it and
   * posts that message with the chosen admin id through ChatTask.
   */
  private void showBuddyAdmin () {
    if (admins != null && admins.size() > 0) {
      Dialog dialog = new Dialog(mContext);
      dialog.setContentView(R.layout.dialog_admin);
      LinearLayout admin_list = dialog.findViewById(R.id.list);
      // no admin row
      View row = inflater.inflate(R.layout.row_admin, null, true);
      if (adminID.equals("Auto")) {
        ImageView img = row.findViewById(R.id.checked);
        img.setVisibility(View.VISIBLE);
      }
      TextView title = row.findViewById(R.id.title);
      title.setText(mContext.getResources().getString(R.string.no_select_admin_dialog));
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Choosing Auto when it is already the choice only closes the dialog. Otherwise any
          // stored admin row is deleted and the change is announced.
          if (!adminID.equals("Auto")) {
            if (sqlDB.hasBuddyAdmin(groupChatID)) {
              sqlDB.deleteAdmin(groupChatID);
            }
            adminID = "Auto";
            // append message user
            String msg = mContext.getResources().getString(R.string.cancel_admin);
            msg = msg.replace("%g", chatName);
            String currentDateTime = tools.getCurrentDateTime();
            update_user_text_sql(msg, currentDateTime);
            String dateTime = tools.getCurrentTime();
            // The bot label is passed as empRead. It is not "y", so no read marker shows on this
            // row.
            fill_user_text(msg, dateTime, mContext.getResources().getString(R.string.bot));
            // notify to api
            new ChatTask(mContext, "text", msg, null, currentDateTime).execute();
          }
          dialog.dismiss();
        }
      });
      admin_list.addView(row);

      for (int i = 0; i < admins.size(); i++) {
        JSONObject admin = admins.get(i);
        final String id = admin.optString("id");
        final String name = admin.optString("name");
        row = inflater.inflate(R.layout.row_admin, null, true);
        // Both ids are compared as strings; optString turns numeric JSON ids into their text form.
        if (adminID.equals(id)) {
          ImageView img = row.findViewById(R.id.checked);
          img.setVisibility(View.VISIBLE);
        }
        title = row.findViewById(R.id.title);
        title.setText(name);
        row.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Whether the stored row is updated or a new one inserted depends on whether
            // hasBuddyAdmin already finds a row for this group.
            if (sqlDB.hasBuddyAdmin(groupChatID)) {
              sqlDB.updateBuddyAdmin(groupChatID, id);
            } else {
              try {
                JSONObject data = new JSONObject();
                data.put("admin_id", id);
                data.put("group_id", groupChatID);
                sqlDB.insertAdmin(data);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            // adminID is set before ChatTask starts, so the posted announcement already carries
            // the new admin id.
            adminID = id;
            // append message user
            String msg = mContext.getResources().getString(R.string.select_admin_dialog);
            // %s becomes the admin's name and %g the group name. String.replace swaps every
            // occurrence and leaves the text unchanged when a marker is absent.
            msg = msg.replace("%s", name);
            msg = msg.replace("%g", chatName);
            String currentDateTime = tools.getCurrentDateTime();
            update_user_text_sql(msg, currentDateTime);
            String dateTime = tools.getCurrentTime();
            fill_user_text(msg, dateTime, mContext.getResources().getString(R.string.bot));
            // notify to api
            new ChatTask(mContext, "text", msg, null, currentDateTime).execute();
            dialog.dismiss();
          }
        });
        admin_list.addView(row);
      } // end for

      // Copies the window attributes, then sets the dialog to the full screen width with its
      // height wrapping the content.
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.copyFrom(dialog.getWindow().getAttributes());
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      dialog.getWindow().setAttributes(params);
      dialog.show();
    }
  }

  /**
   * Shows the group's stored payment instructions as a bot message and saves them as an "emp" row.
   * Nothing happens when none are stored.
   */
  private void showHowtoPayment () {
    String msg = sqlDB.selectHowToPayment(groupChatID);
    if (tools.checkNotNull(msg)) {
      String currentDateTime = tools.getCurrentDateTime();
      String dateTime = tools.getCurrentTime();
      // append to chat
      update_emp_text_sql(msg, currentDateTime);
      if (Patterns.WEB_URL.matcher(msg).matches()) {
        fill_emp_image(msg, dateTime, mContext.getResources().getString(R.string.bot), "", "");
      } else {
        fill_emp_text(msg, dateTime, mContext.getResources().getString(R.string.bot));
      }
    }
  }

  /**
   * Unlike the toggle, this also forces the scroll view visible.
   */
  private void hideTopMenu () {
    showTopMenu = false;
    topicon.setImageResource(R.drawable.arrow_down);
    menu_list.setVisibility(View.GONE);
    scrollView.setVisibility(View.VISIBLE);
  }

  /**
   * Hides the soft keyboard only when some view has focus, using that view's window token.
   */
  public void hideKeyboardFrom (Context context) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
    // This uses the focused view of the current chatActivity, when one holds focus.
    if (chatActivity.getCurrentFocus() != null)
      imm.hideSoftInputFromWindow(chatActivity.getCurrentFocus().getWindowToken(), 0);
  }

  /**
   * Rebuilds the whole list from the database. mainChat is cleared first, so a later call from the
   * broadcast receiver redraws the rows instead of duplicating them.
   */
  private void checkChatList () {
    List<JSONObject> chatList = sqlDB.selectChat(groupChatID);
    mainChat.removeAllViews();
    if (chatList.size() > 0) {
      setChatdatas(chatList);
    }
  }

  /**
   * Walks the stored chats in the order selectChat returns them and inserts a date header whenever
   * the dd/MM/yyyy day changes. For example, three messages on one day and one on the next give
   * two headers. Rows without come_from are skipped entirely.
   */
  private void setChatdatas (List<JSONObject> chatList) {
    String lastDate = "";
    for (int i = 0; i < chatList.size(); i++) {
      // chat date row
      JSONObject obj = chatList.get(i);
      if (tools.checkNotNull(obj.optString("come_from"))) {
        String currentDate = tools.dateToNewFormat("dd/MM/yyyy", tools.strTimeStampToDate(obj.optLong("chat_date")));
        // The first dated row always gets a header because lastDate starts empty.
        if (lastDate.equals("") || !lastDate.equals(currentDate)) {
          addChatDate(currentDate);
          lastDate = currentDate;
        }
        // Any come_from value other than "user" is drawn on the staff side.
        if (obj.optString("come_from").equals("user")) {
          // setup chat user obj
          setUserChat(obj);
        } else {
          // setup chat emp obj
          setEmpChat(obj);
        }
      }
    }
    // Runs after the history is drawn, so a pending camera photo appears below it. It is only
    // reached when the list is non-empty.
    setTakePhoto();
  }

  private void addChatDate (String currentDate) {
    View row = inflater.inflate(R.layout.type_chat_date, null, true);
    TextView date = row.findViewById(R.id.date);
    date.setText(currentDate);
    mainChat.addView(row);
  }

  /**
   * Chooses a staff-side renderer. The options are: plain text; an image from link_image, from the
   * message itself when it contains "rule", or from the stored blob; or, for "imageLink", an image
   * with a click-through url. An empty emp_name becomes the bot label.
   */
  private void setEmpChat (JSONObject obj) {
    long chat_date = obj.optLong("chat_date");
    String type = obj.optString("type");
    String message = obj.optString("message");
    String empName = obj.optString("emp_name");
    String linkImage = obj.optString("link_image");
    String url = obj.optString("url");
    String chatID = obj.optString("chat_id");
    if (empName.equals("")) {
      empName = mContext.getResources().getString(R.string.bot);
    }
    String dateTime = tools.getCurrentTime(tools.strTimeStampToDate(chat_date));
    // Any message containing "rule" is treated as an image whatever its type. For example, a
    // "text" row containing "rule" with no link_image loads the message text as an image address.
    if (type.equals("text") && message.indexOf("rule") == -1) {
      fill_emp_text(message, dateTime, empName);
    } else if (type.equals("image") || message.indexOf("rule") != -1) {
      if (tools.checkNotNull(linkImage)) {
        fill_emp_image(linkImage, dateTime, empName, "", chatID);
      } else if (message.indexOf("rule") != -1) {
        fill_emp_image(message, dateTime, empName, "", chatID);
      } else {
        // Falls back to the stored image bytes. A blob that does not decode to a bitmap leaves the
        // message out.
        byte[] bmpByte = (byte[]) obj.opt("blob_image");
        Bitmap bitmap = tools.ByteArrToBitmap(bmpByte);
        if (bitmap != null) {
          fill_emp_image(bitmap, dateTime, empName, "", chatID);
        }
      }
    } else if (type.equals("imageLink")) {
      fill_emp_image(linkImage, dateTime, empName, url, chatID);
    }
  }

  /**
   * Text rows show their message. Other rows load link_image remotely when it is set, or else
   * decode the stored blob. An emp_read of "y" shows the read marker.
   */
  private void setUserChat (JSONObject obj) {
    long chat_date = obj.optLong("chat_date");
    String type = obj.optString("type");
    String message = obj.optString("message");
    String linkImage = obj.optString("link_image");
    byte[] bmpByte = null;
    try {
      // opt returns null when the key is absent, so get runs only when a value exists.
      if (obj.opt("blob_image") != null) {
        bmpByte = (byte[]) obj.get("blob_image");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String empRead = obj.optString("emp_read");
    String dateTime = tools.getCurrentTime(tools.strTimeStampToDate(chat_date));
    if (type.equals("text")) {
      fill_user_text(message, dateTime, empRead);
    } else if (tools.checkNotNull(linkImage)) {
      fill_user_image(linkImage, dateTime, empRead);
    } else if (bmpByte != null) {
      Bitmap bitmap = tools.ByteArrToBitmap(bmpByte);
      if (bitmap != null) {
        fill_user_image(bitmap, dateTime, empRead);
      }

    }
  }

  /**
   * Posting to the view's queue makes the scroll run after the newly added row is laid out, so the
   * bottom includes that row.
   */
  private void moveDown () {
    scrollView.post(new Runnable() {
      @Override
      public void run() {
        scrollView.fullScroll(View.FOCUS_DOWN);
      }
    });
  }

  /**
   * The input is cleared before the check, so blank input is simply discarded. Non-empty text is
   * drawn, saved with send_success "n" and posted; ChatTask later marks it sent.
   */
  private void clickSend () {
    hideKeyboardFrom(mContext);
    String msg = message.getText().toString();
    message.setText("");
    if (tools.checkNotNull(msg)) {
      String currentDateTime = tools.getCurrentDateTime();
      String dateTime = tools.getCurrentTime();
      fill_user_text(msg, dateTime, "n");
      update_user_text_sql(msg, currentDateTime);
      new ChatTask(mContext, "text", msg, null, currentDateTime).execute();
    }
  }

  /**
   * The date-time string serves as both chat_id and chat_date. When ChatTask succeeds, this
   * temporary chat_id is replaced by the server's id, matched by the same value.
   */
  private void update_user_text_sql (String msg, String currentDate) {
    JSONObject data = new JSONObject();
    try {
      data.put("chat_group_id", groupChatID);
      data.put("chat_id", currentDate);
      data.put("chat_date", currentDate);
      data.put("type", "text");
      data.put("come_from", "user");
      data.put("message", msg);
      data.put("emp_read", "n");
      data.put("send_success", "n");
      sqlDB.insertChat(data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same row shape as a text message, but the bitmap is stored as bytes under blob_image and there
   * is no message.
   */
  private void update_user_image_sql (Bitmap bmp, String currentDate) {
    JSONObject data = new JSONObject();
    byte[] byteArr = tools.bitmapToByteArr(bmp);
    try {
      data.put("chat_group_id", groupChatID);
      data.put("chat_id", currentDate);
      data.put("chat_date", currentDate);
      data.put("type", "image");
      data.put("come_from", "user");
      data.put("blob_image", byteArr);
      data.put("emp_read", "n");
      data.put("send_success", "n");
      sqlDB.insertChat(data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void fill_user_text (String msg, String dateTime, String empRead) {
    View row = inflater.inflate(R.layout.chat_usr_text, null, true);
    TextView txt = row.findViewById(R.id.message);
    txt.setText(msg);
    final String message = msg;
    if (Patterns.WEB_URL.matcher(msg).matches()) {
      txt.setTextColor(mContext.getResources().getColor(R.color.blue));
      txt.setPaintFlags(txt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      txt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent browseIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(message.contains("://") ? message : "http://" + message));
          startActivity(browseIntent);
        }
      });
    }
    TextView date = row.findViewById(R.id.date);
    date.setText(dateTime);
    // The read marker is hidden by default and shown only for "y"; any other value, including "n",
    // keeps it hidden.
    TextView emp_read = row.findViewById(R.id.emp_read);
    emp_read.setVisibility(View.GONE);
    if (empRead.equals("y")) {
      emp_read.setVisibility(View.VISIBLE);
    }
    mainChat.addView(row);
    moveDown();
  }

  /**
   * The row is added at once with every image container hidden. When Glide delivers the bitmap,
   * the container matching its shape is filled and shown; if loading never completes, the row
   * keeps only its date.
   */
  private void fill_user_image (String linkImage, String dateTime, String empRead) {

    View row = inflater.inflate(R.layout.chat_usr_all_image, null, true);
    TextView date = row.findViewById(R.id.date);
    date.setText(dateTime);
    TextView emp_read = row.findViewById(R.id.emp_read);
    emp_read.setVisibility(View.GONE);
    if (empRead.equals("y")) {
      emp_read.setVisibility(View.VISIBLE);
    }
    final View finalRow = row;
    Glide.with(mContext).load(linkImage).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>(){
      @Override
      public void onResourceReady(final Bitmap bitmap, GlideAnimation glideAnimation) {
        ImageView img = finalRow.findViewById(R.id.img_square);
        LinearLayout img_linear = finalRow.findViewById(R.id.img_square_linear);
        // Wider than tall uses the horizontal view and taller than wide the vertical one. Equal
        // sides keep the square view.
        if (bitmap.getWidth() > bitmap.getHeight()) {
          img = finalRow.findViewById(R.id.img_horizontal);
          img_linear = finalRow.findViewById(R.id.img_horizontal_linear);
        } else if (bitmap.getWidth() < bitmap.getHeight()) {
          img = finalRow.findViewById(R.id.img_vertical);
          img_linear = finalRow.findViewById(R.id.img_vertical_linear);
        }
        img.setImageBitmap(bitmap);
        img.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showFullImage(bitmap);
          }
        });
        img_linear.setVisibility(View.VISIBLE);
        moveDown();
      }
    });
    mainChat.addView(row);
  }

  /**
   * Picks one of three layouts by the bitmap's shape. The first inflated row is discarded when the
   * bitmap is not square.
   */
  private void fill_user_image (Bitmap bmp, String dateTime, String empRead) {
    View row = inflater.inflate(R.layout.chat_usr_image, null, true);
    if (bmp.getWidth() > bmp.getHeight()) {
      row = inflater.inflate(R.layout.chat_usr_image_horizontal, null, true);
    } else if (bmp.getWidth() < bmp.getHeight()) {
      row = inflater.inflate(R.layout.chat_usr_image_vertical, null, true);
    }
    ImageView img = row.findViewById(R.id.img);
    img.setImageBitmap(bmp);
    img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showFullImage(bmp);
      }
    });
    TextView date = row.findViewById(R.id.date);
    date.setText(dateTime);
    TextView emp_read = row.findViewById(R.id.emp_read);
    emp_read.setVisibility(View.GONE);
    if (empRead.equals("y")) {
      emp_read.setVisibility(View.VISIBLE);
    }
    mainChat.addView(row);
    moveDown();
  }

  /**
   * Same as the user text row but with come_from "emp", so setChatdatas later draws it on the
   * staff side.
   */
  private void update_emp_text_sql (String msg, String currentDate) {
    JSONObject data = new JSONObject();
    try {
      data.put("chat_group_id", groupChatID);
      data.put("chat_id", currentDate);
      data.put("chat_date", currentDate);
      data.put("type", "text");
      data.put("come_from", "emp");
      data.put("message", msg);
      data.put("emp_read", "n");
      data.put("send_success", "n");
      sqlDB.insertChat(data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the same URL handling as fill_user_text. The name falls back to the bot label when
   * checkNotNull rejects empName, and the read marker is always hidden.
   */
  private void fill_emp_text (String msg, String dateTime, String empName) {
    View row = inflater.inflate(R.layout.chat_emp_text, null, true);
    TextView txt = row.findViewById(R.id.message);
    txt.setText(msg);
    final String message = msg;
    if (Patterns.WEB_URL.matcher(msg).matches()) {
      txt.setTextColor(mContext.getResources().getColor(R.color.blue));
      txt.setPaintFlags(txt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      txt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Intent browseIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(message.contains("://") ? message : "http://" + message));
          startActivity(browseIntent);
        }
      });
    }
    TextView date = row.findViewById(R.id.date);
    date.setText(dateTime);
    TextView emp_name = row.findViewById(R.id.emp_name);
    if (tools.checkNotNull(empName)) {
      emp_name.setText(empName);
    } else {
      emp_name.setText(mContext.getResources().getString(R.string.bot));
    }
    TextView emp_read = row.findViewById(R.id.emp_read);
    emp_read.setVisibility(View.GONE);
    mainChat.addView(row);
    moveDown();
  }

  /**
   * A non-empty url makes a tap open the browser; otherwise the tap opens the full-screen viewer.
   */
  private void fill_emp_image (Bitmap bmp, String dateTime, String empName, final String url, String chatID) {
    View row = inflater.inflate(R.layout.chat_emp_image, null, true);
    if (bmp.getWidth() > bmp.getHeight()) {
      row = inflater.inflate(R.layout.chat_emp_image_horizontal, null, true);
    } else if (bmp.getWidth() < bmp.getHeight()) {
      row = inflater.inflate(R.layout.chat_emp_image_vertical, null, true);
    }
    ImageView img = row.findViewById(R.id.img);
    img.setImageBitmap(bmp);
    img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (tools.checkNotNull(url)) {
          Intent browseIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
          startActivity(browseIntent);
        } else {
          showFullImage(bmp);
        }
      }
    });
    TextView date = row.findViewById(R.id.date);
    date.setText(dateTime);
    TextView emp_name = row.findViewById(R.id.emp_name);
    if (tools.checkNotNull(empName)) {
      emp_name.setText(empName);
    } else {
      emp_name.setText(mContext.getResources().getString(R.string.bot));
    }
    TextView emp_read = row.findViewById(R.id.emp_read);
    emp_read.setVisibility(View.GONE);
    mainChat.addView(row);
    moveDown();
  }

  /**
   * Uses the image cached in the database for chatID when there is one, else loads linkImage with
   * Glide. Either way setEmpImage fills a container once the bitmap exists, which with Glide
   * happens after the row is added.
   */
  private void fill_emp_image (String linkImage, String dateTime, String empName, final String url, String chatID) {
    View row = inflater.inflate(R.layout.chat_emp_all_image, null, true);
    TextView date = row.findViewById(R.id.date);
    date.setText(dateTime);
    TextView emp_name = row.findViewById(R.id.emp_name);
    if (tools.checkNotNull(empName)) {
      emp_name.setText(empName);
    } else {
      emp_name.setText(mContext.getResources().getString(R.string.bot));
    }

    TextView emp_read = row.findViewById(R.id.emp_read);
    emp_read.setVisibility(View.GONE);
    Bitmap bitmap = sqlDB.getChatImage(chatID, mContext);
    if (bitmap != null) {
      setEmpImage(row, bitmap, url);
    } else {
      final View finalRow = row;
      Glide.with(mContext).load(linkImage).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>(){
        @Override
        public void onResourceReady(final Bitmap bitmap, GlideAnimation glideAnimation) {
          setEmpImage(finalRow, bitmap, url);
        }
      });
    }
    mainChat.addView(row);
  }

  /**
   * Makes the same shape choice as the user image loader: horizontal, vertical, or square when the
   * sides are equal. A tap opens url when it is set, else the full-screen viewer.
   */
  private void setEmpImage (View row, final Bitmap bitmap, final String url) {
    ImageView img = row.findViewById(R.id.img_square);
    LinearLayout img_linear = row.findViewById(R.id.img_square_linear);
    if (bitmap.getWidth() > bitmap.getHeight()) {
      img = row.findViewById(R.id.img_horizontal);
      img_linear = row.findViewById(R.id.img_horizontal_linear);
    } else if (bitmap.getWidth() < bitmap.getHeight()) {
      img = row.findViewById(R.id.img_vertical);
      img_linear = row.findViewById(R.id.img_vertical_linear);
    }
    img.setImageBitmap(bitmap);
    img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (tools.checkNotNull(url)) {
          Intent browseIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
          startActivity(browseIntent);
        } else {
          showFullImage(bitmap);
        }
      }
    });
    img_linear.setVisibility(View.VISIBLE);
    moveDown();
  }

  /**
   * Builds a staff-side image row keyed by the date-time string, with the bitmap bytes under
   * blob_image.
   */
  private void update_emp_image_sql (Bitmap bmp, String currentDate) {
    JSONObject data = new JSONObject();
    byte[] byteArr = tools.bitmapToByteArr(bmp);
    try {
      data.put("chat_group_id", groupChatID);
      data.put("chat_id", currentDate);
      data.put("chat_date", currentDate);
      data.put("type", "image");
      data.put("come_from", "emp");
      data.put("blob_image", byteArr);
      data.put("user_read", "n");
      data.put("send_success", "n");
      sqlDB.insertChat(data);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * ACTION_DIAL opens the dialer with the number filled in and places no call itself. callOnClick
   * then runs the top icon's toggle, which flips the menu state.
   */
  private void contactAdmin () {
    Intent callIntent = new Intent(Intent.ACTION_DIAL);
    callIntent.setData(Uri.parse("tel:" + adminPhone));
    startActivity(callIntent);
    topicon.callOnClick();
  }

  /**
   * Uses ACTION_GET_CONTENT with an image MIME type. The result arrives in onActivityResult under
   * PICK_IMAGE.
   */
  private void pickImage () {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent,"เลือกภาพ"), PICK_IMAGE);
  }

  private void takePhoto () {
    dispatchTakePictureIntent();
  }

  /**
   * Permission results are not acted on here, so after granting storage the user must tap download
   * or share again.
   */
  @Override
  public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
  }

  /**
   * The camera intent is sent only when some app can handle it and the temp file was created. The
   * photo is written to the FileProvider URI, whose authority must match the provider declared in
   * the manifest.
   */
  private void dispatchTakePictureIntent() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = createImageFile();
      } catch (IOException ex) {
        // Error occurred while creating the File

      }
      // Continue only if the File was successfully created
      if (photoFile != null) {
        Uri photoURI = FileProvider.getUriForFile(this, "com.telsalor.vip_community.fileprovider", photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(takePictureIntent, TAKE_PHOTO);
      }
    }
  }

  /**
   * The timestamp prefix plus createTempFile's generated suffix gives a unique name in the app's
   * own external pictures directory.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String imageFileName = "JPEG_" + timeStamp + "_";
    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(
      imageFileName,  /* prefix */
      ".jpg",         /* suffix */
      storageDir      /* directory */
    );
    // Remember the path to read the photo back after capture
    currentPhotoPath = image.getAbsolutePath();
    return image;
  }

  @Override
  public void onSaveInstanceState (Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Keep the pending camera photo path
    savedInstanceState.putString("currentPhotoPath", currentPhotoPath);
  }

  /**
   * Returns the group id of the most recently opened chat, even after that screen has closed.
   */
  public static String getGroupChatID () {
    return groupChatID;
  }

  /**
   * Opens a full-screen zoomable view of the bitmap. Download and share copy it into focusImage
   * first because those methods take no parameter.
   */
  public void showFullImage (final Bitmap bmp) {
    Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(R.layout.dialog_photo);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
      }
    });
    ImageView close = dialog.findViewById(R.id.close);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });
    TextView download = dialog.findViewById(R.id.download);
    download.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        focusImage = bmp;
        downloadPicture();
      }
    });
    TextView share = dialog.findViewById(R.id.share);
    share.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        focusImage = bmp;
        sharePicture();
      }
    });
    PhotoView photoImg = dialog.findViewById(R.id.photoImg);
    photoImg.setImageBitmap(bmp);
    dialog.show();
  }

  /**
   * When write permission is held, focusImage is inserted into the media store and the returned
   * content URI is shared through a chooser.
   */
  public void sharePicture () {
    List<String> permissionsNeeded = new ArrayList<String>();
    // The request is made and this call ends; it does not go on after the grant.
    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
      permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    if (!permissionsNeeded.isEmpty()) {
      ActivityCompat.requestPermissions((Activity) mContext, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_STORAGE);
    } else {
      // do something when permissions granted
      if (focusImage != null) {
        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(mContext.getContentResolver(), focusImage, "VIP888", null));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        mContext.startActivity(Intent.createChooser(intent, "Share Your VIP888!"));
      }
    }
  }

  /**
   * Writes focusImage as a JPEG at quality 85 to the root of external storage, named with the
   * current date-time. It then also inserts the file into the media store so galleries list it.
   */
  public void downloadPicture () {
    List<String> permissionsNeeded = new ArrayList<String>();
    if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
      permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    if (!permissionsNeeded.isEmpty()) {
      ActivityCompat.requestPermissions((Activity) mContext, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_STORAGE);
    } else {
      // do something when permissions granted
      if (focusImage != null) {
        OutputStream fOutputStream = null;

        String dirPath = Environment.getExternalStorageDirectory().toString();
        File file = new File(dirPath, "VIP888_" + tools.getCurrentDateTime() + ".jpg");

        // Either exception shows the error toast instead of the success toast.
        try {
          fOutputStream = new FileOutputStream(file);
          focusImage.compress(Bitmap.CompressFormat.JPEG, 85, fOutputStream);
          fOutputStream.flush();
          fOutputStream.close();
          MediaStore.Images.Media.insertImage(mContext.getContentResolver(),file.getAbsolutePath(),file.getName(),file.getName());
          Toast.makeText(mContext, getResources().getString(R.string.download_success), Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
          Toast.makeText(mContext, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        } catch (IOException e) {
          Toast.makeText(mContext, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Cancelled results and other request codes are ignored. A gallery pick is decoded, scaled to
   * 400 on its longer side, then saved, drawn and posted like a camera photo.
   */
  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
      setTakePhoto();
    } else if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
      Uri uri = data.getData();
      try {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
        bitmap = getResizedBitmap(bitmap, 400);
        String currentDateTime = tools.getCurrentDateTime();
        update_user_image_sql(bitmap, currentDateTime);
        fill_user_image(bitmap, tools.getCurrentTime(), "n");
        new ChatTask(mContext, "image", "", bitmap, currentDateTime).execute();
      } catch (IOException e) {
          e.printStackTrace();
      }
    }
  }

  /**
   * Scales the image so its longer side equals maxSize and the ratio is kept. With maxSize 400,
   * 1200x800 has ratio 1.5 and becomes 400x266, and 600x900 becomes 266x400. Squares take the else
   * branch and become 400x400, and smaller images are enlarged.
   */
  public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

  /**
   * Fetches the group's admins, sending uuid and group_id headers. A successful non-empty reply
   * rebuilds admins and resets adminID to "Auto" when the stored id is not in the list.
   */
  public class AdminTask extends AsyncTask<Void, Void, JSONObject> {
    Context lContext = null;

    public AdminTask(Context context) {
      super();
      lContext = context;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
      JSONObject result = new JSONObject();
      // tools.mContext is a shared static, so whichever task runs last sets it.
      tools.mContext = lContext;
      try {
        HashMap<String, String> customHeaders = new HashMap<>();
        String UUID = sqlDB.selectUUID();
        customHeaders.put("uuid", UUID);
        customHeaders.put("group_id", groupChatID);
        result = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_CHAT_ADMIN, customHeaders, "GET", null, false, null, true);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // On an exception the result stays an empty object. Its optBoolean("status") is false, so
      // onPostExecute changes nothing.
      return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
      if (result != null) {
        if (result.optBoolean("status")) {
          if (result.optJSONArray("res").length() > 0) {
            JSONArray array = result.optJSONArray("res");
            admins = new ArrayList<>();
            boolean isCheckedAdmin = false;
            for (int i = 0; i < array.length(); i++) {
              JSONObject obj = array.optJSONObject(i);
              JSONObject item = new JSONObject();
              try {
                String id = obj.optString("id");
                String name = obj.optString("first_name");
                item.put("id", id);
                item.put("name", name);
                if (id.equals(adminID)) {
                  isCheckedAdmin = true;
                }
                admins.add(item);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            // For example, a stored adminID of "7" with server ids 3 and 5 is reset to "Auto".
            if (!isCheckedAdmin) {
              adminID = "Auto";
            }
          }
        }
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  /**
   * Posts one outgoing message. Text goes in "message" as it is; images go there as base64 of the
   * bitmap. currentDateTime both dates the message and identifies the local row to update on
   * success.
   */
  public class ChatTask extends AsyncTask<Void, Void, JSONObject> {
    Context lContext = null;
    String type;
    String msg;
    Bitmap image;
    String currentDateTime;

    public ChatTask(Context context, String type, String msg, Bitmap image, String currentDateTime) {
      super();
      lContext = context;
      this.type = type;
      this.msg = msg;
      this.image = image;
      this.currentDateTime = currentDateTime;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
      JSONObject result = new JSONObject();
      tools.mContext = lContext;
      try {
        JSONObject requestBody = new JSONObject();
        String UUID = sqlDB.selectUUID();
        String userName = sqlDB.selectName();
        // Falls back to selectUser when no display name is stored.
        if (!tools.checkNotNull(userName)) {
          userName = sqlDB.selectUser();
        }
        requestBody.put("uuid", UUID);
        requestBody.put("user_name", userName);
        requestBody.put("chat_group_id", groupChatID);
        requestBody.put("chat_date", currentDateTime);
        requestBody.put("type", type);
        // adminID is read on the worker thread when the task runs, so it reflects the latest
        // selection.
        requestBody.put("admin_id", adminID);
        if (type.equals("text")) {
          requestBody.put("message", msg);
        } else {
          requestBody.put("message", tools.bitmapToBase64(image));
        }
        result = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_MESSAGE, null, "POST", requestBody, false, null, true);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
      if (result != null) {
        if (result.optBoolean("status")) {
          JSONObject data = result.optJSONObject("res");
          if (data != null) {
            String newChatID = data.optString("chat_id");
            // The row keyed by currentDateTime is marked sent and its temporary id is replaced by
            // the server's chat_id. A failed reply, or one without "res", leaves send_success "n".
            sqlDB.updateUserChatSuccess(currentDateTime);
            sqlDB.updateUserChatID(newChatID, currentDateTime);
            Toast.makeText(mContext, "ส่งสำเร็จ", Toast.LENGTH_SHORT).show();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  /**
   * Tells the server the user has read this group's messages, sending the same uuid and group_id
   * headers as AdminTask.
   */
  public class UserReadTask extends AsyncTask<Void, Void, JSONObject> {
    Context lContext = null;

    public UserReadTask(Context context) {
      super();
      lContext = context;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
      JSONObject result = new JSONObject();
      tools.mContext = lContext;
      try {
        HashMap<String, String> customHeaders = new HashMap<>();
        String UUID = sqlDB.selectUUID();
        customHeaders.put("uuid", UUID);
        customHeaders.put("group_id", groupChatID);
        result = tools.executeHttpRequestNearbyAPI(lContext, tools.WS_CHAT_USER_READ, customHeaders, "GET", null, false, null, true);
      } catch (IOException e) {
        e.printStackTrace();
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return result;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
      if (result != null) {
        if (result.optBoolean("status")) {
          // Local read flags change only on a true status; failures leave them as they were.
          sqlDB.userRead(groupChatID);
        }
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  /**
   * The receiver is registered only from onStart to onStop. Refresh broadcasts sent while the
   * screen is stopped are missed until the next refresh or a new onCreate.
   */
  @Override
  protected void onStart() {
    super.onStart();
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("CommandChat"));
  }
  @Override
  protected void onStop() {
    super.onStop();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
  }

  /**
   * Listens for the "CommandChat" local broadcast. Only an extra "refresh" set to true redraws the
   * list from the database and reports the chat read.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean refresh = intent.getExtras().getBoolean("refresh", false);
      if (refresh) {
        checkChatList();
        userRead();
      }
    }
  };

  private void setEventScroll () {
  }

}
