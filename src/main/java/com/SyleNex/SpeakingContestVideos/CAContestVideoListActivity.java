/*
 * Opens the contest video list layout and places a new FragmentVideoList in its videosContainer.
 */
package com.SyleNex.SpeakingContestVideos;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.TelbeRa.app.CAFragmentActivity;
import com.telbera.test.R;

public class CAContestVideoListActivity extends CAFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contest_video_list);

        FragmentManager fragmentManager;
        FragmentTransaction fragmentTransaction;
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // replace swaps out any fragment already in the container, and commitAllowingStateLoss
        // lets the commit go through even after the activity's state has been saved.
        fragmentTransaction.replace(R.id.videosContainer, new FragmentVideoList());
        fragmentTransaction.commitAllowingStateLoss();

    }

}
