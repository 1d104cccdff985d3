/*
 * Robolectric tests for the contest video pager. They run against a local server whose address is
 * set in CAServerInterface before each test. Videos are stored in the "speakingcompetition"
 * collection, and each video URL is given a 4000 ms duration through ShadowMediaMetadataRetriever.
 * The tests drive the main looper themselves. waitFor idles it while polling, while stepUntil and
 * the inline loop run one task at a time to catch states that vanish on the next task.
 * FragmentVideoList.videoList is static, so setUp clears it to keep each test independent.
 */
package com.SyleNex.SpeakingContestVideos;

import static com.SyleNex.SpeakingContestVideos.FragmentVideoListTest.stepUntil;
import static com.SyleNex.SpeakingContestVideos.FragmentVideoListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.TelbeRa.common.server.CAServerInterface;
import com.telbera.test.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import standin.ServerStandIn;

/** The contest video pager: CAContestVideoActivity playing through VideoPlayerRecyclerView. */
@RunWith(RobolectricTestRunner.class)
public class CAContestVideoActivityTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server object, started in
     * setUp and stopped in tearDown.
     */
    private final ServerStandIn server = new ServerStandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Whatever server.start returns becomes the app's server address for every read and write
        // in the test.
        CAServerInterface.setServerUrl(app, server.start());
        // This static list would otherwise carry one test's videos into the next.
        FragmentVideoList.videoList = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Videos v1..vN, each 4 s long as MediaMetadataRetriever reads them. */
    private void putVideos(int from, int to) throws Exception {
        // The range is inclusive: putVideos(1, 3) stores v1, v2 and v3.
        for (int i = from; i <= to; i++) {
            String path = "https://videos.example/v" + i + ".mp4";
            server.putDocument("speakingcompetition", "v" + i, "{\"id\":\"v" + i + "\",\"title\":\"Speaker " + i
                    + "\",\"subtitle\":\"School\",\"path\":\"" + path + "\"}");
            // The duration is keyed by the same data source the player opens, which is why the
            // progress bar's max reads 4000.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path, new HashMap<>()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        }
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due in that window, such
        // as delayed starts and progress updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The holder of the item the player view sits in, or null. */
    private static VideoPlayerViewHolder playing(RecyclerView pager) {
        // Only the item that hosts the player view has children in mediaContainer. Only attached
        // children are checked, so items scrolled off screen are never returned.
        for (int i = 0; i < pager.getChildCount(); i++) {
            VideoPlayerViewHolder holder = (VideoPlayerViewHolder) pager.getChildViewHolder(pager.getChildAt(i));
            if (holder.mediaContainer.getChildCount() > 0) {
                return holder;
            }
        }
        return null;
    }

    @Test
    public void tileOpensThePagerWhichPlaysPausesSeeksSharesScoresAndGoesOn() throws Exception {
        putVideos(1, 3);
        CAContestVideoListActivity list = Robolectric.buildActivity(CAContestVideoListActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.videoRecycler);
        // The grid loads in the background, so the tap waits until all three tiles exist.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The intent the grid built for the tapped tile is reused to start the pager, so the pager
        // opens at position 1.
        Intent open = shadowOf(list).getNextStartedActivity();

        CAContestVideoActivity activity = Robolectric.buildActivity(CAContestVideoActivity.class, open).setup().get();
        RecyclerView pager = activity.findViewById(R.id.videoRecycler);
        // The tapped video buffers (spinner) when the pager starts it a second later, then plays.
        VideoPlayerViewHolder item = (VideoPlayerViewHolder) pager.findViewHolderForAdapterPosition(1);
        // Runs up to 100 tasks one at a time and stops as soon as the spinner shows. A full idle
        // could run past the buffering state into playback.
        for (int i = 0; i < 100 && item.progressBar.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, item.progressBar.getVisibility());
        waitFor(() -> playing(pager) == item);
        assertEquals(View.GONE, item.progressBar.getVisibility());
        assertEquals("Speaker 2", item.title.getText().toString());
        assertEquals(4000, item.videoProgress.getMax());
        // Position 1 of 3 has a following video, so "next" is visible.
        assertEquals(View.VISIBLE, item.nextVideo.getVisibility());
        // The next video is prefetched.
        assertTrue(CANativeVideoPlayer.cachedUrls.contains("https://videos.example/v3.mp4"));
        assertTrue(new File(app.getFilesDir(), "ContestVideoCache").isDirectory());

        // Tap pauses, another tap resumes.
        item.itemView.performClick();
        assertEquals(View.VISIBLE, item.pauseButton.getVisibility());
        item.itemView.performClick();
        assertEquals(View.INVISIBLE, item.pauseButton.getVisibility());

        // Dragging the bar seeks.
        shadowOf(item.videoProgress).getOnSeekBarChangeListener().onProgressChanged(item.videoProgress, 2000, true);
        idleFor(1000);
        assertTrue(String.valueOf(item.videoProgress.getProgress()), item.videoProgress.getProgress() >= 2000);

        // The score 0-5 goes into the video's document, keeping its other fields.
        SeekBar score = (SeekBar) ((ViewGroup) item.scoreSeekBar).getChildAt(1);
        assertEquals(5, score.getMax());
        score.setProgress(4);
        // The score is sent when tracking stops, not on each progress change, so the test sets 4
        // and then ends the touch.
        shadowOf(score).getOnSeekBarChangeListener().onStopTrackingTouch(score);
        waitFor(() -> server.document("speakingcompetition", "v2").has("score"));
        JSONObject document = server.document("speakingcompetition", "v2");
        // The score is stored as the string "4.0", and the title is still there, so the write
        // merged into the document rather than replacing it.
        assertEquals("4.0", document.getString("score"));
        assertEquals("Speaker 2", document.getString("title"));

        // Share sends the video's link.
        item.shareButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Only the ending is checked, so any text before the link is allowed.
        assertTrue(text, text.endsWith("https://tips.example/TipVideos/v2"));

        // At the end the pager moves on and plays the next video, the last one without "next".
        idleFor(1000);
        // Each poll idles another 100 ms so the 4 s video can run out. After v2 the pager plays v3
        // at position 2, the last video, which hides "next".
        waitFor(() -> {
            idleFor(100);
            return playing(pager) != null && playing(pager) != item;
        });
        VideoPlayerViewHolder last = playing(pager);
        assertEquals(2, last.getAdapterPosition());
        assertEquals(View.GONE, last.nextVideo.getVisibility());
    }

    @Test
    public void pagerOpenedByIdShowsTheErrorUntilVideosExistThenOpensAtThatOneAndPages() throws Exception {
        // No videos exist yet, so the lookup for v50 finds nothing and the error layout shows.
        Intent open = new Intent(app, CAContestVideoActivity.class).putExtra("id", "v50");
        CAContestVideoActivity activity = Robolectric.buildActivity(CAContestVideoActivity.class, open).setup().get();
        View error = activity.findViewById(R.id.errorLayout);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("No Tip video available", ((TextView) activity.findViewById(R.id.errorText)).getText().toString());

        // 51 videos fill the first page of 50 and leave one for the next page.
        putVideos(1, 51);
        activity.findViewById(R.id.tryAgain).performClick();
        RecyclerView pager = activity.findViewById(R.id.videoRecycler);
        // Opened at v50, the end of the first page, the pager adds the loading row and reads the next
        // page; tasks run one at a time so the row is seen before that page arrives.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The same step-by-step loop as stepUntil, written out inline.
        for (long end = System.currentTimeMillis() + 10000; pager.getAdapter() == null || pager.getAdapter().getItemCount() < 51; ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (looper.getNextScheduledTaskTime().isZero()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
        LinearLayoutManager layout = (LinearLayoutManager) pager.getLayoutManager();
        // v50 is at index 49, so the pager opened with that item first.
        assertEquals(49, layout.findFirstVisibleItemPosition());
        // View type 1 at index 50 is the loading row added while the next page is read.
        assertEquals(1, pager.getAdapter().getItemViewType(50));
        pager.scrollToPosition(50);
        // Measuring and laying out directly binds the scrolled-to row without idling the looper,
        // which could deliver the page and replace the loading row first.
        pager.measure(View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pager.getHeight(), View.MeasureSpec.EXACTLY));
        pager.layout(pager.getLeft(), pager.getTop(), pager.getRight(), pager.getBottom());
        assertTrue(pager.findViewHolderForAdapterPosition(50) instanceof LoadingViewHolder);

        // When the page arrives, v51 takes the loading row's position and the count stays 51.
        waitFor(() -> pager.findViewHolderForAdapterPosition(50) instanceof VideoPlayerViewHolder);
        assertEquals(51, pager.getAdapter().getItemCount());
        assertEquals("Speaker 51", ((VideoPlayerViewHolder) pager.findViewHolderForAdapterPosition(50)).title.getText().toString());
    }

    @Test
    public void aFailedNextPageDropsTheLoadingRow() throws Exception {
        Intent open = new Intent(app, CAContestVideoActivity.class).putExtra("id", "v50");
        CAContestVideoActivity activity = Robolectric.buildActivity(CAContestVideoActivity.class, open).setup().get();
        waitFor(() -> activity.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        // Exactly 50 videos fill the first page, so the pager still asks for another.
        putVideos(1, 50);
        activity.findViewById(R.id.tryAgain).performClick();
        RecyclerView pager = activity.findViewById(R.id.videoRecycler);
        // The server goes once the first page is in, so the read of the next page fails.
        stepUntil(() -> pager.getAdapter() != null);
        // Stopped once the adapter exists, so the next-page read fails. stepUntil sees the loading
        // row at count 51, and waitFor then sees it removed, leaving 50.
        server.stop();
        stepUntil(() -> pager.getAdapter().getItemCount() == 51);
        waitFor(() -> pager.getAdapter().getItemCount() == 50);
    }
}
