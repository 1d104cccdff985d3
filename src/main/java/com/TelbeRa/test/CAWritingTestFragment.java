/*
 * Shows a free-text writing question with an optional image, and enables the host's submit button
 * only while the answer field is not empty. onCreateView wires keyboard dismissal and a text
 * watcher, then reads the question JSON from the arguments, applies maxLength as both an input cap
 * and the counter limit, and loads the image through Glide. Changes go to the ButtonStateListener
 * that onAttach takes from the activity; for the question at index 0, submit is enabled with a
 * null answer map.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.TelbeRa.app.CAFragment;
import com.TelbeRa.common.CATextWatcher;
import com.TelbeRa.common.CAUtility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.telbera.test.R;

import java.util.HashMap;

import org.json.JSONObject;

public class CAWritingTestFragment extends CAFragment {
    public ButtonStateListener buttonListener;
    public JSONObject question;
    public String questionId;
    /**
     * True when the arguments carry index 0; that question reports enablement without an answer
     * map.
     */
    public boolean firstQuestion;
    /**
     * Default limit, replaced by the question's maxLength when present; it drives both the counter
     * text and the length filter.
     */
    public int maxLength = 300;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_writing_test, container, false);

        TextView question = view.findViewById(R.id.questionText);
        final ImageView imageView = view.findViewById(R.id.questionImage);
        final EditText answerEditText = view.findViewById(R.id.content);
        final TextView charCountTextView = view.findViewById(R.id.count);
        LinearLayout rootView = view.findViewById(R.id.rootView);
        // Tapping the background clears focus and hides the keyboard; failures, such as a detached
        // fragment, are ignored.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    answerEditText.clearFocus();
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(answerEditText.getWindowToken(), 0);
                } catch (Throwable ignored) {

                }
            }
        });

        answerEditText.addTextChangedListener(new CATextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                super.onTextChanged(charSequence, start, before, count);
                // Each change reports the whole current text, so the map always holds the latest
                // answer; emptying the field disables submit again.
                if (charSequence.length() > 0) {
                    if (buttonListener != null) {
                        if (firstQuestion) {
                            buttonListener.enableSubmitButton(null, true);
                        } else {
                            HashMap<String, String> answers = new HashMap<>();
                            answers.put(questionId, answerEditText.getText().toString());
                            buttonListener.enableSubmitButton(answers, true);
                        }
                    }

                } else {
                    if (buttonListener != null) {
                        buttonListener.enableSubmitButton(null, false);
                    }
                }
                // The counter reads, for example, 12/300 with the default limit; maxLength is read
                // at each change, so a limit set from the question later is shown too.
                charCountTextView.setText(charSequence.length() + "/" + maxLength);
            }
        });


        // Read the question from the arguments
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // Defaults to -1 when the key is absent, which leaves firstQuestion false.
                int index = bundle.getInt("index", -1);
                if (index == 0)
                    firstQuestion = true;
                this.question = new JSONObject(bundle.getString("questionObject"));
                questionId = this.question.optString("question_id");
                question.setText(this.question.optString("question"));
                String imagePath = this.question.optString("FileName");
                // Keeps the current limit when the question has no maxLength.
                maxLength = this.question.optInt("maxLength", maxLength);
                answerEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                charCountTextView.setText("0" + "/" + maxLength);
                if (CAUtility.isValidString(imagePath)) {
                    Glide.with(this)
                            .asBitmap()
                            .load(imagePath)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    if (resource != null) {
                                        imageView.setImageBitmap(resource);
                                        // The image view is shown only after a bitmap arrives;
                                        // with no valid path it is left as the layout set it.
                                        imageView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                }
                // Submit starts disabled until the first keystroke; an exception earlier in this
                // block skips this call and leaves the defaults in place.
                if (buttonListener != null) {
                    buttonListener.enableSubmitButton(null, false);
                }
            } catch (Exception ignored) {

            }
        }


        return view;
    }

    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            buttonListener = (ButtonStateListener) activity;
        } catch (ClassCastException ignored) {
            // Without a ButtonStateListener activity, no button events are sent
        }
    }

    @Override
    public void pageScrollStateChanged() {

    }

    @Override
    public void setVisibility(boolean visible) {

    }
}
