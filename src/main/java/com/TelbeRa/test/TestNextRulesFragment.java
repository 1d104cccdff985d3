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
 * The rules of the certified test. The host must be PaidTestStartActivity. Next is enabled on view
 * creation and on every resume, as in TestRulesFragment.
 */
public class TestNextRulesFragment extends Fragment
{
    public SetTitleListener titleListener;

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            titleListener = (SetTitleListener) activity;
        } catch (ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_test_next_rules, container, false);

        titleListener.setTitleText(3);

        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        activity.enableNextButton();

        Typeface specialTypeface = Defaults.getSpecialLanguageTypeface(getActivity());
        if (specialTypeface != null) {
            CAUtility.setFontToAllTextView(getActivity(), v, specialTypeface);
        }

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        activity.enableNextButton();
    }
}
