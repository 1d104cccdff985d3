package com.TelbeRa.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.TelbeRa.app.CAFragment;
import com.TelbeRa.common.CAUtility;
import com.telbera.test.R;

import java.util.Locale;

/**
 * Shows the instruction page for a reading section. It fills a count line, a section title and
 * optional HTML instructions from the fragment arguments, then tells the host activity to enable
 * its next button and to use title index 3. The listeners come from the activity in onAttach,
 * which therefore has to run before onCreateView.
 */
public class CATestInstructionFragment4 extends CAFragment {

    public SetTitleListener setTitleListener;
    public ButtonStateListener buttonStateListener;

    public int count;

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A ClassCastException from either cast is swallowed, and any field not yet assigned
            // keeps its previous value.
            setTitleListener = (SetTitleListener) activity;
            buttonStateListener = (ButtonStateListener) activity;
        }catch (ClassCastException e) {}
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.test_instruction_fragment4, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            count = bundle.getInt("count");
            TextView countView = rootView.findViewById(R.id.count);
            String countText = String.format(Locale.US, getString(R.string.test_app_instructions1), count);
            countView.setText(countText);

            // The number defaults to 4 and the type is fixed, so missing arguments still give a
            // title for section 4, Reading.
            int sectionNumber = bundle.getInt("sectionNumber", 4);
            String sectionType = "Reading";
            // getString needs an attached fragment; the title goes into the view with id
            // test_rules_textview, and sectionNumber + "" passes the number as a String.
            if (isAdded()) {
                String title = String.format(Locale.US, getString(R.string.section_title), sectionNumber+"", sectionType);
                TextView type = rootView.findViewById(R.id.test_rules_textview);
                type.setText(title);
            }

            // A missing key yields an empty default, and the instructions view is only written
            // when isValidString accepts the text.
            String instructions = bundle.getString("instructions", "");
            if (CAUtility.isValidString(instructions)) {
                // Literal backslash-n sequences become newlines, and every newline is then
                // replaced by the " $*$ " marker before HTML conversion.
                instructions = instructions.replace("\\n", "\n").replace("\n"," $*$ ");
                CharSequence html = CAUtility.htmlToText(instructions);
                TextView instructionTextView = rootView.findViewById(R.id.instructions);
                instructionTextView.setText(html);
            }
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
