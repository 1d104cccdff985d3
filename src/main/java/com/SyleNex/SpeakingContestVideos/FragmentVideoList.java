/*
 * Shows a three-column grid of contest video tiles read page by page from a Firestore collection,
 * with pull-to-refresh, a retry button and a fallback to a saved copy of the first page when
 * offline. fetchStudentData reads 50 documents at a time, turns each into JSON and passes them to
 * VideoListLoader.parseVideos to build StudentData rows. The first page replaces the list and
 * later pages are appended. Paging state lives in static fields shared by every instance: offset,
 * isOffsetAvailable, lastDocument and videoList, where a null entry marks the load-more spinner
 * row. onCreateView resets that state, then calls setVisibility(true), which starts the first
 * read.
 */
package com.SyleNex.SpeakingContestVideos;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.app.CAFragment;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.Firestore;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.telbera.test.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentVideoList extends CAFragment {
    /**
     * How close to the end the last visible tile must be to trigger the next page. With 1, the
     * load starts once the last item is visible: 50 items and last visible index 49 gives 50 <= 49
     * + 1.
     */
    private int visibleThreshold = 1;
    /**
     * Updated by the scroll listeners whenever they do not trigger a page load.
     */
    private int firstVisiblePosition = -1;
    private int lastVisiblePosition = -1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout errorLayout;
    private TextView errorText;
    private ProgressBar progressBar;
    /**
     * True from the moment a next page is requested until a success handler or the loader's
     * onPostExecute clears it, so scrolling cannot queue a second read.
     */
    private boolean isLoading;
    private VideoListAdapter adapter;
    private RecyclerView recyclerView;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Number of documents already read, which grows by 50 per successful read. Zero means the next
     * read is the first page; any larger value selects the startAfter cursor and the append path.
     */
    public static int offset = 0;
    /**
     * True only when the last read returned exactly 50 rows. The scroll listeners need it before
     * they request another page.
     */
    public static boolean isOffsetAvailable = false;
    /**
     * Rows shown in the grid. A trailing null is the spinner row while a page loads. It is static,
     * so it outlives this fragment, and it is replaced with a new empty list in onCreateView.
     */
    public static  ArrayList<StudentData> videoList = null;
    /**
     * Cursor for the next page: the last document of the latest successful read. It is only used
     * when offset is above zero.
     */
    public static QueryDocumentSnapshot lastDocument;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must supply each id looked up below, including tryAgain, which is used only
        // for its click listener.
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        recyclerView = view.findViewById(R.id.videoRecycler);
        progressBar = view.findViewById(R.id.progressBar);
        swipeRefreshLayout = view.findViewById(R.id.pullToRefresh);
        errorText = view.findViewById(R.id.errorText);
        errorLayout = view.findViewById(R.id.errorLayout);

        // setVisibility below calls videoList.size(), so the list must exist before that call.
        videoList = new ArrayList<>();
        // A new view gets its own adapter, grid and scroll listener with the first page.
        adapter = null;
        offset = 0;
        isOffsetAvailable = false;

        // A pull starts again from the first page. offset and isOffsetAvailable are reset so that
        // the result replaces the list instead of being appended, and scrolling cannot request a
        // page meanwhile.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(!isAdded()){
                    return;
                }
                // When offline, no read is made. The spinner is stopped right away and the current
                // list stays.
                if (!CAUtility.isConnectedToInternet(getActivity())){
                    if(!isAdded()){
                        return;
                    }
                    CAUtility.showToast(getString(R.string.network_error_1));
                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    return;
                }
                offset = 0;
                isOffsetAvailable = false;
                fetchStudentData();
            }
        });

        // Retries only when connected. Offline, a toast is shown and the error view stays.
        view.findViewById(R.id.tryAgain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isAdded()){
                    return;
                }
                if (CAUtility.isConnectedToInternet(getActivity())){
                    errorLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // The error view follows an empty first page, so the first page is read again.
                    offset = 0;
                    fetchStudentData();
                }else{
                    if(!isAdded()){
                        return;
                    }
                    CAUtility.showToast(getString(R.string.network_error_1));
                }
            }
        });

        // In landscape the grid gets no padding. In portrait it keeps the padding set by the
        // layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.setPadding(0, 0, 0, 0);
        }
        // The list was just emptied, so this always starts the first-page read.
        setVisibility(true);
        return view;
    }


    /**
     * Grid adapter with two row kinds: video tiles, and a single spinner row for each null item in
     * the list.
     */
    public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Set by reference in the constructor and refreshValues, but replaced by a copy in the
         * three item* methods. After a copy, later edits to videoList stay hidden until the next
         * adapter call, so each edit below is followed by one.
         */
        private ArrayList<StudentData> items;

        public VideoListAdapter(ArrayList<StudentData> datalist) {
            this.items = datalist;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null item is the load-more spinner (type 1). Every other item is a tile (type 0).
            return items.get(position) == null ? 1 : 0;
        }

        /**
         * Notifies one insertion at the end. Callers append the spinner's null first, so a 50-item
         * list becomes 51 and index 50 is announced.
         */
        public void itemInserted(ArrayList<StudentData> datalist) {
            this.items = new ArrayList<>(datalist);
            notifyItemInserted(this.items.size() - 1);
        }

        /**
         * Callers pass the size before appending as start and the appended count as count. For
         * example, 50 rows plus 50 more gives start 50 and count 50.
         */
        public void itemInsertedRange(ArrayList<StudentData> datalist, int start, int count) {
            this.items = new ArrayList<>(datalist);
            notifyItemRangeInserted(start, count);
        }

        /**
         * Callers remove the last item first, so the new size equals the index of the removed row.
         * For example, 51 becomes 50 and index 50 is announced.
         */
        public void itemRemove(ArrayList<StudentData> datalist) {
            this.items = new ArrayList<>(datalist);
            notifyItemRemoved(this.items.size());
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Type 1 rows only restart their indeterminate progress bar. They have no data to
            // bind.
            if (holder.getItemViewType() != 1) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                // Reads the row through the holder's current adapter position rather than the
                // bound position.
                viewHolder.mItem = items.get(holder.getAdapterPosition());
                // The views counter is hidden by default and shown only when the item has a views
                // string, so a recycled tile never keeps the previous count.
                viewHolder.viewLayout.setVisibility(View.GONE);
                if (CAUtility.isValidString(viewHolder.mItem.views)) {
                    viewHolder.views.setText("" + viewHolder.mItem.views);
                    viewHolder.viewLayout.setVisibility(View.VISIBLE);
                }

                viewHolder.title.setText(viewHolder.mItem.title);
                viewHolder.subTitle.setText(viewHolder.mItem.subTitle);

                // A tap opens CAContestVideoActivity and passes the row's bound position as the
                // "position" extra.
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isAdded()) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), CAContestVideoActivity.class);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }
                });

                // With no thumbnail, Glide's request on this view is cleared so a recycled tile
                // does not keep showing another video's image.
                if (CAUtility.isValidString(viewHolder.mItem.image)) {
                    Glide.with(FragmentVideoList.this).load(viewHolder.mItem.image)
                            .placeholder(R.drawable.video_placeholder_image).into(viewHolder.videoImage);
                } else {
                    Glide.with(FragmentVideoList.this).clear(viewHolder.videoImage);
                }
            } else {
                ((LoadMoreViewHolder) holder).progressBar.setIndeterminate(true);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 inflates the load-more row. Every other type inflates a video tile.
            if (viewType == 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.multiplayer_history_loadmore, parent, false);
                return new LoadMoreViewHolder(view);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.video_tile_item, parent, false);
                return new ViewHolder(v);
            }
        }

        /**
         * Caches the tile's child views once, so binding needs no further lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final TextView views;
            final LinearLayout viewLayout;
            final TextView subTitle;
            final TextView title;
            final ImageView videoImage;

            /**
             * Item last bound to this holder. It is replaced on every bind.
             */
            StudentData mItem;

            ViewHolder(View view) {
                super(view);
                mView = view;
                views = view.findViewById(R.id.views);
                videoImage = view.findViewById(R.id.videoImage);
                title = view.findViewById(R.id.title);
                subTitle = view.findViewById(R.id.subTitle);
                viewLayout = view.findViewById(R.id.viewLayout);
            }
        }


        /**
         * Holds the spinner of the load-more row.
         */
        public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
            private ProgressBar progressBar;

            public LoadMoreViewHolder(View v) {
                super(v);
                progressBar = v.findViewById(R.id.progressBar);
            }
        }

        /**
         * Shares the caller's list without copying and redraws every row. The first-page paths use
         * it when an adapter already exists.
         */
        public void refreshValues(ArrayList<StudentData> datalist) {
            items = datalist;
            notifyDataSetChanged();
        }

    }
    /*
        Fetching student data from Firestore.
     */
    private void fetchStudentData() {
        // Reads one page and applies it in the completion listener. The success and failure
        // listeners only log. Which page is read, and whether rows replace or are appended, both
        // depend on offset at call time, so callers set offset before calling.
        System.out.println("devlog fetchStudentData");
        // Reads at most 50 documents, a later page after the last one read; offset moves by the
        // same 50 on each successful read.
        Query query = Firestore.getFirebaseFirestore().collection(Firestore.studentData_Db)
                .limit(50);
        (offset > 0 ? query.startAfter(lastDocument) : query)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        System.out.println("devlog fetchStudentData onSuccess");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        System.out.println("devlog fetchStudentData onFailure");
                    }
                }).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // Filled by parseVideos from this read's documents only. The shared videoList is
                // updated after that.
                ArrayList <StudentData> datalist = new ArrayList<>();
                System.out.println("devlog fetchStudentData onComplete:" +task.isSuccessful());
                // Read before offset is increased below, so it reflects the page that was
                // requested.
                boolean isLoadMore = offset > 0;
                // The first page goes to the saved copy when the read failed or when there is no
                // connection, even if the read itself succeeded.
                if (!isLoadMore && (!task.isSuccessful() || !CAUtility.isConnectedToInternet(getActivity()))) {
                    // The first page read offline or failed: the saved copy is shown instead.
                    new VideoListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (task.isSuccessful()) {
                    // Increases before the documents are read, so it moves by 50 even when fewer
                    // arrive. For example, 0 becomes 50 after the first page and 100 after the
                    // second.
                    offset = offset + 50;
                    JSONArray jsonArray = new JSONArray();
                    // Each document's field map becomes a JSONObject, so Firestore data and the
                    // saved copy go through the same parser and share one format.
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        System.out.println("devlog document:" + document.getId() + " => " + document.getData());
                        Log.d("TelbeRaTest", document.getId() + " => " + document.getData());
                        jsonArray.put(new JSONObject(document.getData()));
                        // Ends as the last document in query order, which becomes the startAfter
                        // cursor for the next page.
                        lastDocument = document;
                    }
                        // The first page's documents are cached under "TipVideos"; VideoListLoader
                        // reads this key back for the first page when there is no connection.
                        if (!isLoadMore) CAUtility.saveObject(getActivity(), jsonArray.toString(), "TipVideos");
                        // A loader instance is created here only to reach parseVideos. It is never
                        // executed.
                        new VideoListLoader().parseVideos(datalist, jsonArray);
                        // A full page means another may follow.
                        isOffsetAvailable = datalist.size() == 50;

                        try {
                            // Stops when the fragment is no longer attached or its views were
                            // never created, leaving the list and spinner as they are.
                            if (!isAdded() || progressBar == null) {
                                return;
                            }

                            isLoading = false;
                            progressBar.setVisibility(View.GONE);
                            swipeRefreshLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            });

                            // The branches follow three cases: new rows, a later page that came
                            // back empty, or an empty first page.
                            if (datalist.size() > 0) {
                                if (isLoadMore) {
                                    // Drops the trailing null spinner row that the scroll listener
                                    // added before requesting this page.
                                    if (videoList.size() > 0) {
                                        videoList.remove(videoList.size() - 1);
                                        adapter.itemRemove(videoList);
                                    }
                                    // The start and count for the range notification are taken
                                    // before appending. For example, 50 existing rows plus 20 new
                                    // ones announces start 50 and count 20.
                                    int curSize = videoList.size();
                                    int newSize = datalist.size();
                                    videoList.addAll(datalist);
                                    adapter.itemInsertedRange(videoList, curSize, newSize);
                                } else {
                                    // The first page replaces everything, including rows from an
                                    // earlier pull-to-refresh.
                                    if (videoList != null) {
                                        videoList.clear();
                                    }
                                    videoList.addAll(datalist);
                                    // Once the adapter exists, only its data is swapped. The grid
                                    // and scroll listener are set up just once.
                                    if (adapter != null) {
                                        adapter.refreshValues(videoList);
                                    } else {
                                        // The adapter starts by sharing videoList itself, not a
                                        // copy.
                                        adapter = new VideoListAdapter(videoList);
                                        if (!isAdded()) {
                                            return;
                                        }
                                        // The grid is attached only after the first non-empty
                                        // page, so an empty first page leaves the RecyclerView
                                        // without an adapter.
                                        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
                                        recyclerView.setLayoutManager(layoutManager);
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                            @Override
                                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                super.onScrolled(recyclerView, dx, dy);

                                                // The item count includes the spinner row when one
                                                // is present.
                                                totalItemCount = layoutManager.getItemCount();
                                                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                                                // A new page is requested only when more may exist,
                                                // no request is running, and the last item is within
                                                // visibleThreshold of the end.
                                                if (isOffsetAvailable
                                                        && !isLoading
                                                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                                    // End has been reached
                                                    if (isOffsetAvailable) {
                                                        videoList.add(null);
                                                        adapter.itemInserted(videoList);
                                                        fetchStudentData();
                                                    }
                                                    isLoading = true;
                                                } else {
                                                    try {
                                                        // Otherwise the current visible range is saved into
                                                        // the fragment's fields.
                                                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                                                        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                                                        FragmentVideoList.this.firstVisiblePosition = firstVisiblePosition;
                                                        FragmentVideoList.this.lastVisiblePosition = lastVisiblePosition;
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            } else if (isLoadMore) {
                                // An empty later page removes only the spinner row.
                                // isOffsetAvailable is now false, so no further page is requested.
                                if (videoList.size() > 0) {
                                    videoList.remove(videoList.size() - 1);
                                    adapter.itemRemove(videoList);
                                }
                            } else if (!isLoadMore) {
                                // The error view appears only if nothing is already shown. On a
                                // refresh that comes back empty, the old rows stay.
                                if (videoList == null || videoList.size() == 0) {
                                    errorLayout.setVisibility(View.VISIBLE);

                                    if (!isAdded()) {
                                        return;
                                    }
                                    // The message depends on the connection state at the moment
                                    // the result arrives.
                                    if (CAUtility.isConnectedToInternet(getActivity())) {
                                        errorText.setText("No Tip video available");
                                    } else {
                                        if (!isAdded()) {
                                            return;
                                        }
                                        errorText.setText(getString(R.string.network_error_1));
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }

                } else {
                    // A later page failed: the loader clears loading and drops the spinner row.
                    Log.d("TelbeRaTest", "Error getting documents: ", task.getException());
                    // offset is above zero here, so the loader skips the saved copy and returns
                    // null with isLoadMore set.
                    new VideoListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        });
    }


    /**
     * Background task with two uses. It loads the saved first page when offline, and it applies an
     * empty result on the main thread to clear a failed read's spinner or show the error view.
     */
    public class VideoListLoader extends AsyncTask<Void, Void, ArrayList<StudentData>> {
        /**
         * Set only on the non-cached path, from offset at run time. It stays false for a cached
         * first page, so that result replaces the list.
         */
        boolean isLoadMore;
        @Override
        public ArrayList<StudentData> doInBackground(Void... params) {

            // An empty list is returned when the fragment is gone, the task was cancelled or the
            // activity is destroyed. onPostExecute then handles it as an empty result.
            JSONArray jsonArray = new JSONArray();
            ArrayList<StudentData> datalist = new ArrayList<>();
            if (!isAdded() || isCancelled() || CAUtility.isActivityDestroyed(getActivity())) {
                return datalist;
            }
            // The saved copy is read only for the first page and only offline. If it is missing or
            // cannot be parsed, the exception is dropped and whatever rows were parsed before the
            // failure are returned.
            if (offset == 0 && !CAUtility.isConnectedToInternet(getActivity())) {
                try {
                    String tipVideos = (String) CAUtility.getObject(getActivity(), "TipVideos");
                    jsonArray = new JSONArray(tipVideos);
                    parseVideos(datalist, jsonArray);
                } catch (Exception e) {
                }
                return datalist;
            }
            // Any other case returns null, which makes onPostExecute take its empty-result branch.
            isLoadMore = offset > 0;
            return null;

        }

        /**
         * Appends one StudentData per array element to dataList, in array order. Missing keys give
         * empty strings or 0 through the opt getters.
         */
        private void parseVideos(ArrayList<StudentData> dataList, JSONArray jsonArray) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.optJSONObject(i);
                String id = json.optString("id");
                StudentData studentData = new StudentData();
                studentData.id = id;
                studentData.title = json.optString("title");
                studentData.subTitle = json.optString("subtitle");
                studentData.category = json.optString("category");
                studentData.height = json.optInt("videoHeight");
                studentData.width = json.optInt("videoWidth");
                studentData.date = CAUtility.getFormattedDateMonth(json.optString("createdAt"));
                studentData.type = json.optString("linkSource");
                // A missing or invalid linkSource becomes "native".
                if (!CAUtility.isValidString(studentData.type)) {
                    studentData.type = "native";
                }
                studentData.image = json.optString("thumbnail");
                studentData.path = json.optString("path");
                // views is set only when the string is valid. It is parsed as a long and formatted
                // through CAUtility.getNumberString. Otherwise the field keeps its default.
                String views = json.optString("views");
                if (CAUtility.isValidString(views)) {
                    studentData.views = CAUtility.getNumberString(Long.valueOf(views));
                }

                dataList.add(studentData);

            }
        }

        /**
         * Called from this class's scroll listener once the end of the grid is reached.
         */
        private void queueNextPage() {
            // Adds the spinner row before reading the next page, mirroring the Firestore path.
            if (isOffsetAvailable) {
                videoList.add(null);
                adapter.itemInserted(videoList);
                fetchStudentData();
            }
        }

        /**
         * Applies the loader's result with the same replace, append and error rules as the
         * Firestore success path. isLoading and the refresh spinner are cleared first, whatever
         * the result.
         */
        @Override
        public void onPostExecute(final ArrayList<StudentData> datalist) {
            try {
                if (!isAdded() || progressBar == null) {
                    return;
                }

                isLoading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

                // Only a cached first page, or the rows parsed before a parse failure, reach this
                // branch. Null and empty results go to the else branch.
                if (datalist != null && datalist.size() > 0) {
                    if (isLoadMore) {
                        // isLoadMore is false whenever rows arrive here, so this append branch is
                        // not reached by the shown paths.
                        if (videoList.size() > 0) {
                            videoList.remove(videoList.size() - 1);
                            adapter.itemRemove(videoList);
                        }
                        int curSize = videoList.size();
                        int newSize = datalist.size();
                        videoList.addAll(datalist);
                        adapter.itemInsertedRange(videoList, curSize, newSize);
                    } else {
                        if (videoList != null) {
                            videoList.clear();
                        }
                        videoList.addAll(datalist);
                        // An existing adapter only swaps its data. The return keeps a second
                        // scroll listener from being added.
                        if (adapter != null) {
                            adapter.refreshValues(videoList);
                            return;
                        }
                        // First load from the saved copy. It creates the adapter, the three-column
                        // grid and the paging listener, as the Firestore path does.
                        adapter = new VideoListAdapter(videoList);
                        if (!isAdded()) {
                            return;
                        }
                        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(adapter);

                        // Same trigger rule as the listener in fetchStudentData, but the spinner
                        // row and the next read go through queueNextPage.
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);

                                totalItemCount = layoutManager.getItemCount();
                                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                                // For example, with isOffsetAvailable true, nothing loading, 30
                                // items and the last visible index 29, the check 30 <= 29 + 1
                                // requests the next page.
                                if (isOffsetAvailable
                                        && !isLoading
                                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                    // End has been reached
                                    queueNextPage();
                                    isLoading = true;
                                } else {
                                    try {
                                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                                        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                                        FragmentVideoList.this.firstVisiblePosition = firstVisiblePosition;
                                        FragmentVideoList.this.lastVisiblePosition = lastVisiblePosition;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });

                    }
                } else {
                    // A later page that failed. Only the spinner row added before the read is
                    // removed.
                    if (isLoadMore) {
                        if (videoList.size() > 0) {
                            videoList.remove(videoList.size() - 1);
                            adapter.itemRemove(videoList);
                        }
                    } else if (offset == 0) {
                        // Rows already on screen stay, and the error view is not shown.
                        if (videoList != null && videoList.size() != 0) {
                            return;
                        }
                        errorLayout.setVisibility(View.VISIBLE);

                        if (!isAdded()) {
                            return;
                        }
                        if (CAUtility.isConnectedToInternet(getActivity())) {
                            errorText.setText("No Tip video available");
                        } else {
                            if (!isAdded()) {
                                return;
                            }
                            errorText.setText(getString(R.string.network_error_1));
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Page scroll changes need no action here. Paging is driven only by the grid's scroll
     * listener.
     */
    @Override
    public void pageScrollStateChanged() {

    }

    /**
     * Only true starts work. false is ignored.
     */
    @Override
    public void setVisibility(boolean isVisible) {
        if (isVisible) {
            // Reads only when nothing is loaded, so showing the fragment again keeps its rows and
            // scroll position. videoList must already be set, which onCreateView does before
            // calling this.
            if (videoList.size() == 0) {
                fetchStudentData();
            }
        }
    }

}
