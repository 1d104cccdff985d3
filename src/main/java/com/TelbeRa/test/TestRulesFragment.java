/*
 * Shows the test rules page, with the test length in minutes put into the instruction text and a
 * condensed sans-serif font applied to its text views. It enables the host PaidTestStartActivity's
 * next button when the view is created and again on every resume. It extends the platform
 * android.app.Fragment, unlike TestRequirementCheckFragment, which uses the androidx class.
 */
package com.TelbeRa.test;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.TelbeRa.common.CAUtility;
import com.telbera.test.R;

public class TestRulesFragment extends Fragment
{
    /**
     * Put into the test_app_instructions1 string with String.format, so that resource needs a
     * placeholder that accepts an int.
     */
    public int testMinutes = 30;

    public TextView testTimeView;

    public Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, the layout_ attributes on the XML root are not applied to the
        // returned view.
        View v = inflater.inflate(R.layout.fragment_test_rules, null);

        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        activity.enableNextButton();

        testTimeView = v.findViewById(R.id.testTime);
        testTimeView.setText(String.format(getResources().getString(R.string.test_app_instructions1), testMinutes));

        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        CAUtility.setFontToAllTextView(getActivity(), v, typeface);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Enabled again on every resume, because TestRequirementCheckFragment disables the same
        // button when it creates its view.
        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        activity.enableNextButton();
    }
}
