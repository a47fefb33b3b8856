/*
 * Shows a list of image addresses as cards in a RecyclerView, loading each address into the card's
 * ImageView with Glide. Each view holder keeps the Glide target of its current load. Binding a new
 * position to a holder therefore first cancels the old load, then starts one for the new address.
 * When a bitmap arrives it is shown, and the card gets a click listener that passes that bitmap to
 * showFullImage on the ChatActivity.
 */
package com.telsalor.vip_community.Utils.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telsalor.vip_community.Activities.ChatActivity;
import com.telsalor.vip_community.R;

import java.util.List;

public class CardRecycleViewAdapter extends RecyclerView.Adapter<CardRecycleViewAdapter.MyViewHolder> {

    private List<String> mDataset;
    private ChatActivity chatActivity;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private int viewType;
        private ImageView imageView;
        /**
         * Target of the load last started for this holder; it stays null until the first bind.
         */
        private SimpleTarget<Bitmap> target;

        public MyViewHolder(View view,int viewType) {
            super(view);
            this.viewType = viewType;
            imageView = (ImageView)view.findViewById(R.id.img_square);
        }
    }

    public CardRecycleViewAdapter(List<String> myDataset, Context mContext, ChatActivity chat_activity) {
        mDataset = myDataset;
        chatActivity = chat_activity;
        this.mContext = mContext;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cards, parent, false);
        return new MyViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Drops the listener from the last bind, so a tap before the new image arrives cannot open
        // the earlier item's bitmap.
        holder.imageView.setOnClickListener(null);
        // The earlier item's load, if still running, is cancelled so it cannot land on this row.
        // Clearing also releases its bitmap, so the row stops showing it.
        if (holder.target != null) {
            Glide.clear(holder.target);
            holder.imageView.setImageDrawable(null);
        }
        holder.target = Glide.with(mContext).load(mDataset.get(position)).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap bitmap, GlideAnimation glideAnimation) {
                holder.imageView.setImageBitmap(bitmap);

                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        chatActivity.showFullImage(bitmap);
                    }
                });



            }
        });
    }

    /**
     * Every position has the same type, so all cards share one layout and viewType is always 0.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
