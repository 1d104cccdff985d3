/*
 * Shows contest videos in a vertical list that snaps to one item per swipe, starting from the list
 * FragmentVideoList already holds or loading a fresh one. onCreate copies that list and takes the
 * start position from the intent's position or its video id. It also wires a scroll listener that
 * asks for the next page near the end while isOffsetAvailable is set and no load is running. The
 * player inside VideoPlayerRecyclerView follows the activity's resume, pause and destroy, and
 * static accessors give the anonymous listeners the activity's fields.
 */
package com.TelbeRa.hepsc;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.SyleNex.SpeakingContestVideos.CANativeVideoPlayer;
import com.SyleNex.SpeakingContestVideos.VideoPlayerRecyclerView;
import com.TelbeRa.app.CAFragmentActivity;
import com.TelbeRa.common.CAUtility;
import com.telbera.test.R;

import java.util.ArrayList;

public class CAContestVideoActivity extends CAFragmentActivity {
  public VideoPlayerRecyclerView recyclerView;
  public ArrayList<StudentData> students;
  public int position;
  public ProgressBar progressBar;
  public String id;
  public int totalItemCount;
  public int lastVisibleItem;
  /**
   * Number of rows from the end at which the next page is requested.
   */
  public int visibleThreshold = 1;
  public boolean isLoading;
  /**
   * Copied from FragmentVideoList; while it is false, no further page is requested.
   */
  public boolean isOffsetAvailable;
  public int offset;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_video_list_contest_he);

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // Keeps the default 0 when the extra is absent.
      position = bundle.getInt("position", position);
      id = bundle.getString("id");
    }

    recyclerView = findViewById(R.id.videoRecycler);
    progressBar = findViewById(R.id.progressBar);
    if (FragmentVideoList.videoList != null) {
      // A new list, so rows added here while paging do not change the fragment's static list.
      students = new ArrayList<>(FragmentVideoList.videoList);
    }

    // PagerSnapHelper settles the list on one whole item after each fling, giving one video per
    // page.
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

    TextView textView = findViewById(R.id.tryAgain);
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (CAUtility.isConnectedToInternet(CAContestVideoActivity.this)) {
          findViewById(R.id.errorLayout).setVisibility(View.GONE);
          getProgressBar(CAContestVideoActivity.this).setVisibility(View.VISIBLE);
          fetchVideos(CAContestVideoActivity.this);
        } else {
          CAUtility.showToast(getString(R.string.network_error_1));
        }
      }
    });

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Passes every scroll state change to the recycler view, which drives its own player from
        // it.
        getRecyclerView(CAContestVideoActivity.this).scrollStateChanged(recyclerView, newState);
      }

      @Override
      public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        totalItemCount = layoutManager.getItemCount();
        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        Log.i("LoadMoreTesting", "onScrolled totalItemCount = " + getTotalItemCount(CAContestVideoActivity.this) + " ,lastVisibleItemScroll = " + getLastVisibleItem(CAContestVideoActivity.this) + " ,visibleThreshold = " + getVisibleThreshold(CAContestVideoActivity.this) + " ,isLoading = " + isLoading(CAContestVideoActivity.this));
        // With 10 items, the last visible at index 9 and threshold 1, the test 10 <= 10 starts the
        // next page. isLoading is then set, so further scrolls request nothing until setLoading
        // clears it.
        if (isOffsetAvailable(CAContestVideoActivity.this) && !isLoading(CAContestVideoActivity.this) && getTotalItemCount(CAContestVideoActivity.this) <= (getLastVisibleItem(CAContestVideoActivity.this) + getVisibleThreshold(CAContestVideoActivity.this))) {
          onLoadMore();
          setLoading(CAContestVideoActivity.this, true);
        }
      }
    });

    if (students != null && students.size() > 0) {
      if (CAUtility.isValidString(id)) {
        StudentData data = new StudentData();
        data.id = id;
        data.type = "native";
        // indexOf matches with StudentData's own equals against a probe carrying the id and type
        // native. The index it finds becomes the start position.
        position = students.indexOf(data);
        // An id not found in the list discards the list and loads from scratch. The early return
        // also skips copying the fragment's paging state and clearing the player's cached URLs.
        if (position < 0) {
          students = new ArrayList<>();
          loadVideoPage();
          return;
        }
      }
      // Paging continues from where the fragment's list stopped.
      isOffsetAvailable = FragmentVideoList.isOffsetAvailable;
      offset = FragmentVideoList.offset;
      showVideoList();
      progressBar.setVisibility(View.GONE);
    } else {
      students = new ArrayList<>();
      loadVideoPage();
    }

    // Empties the shared cachedUrls collection of CANativeVideoPlayer when it exists.
    if (CANativeVideoPlayer.cachedUrls != null) {
      CANativeVideoPlayer.cachedUrls.clear();
    }
  }

  public final void onLoadMore() {
    Log.i("LoadMoreTesting", "onLoadMore totalItemCount = " + totalItemCount + " ,lastVisibleItemScroll = " + lastVisibleItem + " ,visibleThreshold = " + visibleThreshold + " ,isLoading = " + isLoading + " ,isOffsetAvailable = " + isOffsetAvailable);
    if (isOffsetAvailable) {
      // A null entry marks the loading row at the end of the list
      students.add(null);
      loadVideoPage();
    }
  }

  public final void showVideoList() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Plays the slide-out animation when leaving.
    overridePendingTransition(R.anim.left_in, R.anim.right_out);
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (null != recyclerView) {
      // Resumes the recycler view's player; onPause and onDestroy pause and release it in the same
      // way.
      recyclerView.resumePlayer();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (null != recyclerView) {
      recyclerView.pausePlayer();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (null != recyclerView) {
      recyclerView.releasePlayer();
    }
  }

  public final void loadVideoPage() {
  }

  public static ProgressBar getProgressBar(CAContestVideoActivity activity) {
    return activity.progressBar;
  }

  public static int getTotalItemCount(CAContestVideoActivity activity) {
    return activity.totalItemCount;
  }

  /**
   * Setters return the value they store, so a call can be used inside an expression.
   */
  public static int setTotalItemCount(CAContestVideoActivity activity, int totalCount) {
    return activity.totalItemCount = totalCount;
  }

  public static int getVisibleThreshold(CAContestVideoActivity activity) {
    return activity.visibleThreshold;
  }

  public static int getLastVisibleItem(CAContestVideoActivity activity) {
    return activity.lastVisibleItem;
  }

  public static int setLastVisibleItem(CAContestVideoActivity activity, int lastVisibleVal) {
    return activity.lastVisibleItem = lastVisibleVal;
  }

  public static boolean isLoading(CAContestVideoActivity activity) {
    return activity.isLoading;
  }

  public static boolean setLoading(CAContestVideoActivity activity, boolean loading) {
    activity.isLoading = loading;
    return loading;
  }

  public static boolean isOffsetAvailable(CAContestVideoActivity activity) {
    return activity.isOffsetAvailable;
  }

  public static VideoPlayerRecyclerView getRecyclerView(CAContestVideoActivity activity) {
    return activity.recyclerView;
  }

  /**
   * Delegates, so code outside the activity can trigger a page load or the load-more step.
   */
  public static void fetchVideos(CAContestVideoActivity activity) {
    activity.loadVideoPage();
  }

  public static void triggerLoadMore(CAContestVideoActivity activity) {
    activity.onLoadMore();
  }
}
