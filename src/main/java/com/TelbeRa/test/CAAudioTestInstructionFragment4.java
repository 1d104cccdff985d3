/*
 * Shows the fourth audio-section instruction page. It formats the count argument into a fixed
 * instruction string, then tells the host activity to enable its next button and to use title
 * index 3. onAttach has to run before onCreateView, because it sets the listener fields that
 * onCreateView calls.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.TelbeRa.app.CAFragment;
import com.telbera.test.R;

import java.util.Locale;

public class CAAudioTestInstructionFragment4 extends CAFragment {

    public SetTitleListener setTitleListener;
    public ButtonStateListener buttonStateListener;

    public int count;

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A ClassCastException from either cast is swallowed, and any field not yet assigned keeps
        // its previous value.
        try {
            setTitleListener = (SetTitleListener) activity;
            buttonStateListener = (ButtonStateListener) activity;
        }catch (ClassCastException e) {}
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.audiotest_instruction_fragment4, container, false);

        Bundle bundle = getArguments();
        // Without arguments, count stays 0 and the count view keeps whatever text the layout gives
        // it.
        if (bundle != null) {
            count = bundle.getInt("count");
            TextView countView = rootView.findViewById(R.id.count);
            String countText = String.format(Locale.US, getString(R.string.test_app_instructions1), count);
            countView.setText(countText);
        }
        buttonStateListener.enableNextButton(null);
        setTitleListener.setTitleText(3);
        return rootView;
    }

    @Override
    public void pageScrollStateChanged() {
    }

    @Override
    public void setVisibility(boolean visible) {
    }
}
