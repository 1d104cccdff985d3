/*
 * Hosts a FragmentVideoList in the videosContainer view. commitAllowingStateLoss lets the
 * transaction run even after the activity's state was saved, at the cost of that change possibly
 * being lost on restore.
 */
package com.TelbeRa.hepsc;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.TelbeRa.app.CAFragmentActivity;
import com.telbera.test.R;

public class CAContestVideoListActivity extends CAFragmentActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest_video_list_he);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.videosContainer, new FragmentVideoList());
        ft.commitAllowingStateLoss();
    }
}
