/*
 * Shows a fixed information page as one step of the host's flow and always lets the user move on.
 * onCreateView inflates getLayoutId() and passes getTitleNumber() to the title listener.
 * Subclasses override only those two hooks.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.TelbeRa.common.CAUtility;
import com.TelbeRa.defaults.Defaults;
import com.telbera.test.R;

/**
 * First step of a certified test that is not prepaid: what the test covers and what it needs. The
 * host must be PaidTestStartActivity. Next is enabled on view creation and on every resume, as in
 * TestRulesFragment.
 */
public class TestFirstFragment extends Fragment
{
    public SetTitleListener titleListener;

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is only printed, and onCreateView then fails on the null listener.
            titleListener = (SetTitleListener) activity;
        } catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(getLayoutId(), container, false);

        titleListener.setTitleText(getTitleNumber());

        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        activity.enableNextButton();

        Typeface specialTypeface = Defaults.getSpecialLanguageTypeface(getActivity());
        if (specialTypeface != null) {
            CAUtility.setFontToAllTextView(getActivity(), v, specialTypeface);
        }

        return v;
    }

    /** The step's page; the later rule steps show their own. */
    public int getLayoutId() {
        return R.layout.fragment_test_first;
    }

    /**
     * Subclasses return their own step's title number; this step uses 0.
     */
    public int getTitleNumber() {
        return 0;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // TestCameraCheckFragment disables the same next button until a photo is saved, so this
        // step enables it again every time it resumes.
        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        activity.enableNextButton();
    }
}
