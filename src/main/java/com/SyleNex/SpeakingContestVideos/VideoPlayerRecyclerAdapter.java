/*
 * Feeds a RecyclerView a list of StudentData in which a null entry stands for a loading row.
 * getItemViewType maps null to type 1 and every other entry to type 0. onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder casts the holder by that same type. The item methods
 * copy a caller's snapshot into items and then tell the RecyclerView which positions changed.
 */
package com.SyleNex.SpeakingContestVideos;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.TelbeRa.app.CAFragmentActivity;
import com.bumptech.glide.RequestManager;
import com.telbera.test.R;

import java.util.ArrayList;

public class VideoPlayerRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Activity activity;
    public ArrayList<StudentData> items;
    public RequestManager requestManager;

    public VideoPlayerRecyclerAdapter(Activity activity, ArrayList<StudentData> items, RequestManager requestManager) {
        this.activity = activity;
        this.items = items;
        this.requestManager = requestManager;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (items.get(position) == null ? 1 : 0);
    }

    public void itemInserted(ArrayList<StudentData> snapshot) {
        items = new ArrayList<>(snapshot);
        // Assumes the new entry is the last one; for example, a snapshot of 6 entries notifies
        // position 5.
        notifyItemInserted(snapshot.size() - 1);
    }

    public void itemInsertedRange(ArrayList<StudentData> snapshot, int start, int itemCount) {
        items = new ArrayList<>(snapshot);
        notifyItemRangeInserted(start, itemCount);
    }

    public void itemRemove(ArrayList<StudentData> items) {
        this.items = new ArrayList<>(items);
        // Reports the position just past the new end, which is the old last index: going from 5
        // entries to 4 reports position 4 removed.
        notifyItemRemoved(items.size());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Both casts rely on onCreateViewHolder pairing type 1 with LoadingViewHolder and type 0
        // with VideoPlayerViewHolder.
        if (holder.getItemViewType() != 1) {
            ((VideoPlayerViewHolder) holder).onBind(items.get(position), requestManager);
        } else
            ((LoadingViewHolder) holder).onBind();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.multiplayer_history_loadmore, viewGroup, false);
            holder = new LoadingViewHolder(view);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_list_item, viewGroup, false);
            holder = new VideoPlayerViewHolder(view);
        }
        return holder;
    }

    public void refreshValues(ArrayList<StudentData> items) {
        // Keeps the caller's list itself rather than a copy and sends no change notification, so
        // the rows stay as drawn until a notify call is made.
        this.items = items;
    }

    public void sendVideoEvent(String event_type, String id) {
        if (activity instanceof CAFragmentActivity) {
        }
    }

}
