/*
 * Shows a pull-to-refresh list screen whose rows come from the static videoList, with an error
 * panel and a spinner around it. Creating the view empties videoList and resets the static paging
 * state. It then calls setVisibility(true), and because the list is now empty that calls
 * refreshVideos, which hands off to fetchVideos. Pull-to-refresh and the try-again button take the
 * same route once a connection check passes, and show a toast otherwise. The inner adapter turns
 * each non-null entry into a video tile that opens CAContestVideoActivity, and each null entry
 * into a loading row.
 */
package com.TelbeRa.hepsc;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.app.CAFragment;
import com.TelbeRa.common.CAUtility;
import com.bumptech.glide.Glide;
import com.telbera.test.R;

import java.util.ArrayList;

public class FragmentVideoList extends CAFragment {

    public int currentPage = 1, requestedPage = -1, lastPage = -1;
    public RecyclerView recyclerView;
    public TextView errorText;
    public LinearLayout errorLayout;
    /**
     * Static, so every instance shares one list. onCreateView replaces it with a fresh empty list,
     * and setVisibility treats an empty list as the cue to refresh.
     */
    public static ArrayList<StudentData> videoList;
    public ProgressBar progressBar;
    /**
     * Static paging cursor shared with the flag below. onCreateView and a connected
     * pull-to-refresh reset both, while the try-again button leaves them as they are.
     */
    public static int offset = 0;
    public static boolean isOffsetAvailable = false;
    public SwipeRefreshLayout swipeRefreshLayout;

    public FragmentVideoList() {
        // Required empty public constructor
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_list_he, container, false);
        recyclerView = view.findViewById(R.id.videoRecycler);
        progressBar = view.findViewById(R.id.progressBar);
        swipeRefreshLayout = view.findViewById(R.id.pullToRefresh);
        errorText = view.findViewById(R.id.errorText);
        errorLayout = view.findViewById(R.id.errorLayout);

        // Must run before setVisibility(true) at the end of this method, which reads
        // videoList.size(). Emptying the list here means that call always triggers a refresh.
        videoList = new ArrayList<>();
        isOffsetAvailable=false;
        offset = 0;

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The listener can fire after the fragment is detached, when getActivity() and
                // getString have no host, so it returns first.
                if (!isAdded()) {
                    return;
                }

                if (CAUtility.isConnectedToInternet(getActivity())) {

                    // A pull starts over from the first page, so the cursor and its availability
                    // flag are cleared before refreshing.
                    offset = 0;
                    isOffsetAvailable=false;
                    refreshVideos(FragmentVideoList.this);

                } else {

                    // user not connected to internet

                    if (!isAdded()) {
                        return;
                    }

                    CAUtility.showToast(getString(R.string.network_error_1));

                    // Posting defers the reset to the view's message queue, so the spinner the
                    // pull just started is turned off after this callback returns.
                    getSwipeRefreshLayout(FragmentVideoList.this).post(new Runnable() {
                        @Override
                        public void run() {
                            getSwipeRefreshLayout(FragmentVideoList.this).setRefreshing(false);
                        }
                    });

                }

            }
        });

        TextView tryAgain = view.findViewById(R.id.tryAgain);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isAdded()) {
                    return;
                }

                if (CAUtility.isConnectedToInternet(getActivity())) {

                    // Swaps the error panel for the spinner before refreshing. Unlike
                    // pull-to-refresh, the offset is kept.
                    getErrorLayout(FragmentVideoList.this).setVisibility(View.GONE);
                    getProgressBar(FragmentVideoList.this).setVisibility(View.VISIBLE);

                    refreshVideos(FragmentVideoList.this);
                } else {

                    if (!isAdded()) {
                        return;
                    }

                    CAUtility.showToast(getString(R.string.network_error_1));
                }


            }
        });

        // In landscape the recycler's padding is set to zero on all four sides, while portrait
        // keeps the layout's padding.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.setPadding(0, 0, 0, 0);
        }

        // Runs the empty-list check right away, which starts the first refresh.
        setVisibility(true);

        return view;
    }

    /**
     * Holds its own list reference. The item helpers below replace it with a copy of the list
     * passed in before notifying RecyclerView.
     */
    public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<StudentData> items;

        public VideoListAdapter(ArrayList<StudentData> items) {
            this.items = items;
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View mView;
            public final TextView views;
            public final ImageView videoImage;
            public final TextView title;
            public final TextView subTitle;
            public final LinearLayout viewLayout;

            public StudentData mItem;

            public ViewHolder(View view) {

                super(view);

                mView = view;
                views = view.findViewById(R.id.views);
                videoImage = view.findViewById(R.id.videoImage);
                title = view.findViewById(R.id.title);
                subTitle = view.findViewById(R.id.subTitle);
                viewLayout = view.findViewById(R.id.viewLayout);
            }
        }

        public class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;
            public LoadingViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry marks the loading row and gets type 1, while anything else is type 0
            // and a video tile. onCreateViewHolder and onBindViewHolder branch on these same two
            // values.
            return items.get(position) == null ? 1 : 0;
        }

        @Override
        public int getItemCount() {

            return items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            if (holder.getItemViewType() != 1) {
                final ViewHolder videoListHolder = (ViewHolder) holder;

                // Reads the item by adapter position rather than by the position argument.
                videoListHolder.mItem = items.get(holder.getAdapterPosition());

                // Hidden first because holders are reused. It reappears only when this item has a
                // valid views string, so a recycled tile never shows the previous item's count.
                videoListHolder.viewLayout.setVisibility(View.GONE);
                if (CAUtility.isValidString(videoListHolder.mItem.views)) {
                    videoListHolder.views.setText(videoListHolder.mItem.views + "");
                    videoListHolder.viewLayout.setVisibility(View.VISIBLE);
                }

                videoListHolder.title.setText(videoListHolder.mItem.title);

                videoListHolder.subTitle.setText(videoListHolder.mItem.subTitle);

                videoListHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!isAdded())
                            return;

                        // Passes the position captured when the row was bound, under the key
                        // position.
                        Intent intent = new Intent(getActivity(),CAContestVideoActivity.class);
                        intent.putExtra("position",position);
                        startActivity(intent);

                    }
                });


                // Without an image URL, the Glide load on this view is cleared so a recycled tile
                // drops the old picture. With a URL, the placeholder shows while the image loads.
                if (CAUtility.isValidString(videoListHolder.mItem.image)) {
                   Glide.with(FragmentVideoList.this).load(videoListHolder.mItem.image).placeholder(R.drawable.video_placeholder_image).into(videoListHolder.videoImage);
                }else {
                    Glide.with(FragmentVideoList.this).clear(videoListHolder.videoImage);
                }

            } else {
                ((LoadingViewHolder) holder).progressBar.
                        setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder;

            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.multiplayer_history_loadmore, parent, false);
                viewHolder = new LoadingViewHolder(view);

            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.video_tile_item, parent, false);
                viewHolder = new ViewHolder(view);
            }

            return viewHolder;
        }

        public void itemInserted(ArrayList<StudentData> items) {
            this.items = new ArrayList<>(items);
            // After one entry is appended, the new last index is size minus one, so a list grown
            // to 6 entries reports an insert at 5.
            notifyItemInserted(items.size() - 1);
        }

        public void itemInsertedRange(ArrayList<StudentData> items, int start, int count) {
            this.items = new ArrayList<>(items);
            notifyItemRangeInserted(start, count);
        }

        public void itemRemove(ArrayList<StudentData> items) {
            this.items = new ArrayList<>(items);
            // Takes the list after the removal, so its size equals the index the old last entry
            // had: shrinking from 5 to 4 entries reports a removal at position 4. Callers must
            // have dropped the final entry for this to match.
            notifyItemRemoved(items.size());
        }

        public void refreshValues(ArrayList<StudentData> items) {
            // Keeps the caller's list itself, not a copy, and redraws every row.
            this.items = items;
            notifyDataSetChanged();
        }
    }


    public final void fetchVideos() {
    }

    /**
     * Static entry point used by the listeners and setVisibility. It forwards to fetchVideos on
     * the given instance.
     */
    public static void refreshVideos(FragmentVideoList fragment) {

        fragment.fetchVideos();
    }

    /**
     * These static accessors let the anonymous listeners reach the views through the fragment
     * passed in.
     */
    public static SwipeRefreshLayout getSwipeRefreshLayout(FragmentVideoList fragment) {
        return fragment.swipeRefreshLayout;
    }

    public static LinearLayout getErrorLayout(FragmentVideoList fragment) {
        return fragment.errorLayout;
    }

    public static ProgressBar getProgressBar(FragmentVideoList fragment) {
        return fragment.progressBar;
    }

    @Override
    public void pageScrollStateChanged() {

    }

    @Override
    public void setVisibility(boolean visibility) {
        // Only a visible call with an empty list refreshes. A populated list, or visibility false,
        // leaves everything unchanged.
        if (visibility) {
            if (videoList.size() == 0) {
                refreshVideos(FragmentVideoList.this);
            }
        }
    }
}
