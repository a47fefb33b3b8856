/*
 * Renders a chat conversation in a RecyclerView from a list of RecyclerSet rows, each wrapping a
 * UserChat or an EmployeeChat. A row's type code picks a layout in onCreateViewHolder, the holder
 * looks up only that layout's views, and onBindViewHolder routes the row to one set method. Text
 * rows turn web-address words into blue underlined text with a click that opens an address. Image
 * rows choose one of three image slots by aspect ratio, and employee images come from the local
 * database or from Glide. Invoice and card rows expand comma-separated message text into link rows
 * or a nested horizontal card list, and because holders are reused each set method first undoes
 * what an earlier bind may have set.
 */
package com.telsalor.vip_community.Utils.Chats;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.Activities.ProductDetailActivity;
import com.telsalor.vip_community.R;
import com.telsalor.vip_community.Utils.cards.CardRecycleViewAdapter;
import com.telsalor.vip_community.Utils.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Each value is both a RecyclerSet type code and a view type.
 */
public class ChatRecyclerView extends RecyclerView.Adapter<ChatRecyclerView.MyViewHolder> {

    /**
     * View types 0 and 1 never match a branch in onCreateViewHolder or onBindViewHolder, so those
     * rows get the employee image layout with no views looked up and nothing bound.
     */
    public static int IS_USER = 0;
    public static int IS_EMPLOYEE = 1;
    public static int IS_DATE = 2;
    public static int IS_USER_TEXT = 3;
    public static int IS_USER_IMAGE = 4;
    public static int IS_EMPLOYEE_TEXT = 5;
    public static int IS_EMPLOYEE_IMAGE = 6;
    public static int IS_EMPLOYEE_PRODUCT_DETAIL = 7;
    public static int IS_EMPLOYEE_INVOICE = 8;
    public static int IS_EMPLOYEE_CARDS = 9;

    @Override
    public int getItemViewType(int position) {
        // A type code equal to one of the constants is returned as it is. Any other code gives -1,
        // which inflates the employee image layout and binds nothing.
        int view_type = mDataset.get(position).getType();
        // The lookup runs for each position, so the type code must be set on a RecyclerSet before
        // the row is shown.
        if (view_type == IS_USER) {
            return IS_USER;
        } else if (view_type == IS_EMPLOYEE) {
            return IS_EMPLOYEE;
        } else if (view_type == IS_DATE) {
            return IS_DATE;
        } else if (view_type == IS_USER_TEXT) {
            return IS_USER_TEXT;
        } else if (view_type == IS_USER_IMAGE) {
            return IS_USER_IMAGE;
        } else if (view_type == IS_EMPLOYEE_TEXT) {
            return IS_EMPLOYEE_TEXT;
        } else if (view_type == IS_EMPLOYEE_IMAGE) {
            return IS_EMPLOYEE_IMAGE;
        } else if (view_type == IS_EMPLOYEE_PRODUCT_DETAIL) {
            return IS_EMPLOYEE_PRODUCT_DETAIL;
        } else if (view_type == IS_EMPLOYEE_INVOICE) {
            return IS_EMPLOYEE_INVOICE;
        }else if (view_type == IS_EMPLOYEE_CARDS) {
            return IS_EMPLOYEE_CARDS;
        }
        else {
            return -1;
        }
    }

    /**
     * This is the caller's list, not a copy, so changes the caller makes show up in getItemCount
     * and on the next bind.
     */
    private List<RecyclerSet> mDataset;
    /**
     * Used to show full-size images, as the parent for nested card adapters and as the context
     * that builds the product detail Intent.
     */
    private ChatActivity chatActivity;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        /**
         * Stored so onBindViewHolder uses the type the views were looked up for, without calling
         * getItemViewType again.
         */
        private int viewType;

        private TextView empRead;
        private TextView empName;

        private TextView userMsgTxt;

        private TextView empMsgTxt;

        private TextView dateTxt;
        private TextView empDate;
        private TextView userDate;

        private LinearLayout img_horizontal_linear;
        private LinearLayout img_square_linear;
        private LinearLayout img_vertical_linear;

        private ImageView img_horizontal;
        private ImageView img_square;
        private ImageView img_vertical;

        public LinearLayout linearLayout;

        private LinearLayout url_list;
        private LinearLayout linearmessage;
        private LinearLayout dummy;

        private RecyclerView cardRecyclerView;

        /**
         * Only the fields for the given view type are looked up; the rest stay null, so a set
         * method must only be called with a holder of its own type.
         */
        public MyViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;
            if (viewType == IS_DATE) {
                dateTxt = v.findViewById(R.id.date);
            } else if (viewType == IS_USER_TEXT) {
                userMsgTxt = v.findViewById(R.id.message);
                userDate = v.findViewById(R.id.date);
                empRead = v.findViewById(R.id.emp_read);
            } else if (viewType == IS_USER_IMAGE) {
                userDate = v.findViewById(R.id.date);
                empRead = v.findViewById(R.id.emp_read);
                img_square = v.findViewById(R.id.img_square);
                img_vertical = v.findViewById(R.id.img_vertical);
                img_horizontal = v.findViewById(R.id.img_horizontal);
                img_square_linear = v.findViewById(R.id.img_square_linear);
                img_vertical_linear = v.findViewById(R.id.img_vertical_linear);
                img_horizontal_linear = v.findViewById(R.id.img_horizontal_linear);
            } else if (viewType == IS_EMPLOYEE_TEXT || viewType == IS_EMPLOYEE_PRODUCT_DETAIL) {
                linearmessage = v.findViewById(R.id.linearmessage);
                empName = v.findViewById(R.id.emp_name);
                empMsgTxt = v.findViewById(R.id.message);
                empDate = v.findViewById(R.id.date);
                url_list = v.findViewById(R.id.url_list);
            } else if (viewType == IS_EMPLOYEE_INVOICE) {
                linearmessage = v.findViewById(R.id.linearmessage);
                empName = v.findViewById(R.id.emp_name);
                empMsgTxt = v.findViewById(R.id.message);
                empDate = v.findViewById(R.id.date);
                url_list = v.findViewById(R.id.url_list);
            } else if (viewType == IS_EMPLOYEE_IMAGE) {
                empName = v.findViewById(R.id.emp_name);
                empDate = v.findViewById(R.id.date);
                dummy = v.findViewById(R.id.dummy);
                img_square = v.findViewById(R.id.img_square);
                img_vertical = v.findViewById(R.id.img_vertical);
                img_horizontal = v.findViewById(R.id.img_horizontal);
                img_square_linear = v.findViewById(R.id.img_square_linear);
                img_vertical_linear = v.findViewById(R.id.img_vertical_linear);
                img_horizontal_linear = v.findViewById(R.id.img_horizontal_linear);
            } else if (viewType == IS_EMPLOYEE_CARDS) {
                empDate = v.findViewById(R.id.date);
                cardRecyclerView = v.findViewById(R.id.cards);
            }
        }
    }

    /**
     * A null list is allowed here only if addItem is called before the adapter is measured, since
     * getItemCount reads the list directly.
     */
    public ChatRecyclerView(List<RecyclerSet> myDataset, ChatActivity chatActivity) {
        this.mDataset = myDataset;
        this.chatActivity = chatActivity;
    }

    /**
     * Appends without calling any notify method, so the RecyclerView does not learn of the new row
     * until the caller notifies it.
     */
    public void addItem(RecyclerSet item) {
        if (mDataset == null) {
            mDataset = new ArrayList<>();
        }
        mDataset.add(item);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ChatRecyclerView.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        // create a new view
        View v;
        if (viewType == IS_DATE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.type_chat_date, parent, false);
        } else if (viewType == IS_USER_TEXT) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_usr_text, parent, false);
        } else if (viewType == IS_USER_IMAGE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_usr_all_image, parent, false);
        } else if (viewType == IS_EMPLOYEE_TEXT) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_emp_text, parent, false);
        } else if (viewType == IS_EMPLOYEE_INVOICE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_emp_invoice, parent, false);
        } else if (viewType == IS_EMPLOYEE_IMAGE) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_emp_all_image, parent, false);
        } else if (viewType == IS_EMPLOYEE_PRODUCT_DETAIL) {
            // Product detail reuses the employee text layout; only setEmployeeProductDetail styles
            // it differently.
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_emp_text, parent, false);
        }else if (viewType == IS_EMPLOYEE_CARDS) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_recycle, parent, false);
        }
        else {
            // Reached for -1 and for codes 0 and 1; the holder then has no views looked up.
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_emp_all_image, parent, false);
        }
        // The type goes into the holder so it decides both the view lookups and the bind branch.
        return new ChatRecyclerView.MyViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        int viewType = holder.viewType;
        // Each branch reads the getter for the side of the chat that its type belongs to; a date
        // row uses only RecyclerSet.getDate.
        if (viewType == IS_DATE) {
            holder.dateTxt.setText(mDataset.get(position).getDate());
        } else if (viewType == IS_USER_TEXT) {
            setUserText(holder, mDataset.get(position).getUserChat());
        } else if (viewType == IS_USER_IMAGE) {
            setUserImage(holder, mDataset.get(position).getUserChat());
        } else if (viewType == IS_EMPLOYEE_TEXT) {
            setEmployeeText(holder, mDataset.get(position).getEmployeeChat());
        } else if (viewType == IS_EMPLOYEE_INVOICE) {
            setEmployeeInvoice(holder, mDataset.get(position).getEmployeeChat());
        } else if (viewType == IS_EMPLOYEE_IMAGE) {
            setEmployeeImage(holder, mDataset.get(position).getEmployeeChat());
        } else if (viewType == IS_EMPLOYEE_PRODUCT_DETAIL) {
            setEmployeeProductDetail(holder, mDataset.get(position).getEmployeeChat());
        }else if (viewType == IS_EMPLOYEE_CARDS) {
            setCards(holder, mDataset.get(position).getEmployeeChat());
        }
    }

    /**
     * A new LinearLayoutManager and CardRecycleViewAdapter are made on every bind, so a reused
     * holder never keeps the cards of an earlier row.
     */
    private void setCards(MyViewHolder holder, EmployeeChat employeeChat) {

        holder.empDate.setText(employeeChat.getTime());

        List<String> data = new ArrayList<>();
        // Each comma-separated part becomes one card after trimming, for example "a, b ,c" gives
        // "a", "b" and "c"; an empty message gives one empty entry.
        String[] message = employeeChat.getMessage().split(",");
        for(int i=0; i < message.length; i++){
            data.add(message[i].trim());
        }


        Context context = employeeChat.getmContext();
        // Horizontal and not reversed, so the cards scroll sideways in message order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.cardRecyclerView.setLayoutManager(linearLayoutManager);
        // The activity is handed on so the nested cards can call back into the chat screen.
        CardRecycleViewAdapter cardRecycleViewAdapter = new CardRecycleViewAdapter(data , context, chatActivity);
        holder.cardRecyclerView.setAdapter(cardRecycleViewAdapter);

    }

    /**
     * The database copy is tried first, so an image saved there is shown at once without a network
     * request.
     */
    private void setEmployeeImage(final MyViewHolder holder, final EmployeeChat employeeChat) {
        final Context context = employeeChat.getmContext();
        holder.empName.setText(employeeChat.getEmployeeName());
        holder.empDate.setText(employeeChat.getTime());
        // The holder remembers its row, so a load that ends after it is rebound is dropped.
        holder.itemView.setTag(employeeChat);

        // Looked up by the chat's ID on each bind; a null result falls through to loading by
        // address.
        final Bitmap bitmap = employeeChat.getSqlDB().getChatImage(employeeChat.getID(), context);
        if (bitmap != null) {
            setEventEmployeeImage(holder, employeeChat, bitmap);
        } else {
            String imageLink = employeeChat.getImageLink();
            // If the message holds any of these three substrings, the message itself is used as
            // the image address; otherwise the separate image link is.
            boolean messageIsImageLink = employeeChat.getMessage().indexOf("rule") != -1 || employeeChat.getMessage().indexOf(".jpg") != -1 || employeeChat.getMessage().indexOf(".png") != -1;
            String url = messageIsImageLink ? employeeChat.getMessage() : imageLink;
            // DiskCacheStrategy.ALL keeps both the downloaded data and the decoded result on disk,
            // so scrolling back to the row does not download again.
            Glide
                    .with(context)
                    .load(url)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                            // An identity check: if the holder was rebound to another chat while
                            // loading, the tag differs and the bitmap is dropped.
                            if (holder.itemView.getTag() == employeeChat)
                                setEventEmployeeImage(holder, employeeChat, resource);
                        }
                    });
        }
    }

    /**
     * Called both directly and from the Glide callback, so it first clears every slot, click
     * listener and container before showing exactly one.
     */
    public void setEventEmployeeImage(MyViewHolder holder, EmployeeChat employeeChat, Bitmap bitmap) {
        holder.img_horizontal.setImageBitmap(null);
        holder.img_vertical.setImageBitmap(null);
        holder.img_square.setImageBitmap(null);

        holder.img_horizontal.setOnClickListener(null);
        holder.img_vertical.setOnClickListener(null);
        holder.img_square.setOnClickListener(null);

        holder.img_horizontal_linear.setVisibility(View.GONE);
        holder.img_vertical_linear.setVisibility(View.GONE);
        holder.img_square_linear.setVisibility(View.GONE);

        // dummy is shown while the slots are reset and hidden again at the end of the same call,
        // so once this returns it is always gone.
        holder.dummy.setVisibility(View.VISIBLE);

        // The shape picks the slot: 800x600 is horizontal, 600x800 is vertical, and 500x500 is
        // square.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            holder.img_horizontal.setImageBitmap(bitmap);
            holder.img_horizontal_linear.setVisibility(View.VISIBLE);
            setEventOnClick(employeeChat, holder.img_horizontal, bitmap);
        } else if (bitmap.getWidth() < bitmap.getHeight()) {
            holder.img_vertical.setImageBitmap(bitmap);
            holder.img_vertical_linear.setVisibility(View.VISIBLE);
            setEventOnClick(employeeChat, holder.img_vertical, bitmap);
        } else {
            holder.img_square.setImageBitmap(bitmap);
            holder.img_square_linear.setVisibility(View.VISIBLE);
            setEventOnClick(employeeChat, holder.img_square, bitmap);
        }

        holder.dummy.setVisibility(View.GONE);
    }

    /**
     * The listener keeps the bitmap it was given, so a click shows the image as it was when bound.
     */
    private void setEventOnClick(final EmployeeChat employeeChat, ImageView imageView, final Bitmap bitmap) {
        imageView.setOnClickListener(null);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When tools.checkNotNull rejects the chat's url the image opens full size in the
                // activity; otherwise the url is opened with ACTION_VIEW.
                if (!tools.checkNotNull(employeeChat.getUrl())) {
                    chatActivity.showFullImage(bitmap);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(employeeChat.getUrl()));
                    employeeChat.getmContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Resets text, colour, underline and both click listeners first, because a reused holder may
     * still carry link styling from an earlier message.
     */
    private void setEmployeeText(final MyViewHolder holder, final EmployeeChat employeeChat) {
        final Context context = employeeChat.getmContext();

        final String msg = employeeChat.getMessage();

        holder.empName.setText(employeeChat.getEmployeeName());
        holder.empDate.setText(employeeChat.getTime());
        // Cleared so nothing from an earlier message shows before the new text is set below.
        holder.empMsgTxt.setText("");
        holder.empMsgTxt.setTextIsSelectable(true);
        holder.empMsgTxt.setTextColor(context.getResources().getColor(R.color.black));
        holder.empMsgTxt.setPaintFlags(holder.empMsgTxt.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        // Both the bubble and the text listeners are removed, since either branch below may set
        // one of them.
        holder.linearmessage.setOnClickListener(null);
        holder.empMsgTxt.setOnClickListener(null);

        // Words are split on single spaces. Each word matching Patterns.WEB_URL is underlined in
        // blue, and the rest are copied with one trailing space. Each word is escaped, so the
        // message's own markup shows as text.
        String[] words = msg.split(" ");
        String html = "<p>";
        String url = "";
        boolean isURL = false;
        for (int i = 0; i < words.length; i++) {
            String word = words[i].trim();
            if (Patterns.WEB_URL.matcher(word).matches()) {
                html += "<u><font color='blue'>" + TextUtils.htmlEncode(word) + "</font></u> ";
                // Overwritten on each match, so the last web address wins: in "see a.com then
                // b.org" the click opens b.org.
                url = word;
                isURL = true;
            } else {
                html += TextUtils.htmlEncode(word) + " ";
            }
        }
        html += "</p>";

        // Only when a word matched is the HTML used; the whole text view then carries one click
        // target for that address.
        if (isURL) {
            // FROM_HTML_MODE_COMPACT needs API 24; older devices use the one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                holder.empMsgTxt.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.empMsgTxt.setText(Html.fromHtml(html));
            }

            final String finalUrl = url;
            holder.empMsgTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A web address without a scheme opens as http, as Linkify does.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(finalUrl.contains("://") ? finalUrl : "http://" + finalUrl));
                    context.startActivity(intent);
                }
            });
        } else {
            // With no web-address word the raw message is shown as is, without the escaping or the
            // single-space rejoining.
            holder.empMsgTxt.setText(msg);

            // A separate url on the chat makes the text blue and underlined, but the click goes on
            // the bubble, not on the text.
            if (tools.checkNotNull(employeeChat.getUrl())) {
                holder.empMsgTxt.setTextColor(context.getResources().getColor(R.color.blue));
                holder.empMsgTxt.setPaintFlags(holder.empMsgTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.linearmessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(employeeChat.getUrl()));
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Always shows a fixed label, then one tappable row for each comma-separated link in the
     * message.
     */
    private void setEmployeeInvoice(final MyViewHolder holder, final EmployeeChat employeeChat) {
        final Context context = employeeChat.getmContext();

        final String msg = employeeChat.getMessage();

        holder.empName.setText(employeeChat.getEmployeeName());
        holder.empDate.setText(employeeChat.getTime());

        // The label is a fixed resource-free string and does not depend on the message.
        holder.empMsgTxt.setText("ใบเสร็จของท่าน");
        holder.empMsgTxt.setTextIsSelectable(false);

        holder.linearmessage.setOnClickListener(null);
        // Rows from an earlier bind are removed first, or a reused holder would collect rows from
        // several invoices.
        holder.url_list.removeAllViews();

        // Parts are not trimmed, so a space after a comma stays in both the label and the opened
        // address.
        String invoiceLinks[] = msg.split(",");
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < invoiceLinks.length; i++) {
            final String link = invoiceLinks[i];
            // The label is the text after the last slash: "a/b/123" gives "VIP123 ->", a link with
            // no slash uses the whole link, and a trailing slash gives the segment before it.
            String invoice = "VIP" + link.split("/")[link.split("/").length - 1] + " ->";

            // With a null parent the attach flag has no effect, and the row is added to url_list
            // by hand below.
            View row = layoutInflater.inflate(R.layout.row_url, null, true);
            TextView btnInvoice = row.findViewById(R.id.code);

            btnInvoice.setText(invoice);
            LinearLayout invoiceButton = row.findViewById(R.id.invoice);
            invoiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link));
                    employeeChat.getmContext().startActivity(intent);
                }
            });

            holder.url_list.addView(row);
        }
    }

    /**
     * Shows the message as a blue underlined link that opens the product screen instead of a web
     * address.
     */
    private void setEmployeeProductDetail(final MyViewHolder holder, final EmployeeChat employeeChat) {
        final Context context = employeeChat.getmContext();

        final String msg = employeeChat.getMessage();

        holder.empName.setText(employeeChat.getEmployeeName());
        holder.empDate.setText(employeeChat.getTime());

        // Set as plain text with no web-address scan, unlike employee text rows.
        holder.empMsgTxt.setText(msg);
        holder.empMsgTxt.setTextIsSelectable(false);

        holder.linearmessage.setOnClickListener(null);
        holder.empMsgTxt.setTextColor(context.getResources().getColor(R.color.blue));
        holder.empMsgTxt.setPaintFlags(holder.empMsgTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The click is on the whole bubble and passes the chat's product ID under the extra key
        // "id".
        holder.linearmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Intent is built from the activity but started from the chat's own context.
                Intent intent = new Intent(chatActivity, ProductDetailActivity.class);
                intent.putExtra("id", employeeChat.getProductID());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Reads only the bitmap stored on the UserChat; there is no database or network lookup for
     * user images.
     */
    private void setUserImage(final MyViewHolder holder, final UserChat userChat) {
        holder.empRead.setVisibility(View.GONE);
        // The read mark is hidden first and shown only when the employee has read the message, so
        // a reused holder never keeps an old mark.
        if (userChat.getEmployeeRead()) {
            holder.empRead.setVisibility(View.VISIBLE);
        }

        holder.userDate.setText(userChat.getTime());

        // The image slot follows the same aspect ratio rule as employee images. A reused holder
        // may still show another shape, so all three are hidden first. A null image shows none.
        holder.img_horizontal_linear.setVisibility(View.GONE);
        holder.img_vertical_linear.setVisibility(View.GONE);
        holder.img_square_linear.setVisibility(View.GONE);
        if (userChat.getBlobImage() != null) {
            Bitmap bitmap = userChat.getBlobImage();
            if (bitmap.getWidth() > bitmap.getHeight()) {
                holder.img_horizontal.setImageBitmap(bitmap);
                holder.img_horizontal_linear.setVisibility(View.VISIBLE);
            } else if (bitmap.getWidth() < bitmap.getHeight()) {
                holder.img_vertical.setImageBitmap(bitmap);
                holder.img_vertical_linear.setVisibility(View.VISIBLE);
            } else {
                holder.img_square.setImageBitmap(bitmap);
                holder.img_square_linear.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the same word scan as setEmployeeText, but a link found here is made clickable on the
     * text itself and the user chat has no separate url.
     */
    private void setUserText(final MyViewHolder holder, final UserChat userChat) {
        final Context context = userChat.getmContext();

        final String msg = userChat.getMessage();

        holder.empRead.setVisibility(View.GONE);
        // The old click handler, colour and underline are removed so a recycled holder does not
        // open or look like a link from an earlier message.
        holder.userMsgTxt.setOnClickListener(null);
        holder.userMsgTxt.setTextColor(context.getResources().getColor(R.color.black));
        holder.userMsgTxt.setPaintFlags(holder.userMsgTxt.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);

        if (userChat.getEmployeeRead()) {
            holder.empRead.setVisibility(View.VISIBLE);
        }

        holder.userDate.setText(userChat.getTime());

        // Splitting on single spaces leaves empty words for runs of spaces; they fail the
        // web-address test and are copied back as single spaces.
        String[] words = msg.split(" ");
        String html = "<p>";
        String url = "";
        boolean isURL = false;
        for (int i = 0; i < words.length; i++) {
            String word = words[i].trim();
            if (Patterns.WEB_URL.matcher(word).matches()) {
                html += "<u><font color='blue'>" + TextUtils.htmlEncode(word) + "</font></u> ";
                // The last matching word becomes the click target, as in setEmployeeText.
                url = word;
                isURL = true;
            } else {
                html += TextUtils.htmlEncode(word) + " ";
            }
        }
        html += "</p>";

        if (isURL) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                holder.userMsgTxt.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.userMsgTxt.setText(Html.fromHtml(html));
            }

            final String finalUrl = url;
            holder.userMsgTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A web address without a scheme opens as http, as Linkify does.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(finalUrl.contains("://") ? finalUrl : "http://" + finalUrl));
                    context.startActivity(intent);
                }
            });
        } else {
            holder.userMsgTxt.setText(msg);

            if (Patterns.WEB_URL.matcher(msg).matches()) {
                holder.userMsgTxt.setTextColor(context.getResources().getColor(R.color.blue));
                holder.userMsgTxt.setPaintFlags(holder.userMsgTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.userMsgTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(msg.contains("://") ? msg : "http://" + msg));
                        context.startActivity(intent);
                    }
                });
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reads the list directly, so the list must not be null once the RecyclerView asks for a
        // count.
        return mDataset.size();
    }
}
