/*
 * Shows student videos in a vertically snapping, full-page list and loads them from a Firestore
 * collection in pages of 50. On create it reuses the list, paging offset and last document that
 * FragmentVideoList keeps in static fields. When that list is empty or lacks the requested id, it
 * fetches the first page instead. Scrolling to the end adds a null footer row and fetches the page
 * after lastDocument, and the callback swaps the footer for the new rows. The first page is saved
 * as JSON under "TipVideos", and FetchStudentsTask reads it back when the first page is fetched
 * offline. Playback pauses, resumes and is released with the activity lifecycle.
 */
package com.SyleNex.SpeakingContestVideos;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.TelbeRa.app.CAFragmentActivity;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.Firestore;
import com.TelbeRa.common.server.CAServerParameter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.telbera.test.R;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CAContestVideoActivity extends CAFragmentActivity {

    // ui
    private VideoPlayerRecyclerView recyclerView;
    /**
     * Shared with the adapter and with recyclerView through setMediaObjects, so each change here
     * is followed by an adapter notification; a null element is the loading footer row that
     * loadMore adds.
     */
    private ArrayList<StudentData> students;
    private VideoPlayerRecyclerAdapter adapter;
    private ProgressBar progressBar;

    //Intent
    private int position;
    /**
     * Id asked for through the intent; when it is set, position becomes that video's index, either
     * from indexOf below or from parseStudents.
     */
    private String videoId;

    //load more
    private int totalItemCount, lastVisibleItem, visibleThreshold = 1;
    /**
     * isLoading blocks repeated loadMore calls while a page is in flight, and offsetAvailable
     * records that the last page was full, so another may exist.
     */
    private boolean isLoading, offsetAvailable;
    /**
     * Count of documents requested so far, in steps of 50; zero means the next fetch is the first
     * page and replaces rather than appends.
     */
    private int offset;
    /**
     * Final snapshot of the latest page, used as the startAfter cursor for the next page.
     */
    private QueryDocumentSnapshot lastDocument;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_list_contest);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without an extra, position keeps its current value of 0, the top of the list.
            position = bundle.getInt("position", position);
            videoId = bundle.getString("id");
        }

        recyclerView = findViewById(R.id.videoRecycler);
        progressBar = findViewById(R.id.progressBar);

        if (FragmentVideoList.videoList != null) {
            // A new list, so rows added or removed here leave the fragment's list unchanged,
            // though both hold the same StudentData objects.
            students = new ArrayList<>(FragmentVideoList.videoList);
        }

        // Snapping lands on one row per fling, so each video takes a whole page.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);


        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        findViewById(R.id.backIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView tryAgain = findViewById(R.id.tryAgain);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CAUtility.isConnectedToInternet(CAContestVideoActivity.this)) {
                    findViewById(R.id.errorLayout).setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // The error view follows an empty first page, so the first page is read again.
                    offset = 0;
                    fetchStudentData();
                } else {
                    CAUtility.showToast(getString(R.string.network_error_1));
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Passes each scroll state change on to the custom recycler view, which drives
                // playback.
                CAContestVideoActivity.this.recyclerView.scrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                Log.i("LoadMoreTesting", "onScrolled totalItemCount = " + totalItemCount + " ,lastVisibleItemScroll = " + lastVisibleItem +
                        " ,visibleThreshold = " + visibleThreshold + " ,isLoading = " + isLoading);

                // offsetAvailable stops requests past the last, short page, and isLoading stops a
                // second request while one is running.
                if (offsetAvailable && !isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // End has been reached
                    loadMore();
                    // The Firestore callback runs later on the main thread, so this flag is set
                    // before any result can clear it.
                    isLoading = true;
                }
            }
        });

        if (students != null && students.size() > 0) {
            // indexOf compares the list with a probe that carries only the id and the type
            // "native", so the match rests on StudentData's equality.
            if (CAUtility.isValidString(videoId)) {
                StudentData student = new StudentData();
                student.id = videoId;
                student.type = "native";
                position = students.indexOf(student);
                // The requested video is not in the reused list, so the list is dropped and the
                // first page is fetched; parseStudents then sets position if the id appears there.
                if (position < 0) {
                    students = new ArrayList<>();
                    fetchStudentData();
                    return;
                }
            }

            // Paging state is copied from the fragment so that loadMore continues after the last
            // document the fragment read.
            offsetAvailable = FragmentVideoList.isOffsetAvailable;
            offset = FragmentVideoList.offset;
            lastDocument = FragmentVideoList.lastDocument;
            refreshAdapter();
            progressBar.setVisibility(View.GONE);
        } else {
            students = new ArrayList<>();
            fetchStudentData();
        }

        Set<String> cacheSet = CANativeVideoPlayer.cachedUrls;

        if (cacheSet != null) {
            // Empties the player's static set of cached URLs each time this activity is created.
            cacheSet.clear();
        }

    }




    /**
     * Reads one page of at most 50 documents and adds it to students; the first page replaces the
     * empty list and goes to the cache, and later pages replace the footer row.
     */
    private void fetchStudentData() {
        System.out.println("jdoe fetchStudentData");
        Query query = Firestore.getFirebaseFirestore()
                .collection(Firestore.studentData_Db)
                .limit(50);
        // A later page continues after the last document read.
        (offset > 0 ? query.startAfter(lastDocument) : query)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        ArrayList<StudentData> studentList = new ArrayList<>();
                        System.out.println("jdoe fetchStudentData onComplete:" + task.isSuccessful());
                        // Read before offset is advanced, so the whole callback treats this page
                        // as either the first page or an appended one.
                        boolean appending = offset > 0;
                        // For the first page, a failure or no connection hands the work to
                        // FetchStudentsTask; a later page that fails goes to the last branch.
                        if (!appending && (!task.isSuccessful() || !CAUtility.isConnectedToInternet(CAContestVideoActivity.this))) {
                            // The first page read offline or failed: the saved copy is shown instead.
                            new FetchStudentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (task.isSuccessful()) {
                            // Advanced before parsing, so 0 becomes 50 after the first page and
                            // the next scroll fetches with startAfter(lastDocument).
                            offset += 50;
                            JSONArray dataArray = new JSONArray();

                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d("TelbeRaTest", document.getId() + " => " + document.getData());
                                dataArray.put(new JSONObject(document.getData()));
                                // Ends as the page's final document; an empty page leaves the
                                // previous cursor.
                                lastDocument = document;
                            }
                            // This raw array is what FetchStudentsTask reads back when the first
                            // page is needed offline, so only the first page is saved.
                            if (!appending) CAUtility.saveObject(getApplicationContext(), dataArray.toString(), "TipVideos");
                            new FetchStudentsTask().parseStudents(studentList, dataArray);
                            // A full page means another may follow.
                            offsetAvailable = studentList.size() == 50;
                            try {
                                isLoading = false;
                                progressBar.setVisibility(View.GONE);
                                if (studentList.size() > 0) {
                                    if (appending) {
                                        if (students.size() > 0) {
                                            // The last element here is the null footer that
                                            // loadMore added, and it must go before the new rows
                                            // are inserted after it.
                                            students.remove(students.size() - 1);
                                            adapter.itemRemove(students);
                                        }
                                        // With 50 rows plus a footer, removing the footer leaves
                                        // 50, so a new page of 50 fills positions 50 to 99.
                                        int scrollPosition = students.size();
                                        int nextLimit = studentList.size();
                                        students.addAll(studentList);
                                        adapter.itemInsertedRange(students, scrollPosition, nextLimit);
                                        recyclerView.setMediaObjects(students);
                                    } else {
                                        students.addAll(studentList);
                                        refreshAdapter();
                                    }
                                } else if (appending) {
                                    // An empty later page only removes the footer; offsetAvailable
                                    // is now false, so no more loads start.
                                    if (students.size() > 0) {
                                        students.remove(students.size() - 1);
                                        adapter.itemRemove(students);
                                    }
                                } else {
                                    // The error view shows only while the list is still empty,
                                    // with a message chosen by the current connection state.
                                    if (students == null || students.size() == 0) {
                                        findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
                                        if (CAUtility.isConnectedToInternet(CAContestVideoActivity.this)) {
                                            ((TextView) findViewById(R.id.errorText)).setText("No Tip video available");
                                        } else {
                                            ((TextView) findViewById(R.id.errorText)).setText(getString(R.string.network_error_1));
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }


                        } else {
                            Log.d("TelbeRaTest", "Error getting documents: ", task.getException());
                            // A later page failed: the task clears loading and drops the footer row.
                            new FetchStudentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
    }


    /**
     * Builds a Glide request manager with transparent placeholder and error images; it returns
     * null once the activity is destroyed.
     */
    private RequestManager createRequestManager() {
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(new ColorDrawable(Color.TRANSPARENT))
                .error(new ColorDrawable(Color.TRANSPARENT));
        return !CAUtility.isActivityDestroyed(this) ?
                Glide.with(this).setDefaultRequestOptions(requestOptions)
                : null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recyclerView != null) {
            // Frees the video player when the activity ends.
            recyclerView.releasePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null) {
            // Pauses playback with the activity and resumes it below.
            recyclerView.pausePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (recyclerView != null) {
            recyclerView.resumePlayer();
        }
    }

    /**
     * Adds the footer row, then fetches the page after lastDocument; the fetch callback later
     * removes that footer.
     */
    private void loadMore() {
        Log.i("LoadMoreTesting", "onLoadMore totalItemCount = " + totalItemCount + " ,lastVisibleItemScroll = " + lastVisibleItem +
                " ,visibleThreshold = " + visibleThreshold + " ,isLoading = " + isLoading + " ,isOffsetAvailable = " + offsetAvailable);
        if (offsetAvailable) {
            students.add(null);
            adapter.itemInserted(students);
            fetchStudentData();
        }
    }

    private void scrollToPositionAndPlay() {
        recyclerView.scrollToPosition(position);
        // Waits one second on the main thread after the jump to position, then starts
        // playFirstVideo.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.playFirstVideo();
            }
        }, 1000);
    }

    /**
     * The first call creates the adapter, then scrolls to position and starts playback; later
     * calls only refresh the rows and keep the scroll position.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.refreshValues(students);
            recyclerView.setMediaObjects(students);
        } else {
            adapter = new VideoPlayerRecyclerAdapter(CAContestVideoActivity.this, students, createRequestManager());
            recyclerView.setAdapter(adapter);
            recyclerView.setMediaObjects(students);
            scrollToPositionAndPlay();
        }
    }

    /**
     * doInBackground returns data only for the first page while offline, read from the "TipVideos"
     * cache. Otherwise it records appending and returns null. fetchStudentData calls parseStudents
     * on a fresh instance, and runs the task when a page fails or the first page is read offline.
     */
    public class FetchStudentsTask extends AsyncTask<Void, Void, ArrayList<StudentData>> {

        /**
         * False by default and set only in doInBackground's online branch, so an offline first
         * page always takes the non-appending path in onPostExecute.
         */
        private boolean appending; //paginated appending

        @Override
        public ArrayList<StudentData> doInBackground(Void... voids) {
            JSONArray dataArray = new JSONArray();
            ArrayList<StudentData> studentList = new ArrayList<>();
            // A cancelled task or a destroyed activity returns an empty list, so onPostExecute
            // shows no rows.
            if (isCancelled() || CAUtility.isActivityDestroyed(CAContestVideoActivity.this)) {
                return studentList;
            }


            // Only the first page has a saved copy, so only an offline first page is rebuilt from
            // it.
            if (offset == 0 && !CAUtility.isConnectedToInternet(CAContestVideoActivity.this)) {
                try {
                    // A missing cache or bad JSON throws, and the catch returns whatever rows were
                    // parsed, possibly none.
                    String savedObject = (String) CAUtility.getObject(CAContestVideoActivity.this, "TipVideos");
                    dataArray = new JSONArray(savedObject);
                    parseStudents(studentList, dataArray);
                } catch (Exception e) {
                }
                return studentList;
            } else {
                ArrayList<CAServerParameter> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new CAServerParameter("video", "true"));
                nameValuePairs.add(new CAServerParameter("offset", offset + ""));
                if (CAUtility.isValidString(videoId)) {
                    nameValuePairs.add(new CAServerParameter("shortVideoId", videoId));
                }

                // This branch returns null: onPostExecute removes the footer for a later page or
                // shows the error view for an empty first page.
                appending = offset > 0;
            }
            return null;
        }

        /**
         * Maps each JSON object to a StudentData and appends it to mData; absent keys give empty
         * strings or 0 through the opt methods.
         */
        private void parseStudents(ArrayList<StudentData> mData, JSONArray dataArray) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject json = dataArray.optJSONObject(i);

                String videoId = json.optString("id");
                StudentData mediaObject = new StudentData();
                mediaObject.id = videoId;

                // The match ignores case, and i is the index within this array, which equals the
                // list index only for the first page.
                if (videoId.equalsIgnoreCase(CAContestVideoActivity.this.videoId)) {
                    position = i;
                }
                mediaObject.title = json.optString("title");
                mediaObject.subTitle = json.optString("subtitle");
                mediaObject.category = json.optString("category");
                mediaObject.height = json.optInt("videoHeight");
                mediaObject.width = json.optInt("videoWidth");
                mediaObject.date = CAUtility.getFormattedDateMonth(json.optString("createdAt"));
                mediaObject.type = json.optString("linkSource");
                if (!CAUtility.isValidString(mediaObject.type)) {
                    // A missing or empty linkSource means the video is played as a native video.
                    mediaObject.type = "native";
                }
                mediaObject.image = json.optString("thumbnail");
                mediaObject.path = json.optString("path");
                String videoViews = json.optString("views");
                if (CAUtility.isValidString(videoViews)) {
                    // Long.valueOf throws on non-numeric text; in doInBackground the catch stops
                    // the parse at that row.
                    videoViews = CAUtility.getNumberString(Long.valueOf(videoViews));
                    mediaObject.views = videoViews;
                }
                mData.add(mediaObject);
            }
        }

        @Override
        public void onPostExecute(ArrayList<StudentData> mData) {
            // Runs on the main thread and ends loading whichever branch follows, so scrolling can
            // trigger loadMore again.
            isLoading = false;
            progressBar.setVisibility(View.GONE);
            if (mData != null && mData.size() > 0) {
                if (appending) {
                    // Same footer swap as in fetchStudentData: the footer is removed, then the new
                    // rows go in at the old end.
                    if (students.size() > 0) {
                        students.remove(students.size() - 1);
                        adapter.itemRemove(students);
                    }
                    int scrollPosition = students.size();
                    int nextLimit = mData.size();
                    students.addAll(mData);
                    adapter.itemInsertedRange(students, scrollPosition, nextLimit);
                    recyclerView.setMediaObjects(students);
                } else {
                    students.addAll(mData);
                    refreshAdapter();
                }
            } else if (appending) {
                if (students.size() > 0) {
                    students.remove(students.size() - 1);
                    adapter.itemRemove(students);
                }
            } else {
                // The empty-list error is limited to the first page, so a failed later page never
                // hides rows already shown.
                if (offset == 0 && (students == null || students.size() == 0)) {
                    findViewById(R.id.errorLayout).setVisibility(View.VISIBLE);
                    if (CAUtility.isConnectedToInternet(CAContestVideoActivity.this)) {
                        ((TextView) findViewById(R.id.errorText)).setText("No Tip video available");
                    } else {
                        ((TextView) findViewById(R.id.errorText)).setText(getString(R.string.network_error_1));
                    }
                }
            }
        }
    }


}
