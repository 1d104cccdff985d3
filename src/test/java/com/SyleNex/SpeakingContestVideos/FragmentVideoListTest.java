/*
 * Robolectric tests for the contest video grid, opened through the home screen's drawer and run
 * against a local server holding "speakingcompetition" documents. They cover the first page of 50
 * and reading the next page after the last document. They also cover pull to refresh and the first
 * page saved under "TipVideos" for offline starts. Finally they check the error view with try
 * again and passing a tile's position to CAContestVideoActivity. Connectivity is turned off by
 * setting the active network info to null, and turned back on with the value saved earlier.
 */
package com.SyleNex.SpeakingContestVideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.Certification.MainActivity;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.server.CAServerInterface;
import com.telbera.test.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/** The contest video grid: CAContestVideoListActivity with FragmentVideoList over "speakingcompetition". */
@RunWith(RobolectricTestRunner.class)
public class FragmentVideoListTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server object, started in
     * setUp and stopped in tearDown.
     */
    private final ServerStandIn server = new ServerStandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CAServerInterface.setServerUrl(app, server.start());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void putVideos(int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            // views is 1000 + i, so v2 has 1002, which the tile shows as "1K".
            server.putDocument("speakingcompetition", "v" + i, "{\"id\":\"v" + i + "\",\"title\":\"Speaker " + i
                    + "\",\"subtitle\":\"School " + i + "\",\"views\":\"" + (1000 + i) + "\",\"path\":\"https://videos.example/v" + i + ".mp4\"}");
        }
    }

    /**
     * Polls for up to 10 s. Each round idles the main looper so results posted by background reads
     * are delivered, then sleeps 20 ms to let those threads run. A state that lasts only one task
     * can be missed this way; stepUntil is used for those cases.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper's tasks one at a time until done holds, so a short-lived state is seen. */
    static void stepUntil(BooleanSupplier done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A zero next-task time means nothing is queued, so the loop sleeps to give background
            // work time instead of spinning.
            if (looper.getNextScheduledTaskTime().isZero()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Opens the grid through the home screen's drawer row. */
    private CAContestVideoListActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Goes through the drawer item's handler, as a tap would, and starts the grid with the
        // intent that handler launched.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.contestVideos));
        return Robolectric.buildActivity(CAContestVideoListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static int count(RecyclerView grid) {
        // The adapter is set only once data arrives, so a null adapter counts as 0 tiles.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    @Test
    public void gridShowsATilePerVideoRefreshesPagesAndOpensTheTappedVideo() throws Exception {
        putVideos(1, 52);
        CAContestVideoListActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.videoRecycler);
        // 52 videos are stored but only 50 arrive, because the first read returns one page of 50.
        waitFor(() -> count(grid) == 50);

        // One tile per video, with its title, subtitle and views; the first page is kept offline.
        grid.scrollToPosition(0);
        // Idling after the scroll lets layout bind the tile at position 1.
        shadowOf(Looper.getMainLooper()).idle();
        View tile = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Speaker 2", ((TextView) tile.findViewById(R.id.title)).getText().toString());
        assertEquals("School 2", ((TextView) tile.findViewById(R.id.subTitle)).getText().toString());
        assertEquals("1K", ((TextView) tile.findViewById(R.id.views)).getText().toString());
        // Only the first page is saved, and it stays at 50 after the next page loads.
        assertEquals(50, new JSONArray((String) CAUtility.getObject(app, "TipVideos")).length());

        // Scrolling to the end reads the next page after the last document.
        grid.scrollToPosition(49);
        // Besides the count of 52, the last entry itself must hold a video before its title is
        // read.
        waitFor(() -> count(grid) == 52 && FragmentVideoList.videoList.get(51) != null);
        assertEquals("Speaker 52", FragmentVideoList.videoList.get(51).title);
        assertEquals(50, new JSONArray((String) CAUtility.getObject(app, "TipVideos")).length());

        // Pull to refresh reads the first page again, replacing the list.
        server.putDocument("speakingcompetition", "v1", "{\"id\":\"v1\",\"title\":\"Renamed\"}");
        SwipeRefreshLayout pull = activity.findViewById(R.id.pullToRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        waitFor(() -> count(grid) == 50 && "Renamed".equals(FragmentVideoList.videoList.get(0).title));

        // A tap opens the video pager at the tile's position.
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CAContestVideoActivity.class.getName(), opened.getComponent().getClassName());
        // The tile's adapter position is passed as "position".
        assertEquals(2, opened.getIntExtra("position", -1));
    }

    @Test
    public void gridFromTheSavedPageOrARecreatedViewPagesOnAndAFailedPageDropsTheSpinnerRow() throws Exception {
        putVideos(1, 52);
        RecyclerView first = open().findViewById(R.id.videoRecycler);
        waitFor(() -> count(first) == 50);

        // Started offline from the saved page, then pulled online, scrolling reads the next page.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so connectivity can be restored after the offline start.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, this second grid can only fill from the page saved by the first open.
        CAContestVideoListActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.videoRecycler);
        waitFor(() -> count(grid) == 50);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        SwipeRefreshLayout pull = activity.findViewById(R.id.pullToRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Waits until the online refresh has set the static isOffsetAvailable before scrolling to
        // index 49 to read the next page.
        waitFor(() -> FragmentVideoList.isOffsetAvailable);
        grid.scrollToPosition(49);
        waitFor(() -> count(grid) == 52 && FragmentVideoList.videoList.get(51) != null);

        // A view made again for the same fragment shows the first page.
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment fragment = fragments.findFragmentById(R.id.videosContainer);
        // Detaching and attaching destroy and rebuild the fragment's view while keeping the
        // fragment instance. The new RecyclerView is therefore looked up again.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        RecyclerView recreated = activity.findViewById(R.id.videoRecycler);
        // The rebuilt view starts again from the first page of 50, not the 52 loaded before.
        waitFor(() -> count(recreated) == 50);

        // With the server gone, the next page's spinner row goes again.
        server.stop();
        recreated.scrollToPosition(49);
        // Stepping one task at a time catches the short-lived spinner row at count 51 before the
        // failed read removes it.
        stepUntil(() -> count(recreated) == 51);
        waitFor(() -> count(recreated) == 50);
        // The spinner is hidden after the failure as well.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void emptyOrOfflineGridShowsTheErrorViewAndTryAgainLoads() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CAContestVideoListActivity activity = open();
        View error = activity.findViewById(R.id.errorLayout);
        TextView errorText = activity.findViewById(R.id.errorText);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // Offline with no saved page, the error view shows the network error text.
        assertEquals(app.getString(R.string.network_error_1), errorText.getText().toString());

        // Offline, "Try again" only says so.
        activity.findViewById(R.id.tryAgain).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Offline, try again only repeats the network error as a toast.
        assertEquals(app.getString(R.string.network_error_1), ShadowToast.getTextOfLatestToast());

        // Online with nothing to show, the error says there are no videos.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.findViewById(R.id.tryAgain).performClick();
        // Online but with an empty collection, the error text changes to say there are no videos.
        waitFor(() -> error.getVisibility() == View.VISIBLE && errorText.getText().toString().equals("No Tip video available"));

        putVideos(1, 2);
        activity.findViewById(R.id.tryAgain).performClick();
        RecyclerView grid = activity.findViewById(R.id.videoRecycler);
        waitFor(() -> count(grid) == 2);
        // Once videos exist, try again fills the grid and hides the error view.
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void offlineWithTheServerGoneTheGridAndPagerShowTheSavedFirstPage() throws Exception {
        putVideos(1, 2);
        RecyclerView online = open().findViewById(R.id.videoRecycler);
        waitFor(() -> count(online) == 2);
        // With the server stopped and the network off, the next open can only use the saved page.
        // The hidden progressBar shows that this load has finished.
        server.stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        CAContestVideoListActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.videoRecycler);
        waitFor(() -> count(grid) == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // Cleared so the pager cannot use the list held in memory and must find v2 in the saved
        // page.
        FragmentVideoList.videoList = null;
        CAContestVideoActivity pager = Robolectric.buildActivity(CAContestVideoActivity.class,
                new Intent(app, CAContestVideoActivity.class).putExtra("id", "v2")).setup().get();
        RecyclerView videos = pager.findViewById(R.id.videoRecycler);
        waitFor(() -> count(videos) == 2);
    }
}
