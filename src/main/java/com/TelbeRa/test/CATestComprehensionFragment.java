/*
 * Shows a reading-comprehension page: an article body and a list of multiple-choice questions,
 * both read from a JSON string passed in the fragment arguments under "articleQuestionObject".
 * onCreateView parses that JSON into articleJson, articleContent and questionArray, renders the
 * article as HTML, creates an empty answers map and then calls populateQuestions.
 * populateQuestions inflates one row per question with up to ten shuffled option rows. Tapping an
 * option row, or its radio image, which forwards the tap, highlights that row and stores its text
 * in answers under the question's question_id. Once every question has an entry, the map goes to
 * the host activity through ButtonStateListener.enableNextButton, using the listener captured
 * earlier in onAttach.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telbera.test.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its parsed data and view references in public fields that are filled in onAttach,
 * onCreateView and populateQuestions, in that order, so none of them holds a value before the view
 * has been created.
 */
public class CATestComprehensionFragment extends Fragment {
    /**
     * Article body after each two-character backslash-n sequence has been rewritten into a <br>
     * tag; it stays null until onCreateView finds a "content" key in the arguments.
     */
    public String articleContent;
    /**
     * Whole parsed argument object; within this class it is read only inside onCreateView, right
     * after parsing.
     */
    public JSONObject articleJson;
    /**
     * Maps each question's question_id to the text of the option last picked for it. Picking again
     * for the same question overwrites that entry, so the size equals the number of distinct
     * questions answered. onCreateView replaces it with an empty map each time it runs.
     */
    public HashMap<String, String> answers;
    /**
     * Question objects taken from the "question" key; it stays null when the key is absent or
     * parsing fails, and populateQuestions is then skipped.
     */
    public JSONArray questionArray;
    /**
     * Article body view and two reading-state labels; at creation the before-read label is shown
     * and the after-read label is hidden, and nothing in this class changes either of them
     * afterwards.
     */
    public TextView contentText,  beforeReadText,afterReadText;
    /**
     * Host activity cast in onAttach; it stays null when the host does not implement
     * ButtonStateListener, and the completion calls in the option handlers read it through
     * getButtonStateListener.
     */
    public ButtonStateListener buttonStateListener;
    /**
     * Inflated page root; onCreateView returns it on every path, including both early returns.
     */
    public View rootView;
    /**
     * Vertical container that receives one inflated question row per element of questionArray,
     * added in array order.
     */
    public  LinearLayout questionList;

    /**
     * Writes a debug line under the ViewPager tag; in this class its only caller is
     * setVisibility(true).
     */
    public final void logVisible() {
        Log.d("ViewPager","Inside Visibe");

    }

    /**
     * Counterpart of logVisible, called from setVisibility(false); it only logs and changes no
     * state.
     */
    public final void logHidden() {
        Log.d("ViewPager","Inside Hidden");

    }


    /**
     * Uses the Activity overload of onAttach, which the fragment framework calls before
     * onCreateView, so buttonStateListener is settled before any option listener can run.
     */
    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a ButtonStateListener throws ClassCastException here. The empty
            // catch swallows it, so attachment carries on with the field still null, and the
            // enableNextButton calls in the option handlers depend on that field being set.
            buttonStateListener = (ButtonStateListener) activity;
        }catch (ClassCastException e){
        }

    }


    /**
     * Builds the page in a fixed order: inflate, look up views, parse the arguments, create
     * answers, then fill in the questions. answers must exist before populateQuestions wires up
     * listeners that write into it, so the map is created before that call.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager itself adds the returned view to
        // container; container only provides the layout parameters here.
        rootView = inflater.inflate(R.layout.fragment_test_comprehension,container,false);

        // getActivity() is dereferenced right below, so a fragment that is not added returns the
        // plain inflated layout, with no article text and no questions.
        if (!isAdded()) {
            return rootView;
        }
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The article views and the question container must be looked up before parsing, because
        // the parsing branch writes straight into contentText.
        questionList=rootView.findViewById(R.id.questionList);
        beforeReadText=rootView.findViewById(R.id.articleBeforeReadText);
        afterReadText=rootView.findViewById(R.id.articleAfterReadText);
        // Initial reading state: the before-read label is visible and the after-read label is
        // removed from layout with GONE, so it takes up no space.
        beforeReadText.setVisibility(View.VISIBLE);
        afterReadText.setVisibility(View.GONE);
        contentText = rootView.findViewById(R.id.content);
        contentText.setVisibility(View.VISIBLE);
        // getArguments() is null when the fragment was created without arguments; the check below
        // then skips parsing and leaves articleJson, articleContent and questionArray null.
        Bundle bundle = getArguments();

        // Parsing runs only when the arguments hold the expected key; otherwise the page shows the
        // layout defaults and an empty question list.
        if (bundle!=null && bundle.containsKey("articleQuestionObject")){
            // if the bundle contains a info to display
            try {
                // A malformed JSON string throws JSONException, which the catch below absorbs. The
                // fields keep whatever was set before the failure, and onCreateView still goes on
                // to create answers and return the view.
                articleJson = new JSONObject(bundle.getString("articleQuestionObject"));
                // A missing "content" key is allowed: the body keeps its layout text while
                // questions are still read below.
                if (articleJson.has("content")){
                    articleContent = articleJson.getString("content");
                    // Empty text, or the literal text "null", falls into the empty branch.
                    // contentText then keeps whatever the layout gave it and stays visible.
                    if (articleContent == null || "".equals(articleContent) || articleContent.isEmpty() || "null".equals(articleContent)){

                    }else {

                        // Rewrites each two-character backslash-n sequence, not a real newline,
                        // into " <br> ". For example, a, backslash-n, backslash-n, b becomes "a
                        // <br>  <br> b", with two spaces between the tags, and the next line
                        // reduces that to "a <br> b".
                        articleContent = articleContent.replace("\\n", " <br> ");
                        // Single left-to-right pass over the text: two adjacent breaks collapse to
                        // one, but three in a row become "a <br>  <br> b" after this step, so
                        // longer runs are only partly collapsed.
                        articleContent = articleContent.replace("<br>  <br>", "<br>");

                        // Html.fromHtml turns the <br> tags into line breaks, so the rewrite above
                        // controls the paragraph spacing of the article.
                        contentText.setText(Html.fromHtml(articleContent));
                    }
                }
                // getJSONArray throws when "question" is present but not an array; the catch
                // absorbs that and leaves questionArray null, so no question rows are built.
                if (articleJson.has("question")){
                    questionArray = articleJson.getJSONArray("question");
                }
            } catch (JSONException e) {
                // The failure is only printed; the page still shows anything that was set before
                // the exception.
                e.printStackTrace();
            }
        }

        // A fresh map on every view creation, so a recreated view starts with no recorded answers
        // and must be answered again before the next button is enabled.
        answers = new HashMap<>();

        // Second attachment check before populateQuestions, which inflates the rows and resolves
        // colours through getActivity().
        if (!isAdded()) {
            return rootView;
        }

        // A null or empty array leaves questionList empty; with no rows there are no option taps,
        // so enableNextButton is not reached from this fragment.
        if ((questionArray!=null) && (questionArray.length()>0)){
            populateQuestions();
        }

        return rootView;
    }

    /**
     * Static accessor for the instance's listener field; the option handlers call it with
     * CATestComprehensionFragment.this because inside an anonymous listener a bare this would
     * refer to the listener itself.
     */
    public static ButtonStateListener getButtonStateListener(CATestComprehensionFragment fragment){
       return fragment.buttonStateListener;
    }


    /**
     * For each question object it gathers the option texts, shuffles them, inflates a
     * question_layout row, fills up to ten option rows, wires their taps and appends the row to
     * questionList. Each iteration declares its own final locals, so every listener closes over
     * the views and questionId of its own row only. It needs questionArray to be non-null and
     * answers to exist; a JSONException on any question ends the loop, keeping the rows already
     * added.
     */
    public final void populateQuestions(){
        try {
            for (int i = 0; i < questionArray.length(); i++) {
                // Option texts for this question; index 0 holds the right answer until the shuffle
                // moves it.
                final ArrayList<String> questionAnswer = new ArrayList<>();
                JSONObject object = questionArray.getJSONObject(i);
                // question, right_answer, option_1, option_2 and, further down, question_id are
                // read with getString, which throws when a key is missing; that ends the whole
                // loop, not just this question.
                String questionText = object.getString("question");
                String rightAnswer = object.getString("right_answer");
                final String option1 = object.getString("option_1");
                final String option2 = object.getString("option_2");
                // optString returns an empty string for a missing key, so options 3 to 9 may be
                // left out of the JSON without an exception.
                final String option3 = object.optString("option_3");
                final String option4 = object.optString("option_4");
                final String option5 = object.optString("option_5");
                final String option6 = object.optString("option_6");
                final String option7 = object.optString("option_7");
                final String option8 = object.optString("option_8");
                final String option9 = object.optString("option_9");

                // right_answer and option_1 are added without any emptiness check, so every
                // question has at least two entries and rows 1 and 2 always get a text.
                questionAnswer.add(rightAnswer);
                questionAnswer.add(option1);
                // The nested checks add options in order and stop at the first empty one. For
                // example, with option_3 empty but option_5 set, only right_answer, option_1 and
                // option_2 are kept. The longest possible list has ten entries, which matches the
                // ten option rows looked up below.
                if (option2 != null && !"".equals(option2) && !option2.isEmpty()){
                    questionAnswer.add(option2);
                    if (option3 != null && !"".equals(option3) && !option3.isEmpty()){
                        questionAnswer.add(option3);
                        if (option4 != null && !"".equals(option4) && !option4.isEmpty()){
                            questionAnswer.add(option4);
                            if (option5 != null && !"".equals(option5) && !option5.isEmpty()){
                                questionAnswer.add(option5);
                                if (option6 != null && !"".equals(option6) && !option6.isEmpty()){
                                    questionAnswer.add(option6);
                                    if (option7 != null && !"".equals(option7) && !option7.isEmpty()){
                                        questionAnswer.add(option7);
                                        if (option8 != null && !"".equals(option8) && !option8.isEmpty()){
                                            questionAnswer.add(option8);
                                            if (option9 != null && !"".equals(option9) && !option9.isEmpty()){
                                                questionAnswer.add(option9);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Randomises the order so the right answer can land in any row; answers later
                // stores texts rather than positions, so the shuffle does not change what gets
                // recorded.
                Collections.shuffle(questionAnswer);
                // Key under which this question's choice goes into answers. Two questions with the
                // same id share one entry, so answers.size() would then stay below
                // questionArray.length() and the completion call would not fire.
                final String questionId = object.getString("question_id");

                // Inflated against questionList so that it gets that parent's layout parameters,
                // but attached only at the end of the iteration, after all text is set and all
                // listeners are wired.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.question_layout,questionList, false);
                TextView questionTextView=view.findViewById(R.id.questionText);
                // This local contentText shadows the field of the same name; it is the row's own
                // passage view, not the article body.
                TextView contentText=view.findViewById(R.id.contentText);
                // The per-question passage goes through the same backslash-n to <br> rewrite as
                // the article body, but unlike the article it is hidden with GONE when the key is
                // missing, empty or the text "null".
                if (object.has("content")) {
                    String content = object.getString("content");
                    if (content == null || "".equals(content) || "null".equals(content) || content.isEmpty()) {
                        contentText.setVisibility(View.GONE);
                    } else {
                        contentText.setVisibility(View.VISIBLE);
                        // Same rewrite as the article: a, backslash-n, backslash-n, b becomes "a
                        // <br>  <br> b", and the next line turns that into "a <br> b".
                        content = content.replace("\\n", " <br> ");
                        content = content.replace("<br>  <br>", "<br>");

                        contentText.setText(Html.fromHtml(content));
                    }
                }else {
                    // With no "content" key the passage view is removed from layout, so the row
                    // begins directly with its question text.
                    contentText.setVisibility(View.GONE);
                }

                // Ten parallel sets of views make up the row: listTextN is the label,
                // optionNlayout the tappable row and radioN the radio image of option N. Index N
                // in each set refers to the same row.
                final TextView listText1=view.findViewById(R.id.listtext1);
                final TextView listText2=view.findViewById(R.id.listtext2);
                final TextView listText3=view.findViewById(R.id.listtext3);
                final TextView listText4=view.findViewById(R.id.listtext4);
                final TextView listText5=view.findViewById(R.id.listtext5);
                final TextView listText6=view.findViewById(R.id.listtext6);
                final TextView listText7=view.findViewById(R.id.listtext7);
                final TextView listText8=view.findViewById(R.id.listtext8);
                final TextView listText9=view.findViewById(R.id.listtext9);
                final TextView listText10=view.findViewById(R.id.listtext10);

                final LinearLayout option1layout=view.findViewById(R.id.option1);
                final LinearLayout option2layout=view.findViewById(R.id.option2);
                final LinearLayout option3layout=view.findViewById(R.id.option3);
                final LinearLayout option4layout=view.findViewById(R.id.option4);
                final LinearLayout option5layout=view.findViewById(R.id.option5);
                final LinearLayout option6layout=view.findViewById(R.id.option6);
                final LinearLayout option7layout=view.findViewById(R.id.option7);
                final LinearLayout option8layout=view.findViewById(R.id.option8);
                final LinearLayout option9layout=view.findViewById(R.id.option9);
                final LinearLayout option10layout=view.findViewById(R.id.option10);

                // The radio images are separate tap targets, wired below to forward their taps to
                // the matching row.
                final ImageView radio1=view.findViewById(R.id.test_radio_button1);
                final ImageView radio2=view.findViewById(R.id.test_radio_button2);
                final ImageView radio3=view.findViewById(R.id.test_radio_button3);
                final ImageView radio4=view.findViewById(R.id.test_radio_button4);
                final ImageView radio5=view.findViewById(R.id.test_radio_button5);
                final ImageView radio6=view.findViewById(R.id.test_radio_button6);
                final ImageView radio7=view.findViewById(R.id.test_radio_button7);
                final ImageView radio8=view.findViewById(R.id.test_radio_button8);
                final ImageView radio9=view.findViewById(R.id.test_radio_button9);
                final ImageView radio10=view.findViewById(R.id.test_radio_button10);

                // Numbers the questions from 1, so array index 0 is shown as "1. " followed by its
                // question text.
                questionTextView.setText((i+1)+". "+questionText);
                // Rows 1 and 2 take shuffled indices 0 and 1, which always exist because the list
                // starts with at least two entries.
                listText1.setText(questionAnswer.get(0));
                listText2.setText(questionAnswer.get(1));
                // Row N+1 is shown when option_N is non-empty and the list has more than N
                // entries; the size check keeps get() within range. For example, with
                // right_answer, option_1 and option_2 set and option_3 empty, the list has 3
                // entries, rows 1 to 3 get text, row 3 is made visible and the chain stops at the
                // option_3 test. This code only ever sets rows to VISIBLE.
                if (option2 != null && !"".equals(option2) && !option2.isEmpty() && 2 < questionAnswer.size()){
                    option3layout.setVisibility(View.VISIBLE);
                    listText3.setText(questionAnswer.get(2));
                    if (option3 != null && !"".equals(option3) && !option3.isEmpty() && 3 < questionAnswer.size()){
                        option4layout.setVisibility(View.VISIBLE);
                        listText4.setText(questionAnswer.get(3));
                        if (option4 != null && !"".equals(option4) && !option4.isEmpty() && 4 < questionAnswer.size()){
                            option5layout.setVisibility(View.VISIBLE);
                            listText5.setText(questionAnswer.get(4));
                            if (option5 != null && !"".equals(option5) && !option5.isEmpty() && 5 < questionAnswer.size()){
                                option6layout.setVisibility(View.VISIBLE);
                                listText6.setText(questionAnswer.get(5));
                                if (option6 != null && !"".equals(option6) && !option6.isEmpty() && 6 < questionAnswer.size()){
                                    option7layout.setVisibility(View.VISIBLE);
                                    listText7.setText(questionAnswer.get(6));
                                    if (option7 != null && !"".equals(option7) && !option7.isEmpty() && 7 < questionAnswer.size()){
                                        option8layout.setVisibility(View.VISIBLE);
                                        listText8.setText(questionAnswer.get(7));
                                        if (option8 != null && !"".equals(option8) && !option8.isEmpty() && 8 < questionAnswer.size()){
                                            option9layout.setVisibility(View.VISIBLE);
                                            listText9.setText(questionAnswer.get(8));
                                            // The deepest level is reached only when all nine
                                            // options are present, giving ten entries and filling
                                            // row 10 from index 9.
                                            if (option9 != null && !"".equals(option9) && !option9.isEmpty() && 9 < questionAnswer.size()){
                                                option10layout.setVisibility(View.VISIBLE);
                                                listText10.setText(questionAnswer.get(9));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Each radio image forwards its tap to its row, so the row listeners below do all
                // of the selection work. callOnClick, available from API 15, runs the row's
                // listener directly without the extra click handling that performClick adds; older
                // devices fall back to performClick.
                radio1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option1layout.callOnClick();
                        } else {
                            option1layout.performClick();
                        }
                    }
                });
                // Same forwarding for row 2; swapping a radio and a row here would make the wrong
                // row look selected.
                radio2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option2layout.callOnClick();
                        } else {
                            option2layout.performClick();
                        }
                    }
                });
                // Rows 3 to 10 get the same forwarding whether or not their rows were filled in
                // above.
                radio3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option3layout.callOnClick();
                        } else {
                            option3layout.performClick();
                        }
                    }
                });
                radio4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option4layout.callOnClick();
                        } else {
                            option4layout.performClick();
                        }
                    }
                });
                radio5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option5layout.callOnClick();
                        } else {
                            option5layout.performClick();
                        }
                    }
                });
                radio6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option6layout.callOnClick();
                        } else {
                            option6layout.performClick();
                        }
                    }
                });
                radio7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option7layout.callOnClick();
                        } else {
                            option7layout.performClick();
                        }
                    }
                });
                radio8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option8layout.callOnClick();
                        } else {
                            option8layout.performClick();
                        }
                    }
                });
                radio9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option9layout.callOnClick();
                        } else {
                            option9layout.performClick();
                        }
                    }
                });
                // Row 10 holds a shuffled text only when the question has all nine options.
                radio10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            option10layout.callOnClick();
                        } else {
                            option10layout.performClick();
                        }
                    }
                });

                // Selection for row 1: its radio becomes the checked icon at full opacity, all
                // other radios become unchecked at 0.54 alpha, row 1 gets the highlight colour and
                // the rest turn white, then row 1's label text is recorded. All ten rows are
                // reset, hidden ones included, so exactly one row per question looks selected
                // after any tap.
                option1layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        radio1.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);


                        // Alpha 1 marks the chosen radio and 0.54 dims the others; the alpha is
                        // set separately from the icon swap above.
                        radio1.setAlpha(1f);
                        radio2.setAlpha(0.54f);
                        radio3.setAlpha(0.54f);
                        radio4.setAlpha(0.54f);
                        radio5.setAlpha(0.54f);
                        radio6.setAlpha(0.54f);
                        radio7.setAlpha(0.54f);
                        radio8.setAlpha(0.54f);
                        radio9.setAlpha(0.54f);
                        radio10.setAlpha(0.54f);



                        // ContextCompat.getColor resolves the colour through getActivity(), so
                        // this handler expects the fragment to still be attached when the row is
                        // tapped.
                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));

                        // Stores the displayed label text, which after the shuffle may be the
                        // right answer or any of the options.
                        answers.put(questionId, listText1.getText().toString());

                        // Completion test: with 3 questions, the third distinct question_id added
                        // makes the size 3 and calls enableNextButton. Later re-selections keep
                        // the size at 3 and call it again with the updated map each time.
                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);
                        }

                        // Logs the whole map after every selection.
                        Log.i("TestDemo","answerList = "+answers);
                    }
                });
                // Row 2 handler: the same reset-then-highlight sequence as row 1, with row 2 as
                // the checked, opaque, highlighted row and listText2 as the recorded text.
                option2layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        radio1.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);


                        radio2.setAlpha(1f);
                        radio1.setAlpha(0.54f);
                        radio3.setAlpha(0.54f);
                        radio4.setAlpha(0.54f);
                        radio5.setAlpha(0.54f);
                        radio6.setAlpha(0.54f);
                        radio7.setAlpha(0.54f);
                        radio8.setAlpha(0.54f);
                        radio9.setAlpha(0.54f);
                        radio10.setAlpha(0.54f);




                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));

                        // Overwrites any earlier choice for this question, so switching from row 1
                        // to row 2 leaves the map size unchanged.
                        answers.put(questionId, listText2.getText().toString());

                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);
                        }

                        Log.i("TestDemo","answerList = "+answers);
                    }
                });
                // Rows 3 to 10 repeat the same sequence; each records whatever text the visibility
                // chain put in its own label.
                option3layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        radio1.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);


                        radio3.setAlpha(1f);
                        radio2.setAlpha(0.54f);
                        radio1.setAlpha(0.54f);
                        radio4.setAlpha(0.54f);
                        radio5.setAlpha(0.54f);
                        radio6.setAlpha(0.54f);
                        radio7.setAlpha(0.54f);
                        radio8.setAlpha(0.54f);
                        radio9.setAlpha(0.54f);
                        radio10.setAlpha(0.54f);

                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));

                        // If this row was never filled because the options ran out, its label
                        // keeps whatever text the layout gave it, and that text is what a tap
                        // would store.
                        answers.put(questionId, listText3.getText().toString());

                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);
                        }

                        Log.i("TestDemo","answerList = "+answers);


                    }
                });
                // Row 4 handler; the alpha lines list the chosen radio first but still set all
                // ten.
                option4layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        radio1.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);

                        radio4.setAlpha(1f);
                        radio1.setAlpha(0.54f);
                        radio2.setAlpha(0.54f);
                        radio3.setAlpha(0.54f);
                        radio5.setAlpha(0.54f);
                        radio6.setAlpha(0.54f);
                        radio7.setAlpha(0.54f);
                        radio8.setAlpha(0.54f);
                        radio9.setAlpha(0.54f);
                        radio10.setAlpha(0.54f);

                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));

                        answers.put(questionId, listText4.getText().toString());

                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);
                        }

                        Log.i("TestDemo","answerList = "+answers);


                    }
                });
                // Row 5 handler; like the others, it resets every row before highlighting its own.
                option5layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        radio1.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);

                        radio5.setAlpha(1f);
                        radio1.setAlpha(0.54f);
                        radio2.setAlpha(0.54f);
                        radio3.setAlpha(0.54f);
                        radio4.setAlpha(0.54f);
                        radio6.setAlpha(0.54f);
                        radio7.setAlpha(0.54f);
                        radio8.setAlpha(0.54f);
                        radio9.setAlpha(0.54f);
                        radio10.setAlpha(0.54f);

                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));

                        answers.put(questionId, listText5.getText().toString());

                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);
                        }

                        Log.i("TestDemo","answerList = "+answers);


                    }
                });

                // Row 6 handler; its background and radio changes mirror row 5's, shifted by one
                // row.
                option6layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        radio1.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);


                        radio6.setAlpha(1f);
                        radio1.setAlpha(0.54f);
                        radio2.setAlpha(0.54f);
                        radio3.setAlpha(0.54f);
                        radio4.setAlpha(0.54f);
                        radio5.setAlpha(0.54f);
                        radio7.setAlpha(0.54f);
                        radio8.setAlpha(0.54f);
                        radio9.setAlpha(0.54f);
                        radio10.setAlpha(0.54f);

                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));

                        answers.put(questionId, listText6.getText().toString());

                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);
                        }

                        Log.i("TestDemo","answerList = "+answers);


                    }
                });
                // Row 7 handler, same pattern, recording listText7.
                option7layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        radio1.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);

                        radio7.setAlpha(1f);
                        radio1.setAlpha(0.54f);
                        radio2.setAlpha(0.54f);
                        radio3.setAlpha(0.54f);
                        radio4.setAlpha(0.54f);
                        radio5.setAlpha(0.54f);
                        radio6.setAlpha(0.54f);
                        radio8.setAlpha(0.54f);
                        radio9.setAlpha(0.54f);
                        radio10.setAlpha(0.54f);

                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));

                        answers.put(questionId, listText7.getText().toString());

                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);
                        }

                        Log.i("TestDemo","answerList = "+answers);


                    }
                });
                // Row 8 handler, same pattern, recording listText8.
                option8layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        radio1.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);

                        radio8.setAlpha(1f);
                        radio1.setAlpha(0.54f);
                        radio2.setAlpha(0.54f);
                        radio3.setAlpha(0.54f);
                        radio4.setAlpha(0.54f);
                        radio5.setAlpha(0.54f);
                        radio6.setAlpha(0.54f);
                        radio7.setAlpha(0.54f);
                        radio9.setAlpha(0.54f);
                        radio10.setAlpha(0.54f);

                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));

                        answers.put(questionId, listText8.getText().toString());

                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);

                        }

                        Log.i("TestDemo","answerList = "+answers);

                    }
                });
                // Row 9 handler, same pattern, recording listText9.
                option9layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        radio1.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);

                        radio9.setAlpha(1f);
                        radio1.setAlpha(0.54f);
                        radio2.setAlpha(0.54f);
                        radio3.setAlpha(0.54f);
                        radio4.setAlpha(0.54f);
                        radio5.setAlpha(0.54f);
                        radio6.setAlpha(0.54f);
                        radio7.setAlpha(0.54f);
                        radio8.setAlpha(0.54f);
                        radio10.setAlpha(0.54f);

                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));

                        answers.put(questionId, listText9.getText().toString());

                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);
                        }

                        Log.i("TestDemo","answerList = "+answers);


                    }
                });
                // Row 10 handler; here row 10's alpha is set last rather than first, with the same
                // end result.
                option10layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        radio1.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio2.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio3.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio4.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio5.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio6.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio7.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio8.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio9.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                        radio10.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);

                        radio1.setAlpha(0.54f);
                        radio2.setAlpha(0.54f);
                        radio3.setAlpha(0.54f);
                        radio4.setAlpha(0.54f);
                        radio5.setAlpha(0.54f);
                        radio6.setAlpha(0.54f);
                        radio7.setAlpha(0.54f);
                        radio8.setAlpha(0.54f);
                        radio9.setAlpha(0.54f);
                        radio10.setAlpha(1f);

                        option1layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option2layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option3layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option4layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option5layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option6layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option7layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option8layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option9layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.white));
                        option10layout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.ca_yellow_hover));

                        // Records row 10's label, which holds an option text only when the
                        // question has all nine options.
                        answers.put(questionId, listText10.getText().toString());

                        // Same completion test as row 1. Since the map is shared by all questions,
                        // answering the last open question, in any order, triggers the call.
                        if (answers.size() == questionArray.length()){
                            getButtonStateListener(CATestComprehensionFragment.this).enableNextButton(answers);
                        }

                        Log.i("TestDemo","answerList = "+answers);


                    }
                });

                // Adds the finished row in array order, so the on-screen order matches the
                // numbering from the question text.
                questionList.addView(view);
            }
        } catch (JSONException e) {
            // The exception is only printed; questions added before the failure stay on screen and
            // the later ones are not shown.
            e.printStackTrace();
        }
    }

    /**
     * Takes a visibility flag and only logs through logVisible or logHidden; it changes no view
     * and no field.
     */
    public void setVisibility(boolean visible)
    {
        if(visible)
        {
            logVisible();
        }
        else
        {
            logHidden();
        }
    }

    /**
     * Adds nothing to the base lifecycle step; rows and answers are left as they were when the
     * view was built.
     */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Writes nothing extra into outState, so answers is not saved by this class and a recreated
     * view starts from the empty map made in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }


}
