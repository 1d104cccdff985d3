/*
 * Shows a multiple-choice question as up to six tappable cards. onCreateView parses the question
 * JSON from the arguments and fills options with the right answer first, followed by the non-empty
 * distractors. setVisibility(true) then shuffles them and calls setupCards, which fits one shared
 * text size across the cards and wires each card's click to record the answer, notify the host's
 * ButtonStateListener and mark the card. It then either dims the cards when a result is set or
 * animates them in and starts an eight-second pulse. The pulse stops once selectedCard leaves the
 * NO_CARD_SELECTED sentinel, and card positions passed between methods are one-based.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.TelbeRa.app.CAFragment;
import com.TelbeRa.common.CAAnimationListener;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.DeviceUtility;
import com.TelbeRa.defaults.Defaults;
import com.telbera.test.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CATextOptionsFragment extends CAFragment {

    public static final int TEXT_INDEX = 0;
    /**
     * Sentinel kept in selectedCard while nothing is chosen; real positions are one-based (1 to
     * 6), so they never equal it.
     */
    public static final int NO_CARD_SELECTED = -987654;
    public static final int TIP_OPTION_INDEX = 1;

    /**
     * Repeating pulse timer; replaced by scheduleCardCycle and cancelled either in onDestroyView
     * or by its own task once a card is selected.
     */
    public Timer cycleTimer;
    public Timer checkTimer;
    public TextView headingView;
    /**
     * Option texts in display order: entry i is shown on cards[i], so any reorder must be followed
     * by setupCards for the cards to match.
     */
    public ArrayList<String> options;
    /**
     * Only the first options.size() cards are visible; the rest are set to GONE.
     */
    public RelativeLayout[] cards;
    public int selectedCard = NO_CARD_SELECTED;
    public String correctOption;
    public String slideDataKey;
    /**
     * Set only through setResult; when resultAvailable is true, setupCards dims the cards instead
     * of animating them.
     */
    public boolean result, resultAvailable;
    public ButtonStateListener buttonListener;
    /**
     * Holds at most one entry, questionId mapped to the chosen option text; it is cleared and
     * refilled on every click.
     */
    public HashMap<String, String> answers;
    public String questionId;
    public JSONObject question;
    public String mslideId;

    //region Life cycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.slide_test_options, container, false);
        headingView = rootView.findViewById(R.id.heading);
        // Lets a heading longer than its view scroll instead of being cut off.
        headingView.setMovementMethod(new ScrollingMovementMethod());
        options = new ArrayList<>();

        // Sized to the six card views in the layout; options must not exceed six entries, since
        // setupCards indexes cards by option position.
        cards = new RelativeLayout[6];
        cards[0] = rootView.findViewById(R.id.card_1);
        cards[1] = rootView.findViewById(R.id.card_2);
        cards[2] = rootView.findViewById(R.id.card_3);
        cards[3] = rootView.findViewById(R.id.card_4);
        cards[4] = rootView.findViewById(R.id.card_5);
        cards[5] = rootView.findViewById(R.id.card_6);

        Typeface languageTypeface = Defaults.getSpecialLanguageTypeface(getActivity());
        if (languageTypeface != null) {
            CAUtility.setFontToAllTextView(getActivity(), rootView, languageTypeface);
        }

        if (CAUtility.isTablet(getActivity())) {
            CAUtility.setFontSizeToAllTextView(getActivity(), rootView);
        }

        // Read the question and its options from the arguments
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                question = new JSONObject(bundle.getString("questionObject"));
                questionId = question.optString("question_id");
                String questionStatement = question.optString("question");
                // The right answer is stored as correctOption and always enters options first;
                // only the shuffle in setVisibility moves it.
                String option_1 = question.optString("right_answer");
                String option_2 = question.optString("option_1");
                String option_3 = question.optString("option_2");
                String option_4 = question.optString("option_3");
                String option_5 = question.optString("option_4");
                String option_6 = question.optString("option_5");

                setHeading(questionStatement);
                correctOption = option_1;
                options.add(option_1);
                // Distractors are taken in order and the chain stops at the first empty one: if
                // option_3 is empty, option_4 and option_5 are skipped even when filled.
                if (!"".equals(option_2)) {
                    options.add(option_2);
                    if (!"".equals(option_3)) {
                        options.add(option_3);
                        if (!"".equals(option_4)) {
                            options.add(option_4);
                            if (!"".equals(option_5)) {
                                options.add(option_5);
                                if (!"".equals(option_6)) {
                                    options.add(option_6);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // On first creation selectedCard is still the sentinel, so this shuffles the new options
        // before the cards are built.
        setVisibility(true);

        return rootView;
    }

    //endregion

    //region Override methods

    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ButtonStateListener for card clicks to reach it;
            // otherwise the failed cast is ignored and buttonListener stays null.
            buttonListener = (ButtonStateListener) activity;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void setVisibility(boolean visible) {
        // A visible call reshuffles while no card is chosen; once one is, the order is kept so the
        // chosen position still holds the chosen option.
        if (visible && options.size() > 0) {
            if (selectedCard == NO_CARD_SELECTED) Collections.shuffle(options);
            setupCards();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pulse is scheduled again when a new view sets up its cards
        if (cycleTimer != null) {
            cycleTimer.cancel();
            cycleTimer = null;
        }
    }

    @Override
    public void pageScrollStateChanged() {
    }
    //endregion

    //region Class methods

    /**
     * Shows options in the form of cards on the layout
     */
    public final void setupCards() {
        // Sets text size to fit, so text will be the max possible and yet accomodate

        // Setup needed values
        TextView cardWithTextSize = cards[TEXT_INDEX].findViewById(R.id.text_card_text);
        int maxTextSize = (int) cardWithTextSize.getTextSize(); // size in px that is set in XML.
        final int minTextSize = CAUtility.dpToPx(13, getActivity()); // smallest accepted size in px (13dp)
        // A text view used only to measure the text
        TextView measureTextView = new TextView(getActivity());
        measureTextView.setTextSize(maxTextSize);
        measureTextView.setLayoutParams(new ViewGroup.LayoutParams(cardWithTextSize.getWidth(), cardWithTextSize.getHeight()));
        // The first card's padding is used to measure every card, so all cards are treated as
        // sharing the same padding.
        int paddingLeft = cardWithTextSize.getPaddingLeft(), paddingRight = cardWithTextSize.getPaddingRight(), paddingTop = cardWithTextSize.getPaddingTop(), paddingBottom = cardWithTextSize.getPaddingBottom();
        measureTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Repeat for each option to set up the text fields and find the smallest size needed
        int index;
        for (index = 0; index < options.size(); index++) {
            TextView curTextView = cards[index].findViewById(R.id.text_card_text);
            // A card hidden for an earlier, shorter list is shown again
            cards[index].setVisibility(View.VISIBLE);
            String curText = options.get(index);
            curTextView.setText(curText);
            // Before the first layout pass getWidth and getHeight are zero, so availableHeight is
            // not positive and the shrink loop is skipped, leaving the XML size.
            int availableWidth = curTextView.getWidth() - (paddingLeft + paddingRight);
            int availableHeight = curTextView.getHeight() - (paddingTop + paddingBottom);
            // Reduce size till max height is reached
            while (availableHeight > 0 && CAUtility.getHeightOfMultiLineText(curText, measureTextView, availableWidth) > availableHeight && maxTextSize > minTextSize) {
                maxTextSize -= 1;
                measureTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            }

            // Here the card and the radio button of the card are both used to trigger the CARD SELECTED event
            final int position = index + 1;
            View.OnClickListener cardClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The map is reused across clicks, so it only ever holds the latest choice.
                    if (answers == null) {
                        answers = new HashMap<>();
                    } else {
                        answers.clear();
                    }
                    answers.put(questionId, options.get(position - 1));
                    // The host is told the chosen answer before the card is marked; buttonListener
                    // must be non-null here.
                    buttonListener.enableNextButton(answers);
                    onCardClicked(position);
                }
            };
            cards[index].setOnClickListener(cardClickListener);
            (cards[index].findViewById(R.id.text_card_radio_button)).setOnClickListener(cardClickListener);
        }
        // Set text view size to the smallest one required
        for (int cardIndex = 0; cardIndex < cards.length; cardIndex++) {
            TextView cardTextView = cards[cardIndex].findViewById(R.id.text_card_text);
            cardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        }
        // Make excess cards invisible
        if (index < 6) {
            for (; index < 6; index++) {
                cards[index].setVisibility(View.GONE);
            }
        }
        // With a result set, every card is drawn at half opacity, and neither the entry animation
        // nor the pulse is started.
        if (isResultAvailable()) {
            for (index = 0; index < cards.length; index++) {
                cards[index].setAlpha(0.5f);
            }
        } else if (DeviceUtility.canAnimate(getActivity())) {
            animateCards();
        }
    }

    /**
     * Animates the cards in one by one and starts the repeating pulse
     */
    public void animateCards() {
        // Each card is hidden and then revealed by its animation start, staggered by its one-based
        // position: 100, 200 and 300 ms for three cards.
        for (int index = 0; index < options.size(); index++) {
            cards[index].setVisibility(View.INVISIBLE);
            animateCardIn(cards[index], (index + 1) * 100);
        }
        scheduleCardCycle();
    }

    /**
     * Animate each card one by one
     *
     * @param delay describes the time after which each card would occur
     */
    public final void animateCardIn(final RelativeLayout card, long delay) {
        // postDelayed runs the runnable and its listener on the UI thread; errors such as the
        // fragment being detached by the time the delay ends are swallowed.
        card.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Animate the in card
                    Animation cardInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce_in_right);
                    cardInAnimation.setAnimationListener(new CAAnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Make card visible
                            try {
                                card.setVisibility(View.VISIBLE);
                            } catch (Throwable ignored) {

                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                animation.reset();
                                card.clearAnimation(); // Important
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                    card.startAnimation(cardInAnimation);
                } catch (Throwable ignored) {
                }
            }
        }, delay);
    }

    /**
     * Pulse animation repeats every 8 seconds until a card is chosen
     */
    public final void scheduleCardCycle() {
        // Cancelling any previous timer first keeps a single pulse cycle per fragment, even when
        // setupCards runs again.
        if (cycleTimer != null) {
            cycleTimer.cancel();
            cycleTimer = null;
        }
        cycleTimer = new Timer();
        // First fires after 8000 ms and then every 8000 ms on the timer's background thread, so
        // the cards are touched only through pulseCard, which posts to the UI thread.
        cycleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (getSelectedCard() == NO_CARD_SELECTED) {
                        // For each card -  play animation with intervals
                        for (int index = 0; index < options.size(); index++) {
                            final int cardIndex = index;
                            // A fresh one-shot Timer per card staggers the pulses 100 ms apart:
                            // card 0 at 0 ms, card 1 at 100 ms, card 2 at 200 ms.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        pulseCard(cards[cardIndex]);
                                    }catch (Throwable ignored){

                                    }
                                }
                            }, cardIndex * 100);
                        }
                    } else { // a card is selected - cancel the pulse
                        // The task cancels its own timer, so no further pulses run after a
                        // selection.
                        cycleTimer.cancel();
                        cycleTimer = null;
                    }
                }catch (Throwable ignored){

                }
            }
        }, 8000, 8000);
    }

    public final void pulseCard(final RelativeLayout card) {
        card.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing first stops any running entry or pulse animation, so the new pulse
                    // starts from the card's resting state.
                    card.clearAnimation();
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.tada_step_20);
                    animation.setAnimationListener(new CAAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                animation.reset();
                                card.clearAnimation();
                                // Leaves the card visible after the pulse even if the entry
                                // animation never revealed it.
                                card.setVisibility(View.VISIBLE);
                            }catch (Throwable ignored){

                            }

                        }
                    });
                    card.startAnimation(animation);
                }catch (Throwable ignored){

                }
            }
        });
    }

    /**
     * slideBoxID is ignored; the call behaves like the three-argument form.
     */
    public final void updateOptions(String[][] optionsContent, int correctIndex, boolean cleared, int slideBoxID) {
        updateOptions(optionsContent, correctIndex, cleared);
    }

    /**
     * Update the options displayed on fragment
     *
     * @param optionsContent : String[][] - consists of all the options
     * @param correctIndex   : int - the index of correct option
     * @param cleared        : boolean- true if result is available
     */
    public final void updateOptions(String[][] optionsContent, int correctIndex, boolean cleared) {
        // Once the result is available and options already exist, the cards shown are kept
        // unchanged.
        if (cleared && options.size() > 0) {
            return;
        }
        if (optionsContent == null) {
            return;
        }

        // correctIndex arrives one-based; after this it indexes optionsContent rows directly.
        correctIndex = correctIndex - 1;

        // Example: with 3 rows and correctIndex 4, the converted index 3 is past the last row (2),
        // so the error is logged and nothing changes.
        if (correctIndex > optionsContent.length - 1) {
            CAUtility.printStackTrace(new ArrayIndexOutOfBoundsException("Correct-index is larger than options size"));
            return;
        }
        // With more than four rows, only row 0 and the correct row are kept, the correct row being
        // copied into row 1 of the caller's array when its index is above 1. Example: 5 rows with
        // correctIndex 4 keeps rows 0 and 3.
        if (optionsContent.length > 4) {

            if (correctIndex > 1) {
                String[] correctOptions = optionsContent[correctIndex];
                optionsContent[1] = correctOptions;
            }

            optionsContent = Arrays.copyOf(optionsContent, 2);

        }

        // Only column TEXT_INDEX of each row is read, so every row needs at least one element.
        options.clear();
        for (String[] row : optionsContent) {
            options.add(row[TEXT_INDEX]);
        }
        // randomize options here
        Collections.shuffle(options);
        setupCards();

    }

    public final void playSound(String curText) {

    }

    public final void speakLearningWord(int audioBoxID) {

    }

    public final void speakLearningLanguageText(String textToSpeak, UtteranceProgressListener utteranceProgressListener, boolean clickable) {

    }

    public final void speakLearningLanguageText(String textToSpeak, UtteranceProgressListener utteranceProgressListener) {

    }

    public final void speakLearningWord(int audioBoxID, UtteranceProgressListener utteranceProgressListener) {

    }

    public final void speakLearningLanguageText(String textToSpeak, boolean clickable) {

    }

    public final void speakLearningLanguageText(String textToSpeak) {

    }

    public void onCardClicked(int position) {
        // The position is stored first because selectCard reads it back through getSelectedCard.
        setSelectedCard(position);
        // Resetting every visible card first leaves exactly one card marked.
        unselectAllCards();
        selectCard(getSelectedCard(), isResultAvailable());
    }

    public final void unselectAllCards() {
        for (int index = 0; index < options.size(); index++) {
            ImageView radioButton = cards[index].findViewById(R.id.text_card_radio_button);
            radioButton.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
            radioButton.setAlpha(0.54f);
            cards[index].setBackgroundResource(R.drawable.text_card);
        }
    }

    public final void selectCard(final int selectedCardPosition, boolean disabled) {
        // Converts the one-based position to an array index; position 1 marks cards[0].
        ImageView radioButton = cards[selectedCardPosition - 1].findViewById(R.id.text_card_radio_button);
        radioButton.setImageResource(R.drawable.ic_radio_button_checked_green_24dp);
        radioButton.setAlpha(1f);
        cards[selectedCardPosition - 1].setBackgroundResource(R.drawable.text_card_selected);

    }

    public final void disableCheckButton() {
    }

    public void enableCheckButton() {
        // Needs a selected card: with selectedCard still the sentinel, the index is negative and
        // options.get throws.
        String selectedAnswerText = options.get(getSelectedCard() - 1),
                tip = options.get(getSelectedCard() - 1);
        Bundle slideData = new Bundle();
        slideData.putString("selectedOption", selectedAnswerText);
        slideData.putString("correctOption", correctOption);
        // slide_id is added only when mslideId has been set.
        if (mslideId != null) {
            slideData.putString("slide_id", mslideId);
        }
        if (!tip.equalsIgnoreCase("")) {
            if (selectedAnswerText.equalsIgnoreCase(correctOption)) {
                slideData.putString("tipCorrect", tip);
            } else {
                slideData.putString("tipIncorrect", tip);
            }
        }
        enableCheckButton(slideData);
    }

    public final void enableCheckButton(Bundle slideData) {
        setCheckTimer(0);
    }

    public final void setCheckTimer(long delay) {
        resetCheckTimer(); // To prevent multiple timers
        checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer task runs on a background thread; posting through headingView moves
                // the work onto the UI thread.
                headingView.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        }, delay);
    }

    public final void resetCheckTimer() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    public void enableContinueButton() {
        Bundle slideData = new Bundle();
        // The option text is read by one-based position, and the bundle is nested under the key
        // set through setSlideDataKey.
        slideData.putString("selectedOption", options.get(getSelectedCard() - 1));
        slideData.putString("correctOption", correctOption);
        slideData.putBoolean("cleared", result);
        Bundle wrapper = new Bundle();
        wrapper.putBundle(slideDataKey, slideData);
        enableContinueButton(wrapper);
    }

    public final void enableContinueButton(Bundle slideData) {
    }


    /**
     * Only records the flags; the cards are dimmed on the next setupCards run, not here.
     */
    public final void setResult(boolean resultAvailable, boolean result) {
        this.resultAvailable = resultAvailable;
        this.result = result;
    }

    public final String getCorrectOption() {
        return correctOption;
    }

    public final void setSlideDataKey(String slideDataKey) {
        this.slideDataKey = slideDataKey;
    }

    public final void setHeading(CharSequence heading) {
        CharSequence text = heading;
        boolean spannableChangeRequired = false;
        try {
            String headingString = heading.toString();
            // Returns without setting the heading when the fragment is not attached, since the
            // color lookup needs the activity.
            if (!isAdded()) return;
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.ca_red));
            // The offsets 6, 7 and 8 below skip the tag strings: "<left>" has 6 characters,
            // "</left>" and "<right>" have 7, and "</right>" has 8.
            int leftStartIndex = headingString.indexOf("<left>");
            int leftEndIndex = headingString.indexOf("</left>", leftStartIndex + 6);
            String leftText = "";
            SpannableString leftSpannableString = null;
            int rightStartIndex;
            int rightEndIndex;
            String aroundRightText;
            String rightText;
            SpannableString rightSpannableString;
            String rightTextSpannableOnly;
            String extraTextAfterRight;
            // Only the left pair is needed to take the tagged path; without it the heading is
            // parsed as HTML.
            if (leftStartIndex > -1 && leftEndIndex > -1) {
                String extraTextBeforeLeft = headingString.substring(0, leftStartIndex);
                leftText = headingString.substring(leftStartIndex + 6, leftEndIndex);
                leftSpannableString = new SpannableString(leftText);
                leftSpannableString.setSpan(foregroundColorSpan, 0, leftSpannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                rightStartIndex = headingString.indexOf("<right>", leftEndIndex + 7);
                rightEndIndex = headingString.indexOf("</right>", rightStartIndex + 7);
                // If left is found but no right pair follows, text stays the raw heading and is
                // still shown without HTML parsing, with its tags visible.
                if (rightStartIndex > -1 && rightEndIndex > -1) {
                    // The text between </left> and <right>, trimmed, shown uncoloured between the
                    // two red parts.
                    aroundRightText = headingString.substring(leftEndIndex + 7, rightStartIndex).trim();
                    rightText = headingString.substring(rightStartIndex + 7, rightEndIndex);
                    rightSpannableString = new SpannableString(rightText);
                    if (!isAdded())
                        return;
                    rightSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.ca_red)), 0, rightSpannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    rightTextSpannableOnly = headingString.substring(rightEndIndex + 8, headingString.length());

                    Defaults.getInstance(getActivity().getApplicationContext());
                    // Example: "A <left>x</left> is <right>y</right>" gives between-text "is",
                    // which gains quotes and a space on each side because text exists before and
                    // after, so it reads A x "is" y with x and y in red.
                    if (!"".equals(aroundRightText)) {
                        // Put a quotation around right
                        if (extraTextBeforeLeft.trim().length() > 0 || leftText.trim().length() > 0 || rightText.trim().length() > 0 || rightTextSpannableOnly.trim().length() > 0) {
                            aroundRightText = "\"" + aroundRightText + "\"";
                        }
                        // Add space before right
                        if (extraTextBeforeLeft.trim().length() > 0 || leftText.trim().length() > 0) {
                            aroundRightText = " " + aroundRightText;
                        }
                        // Add space after right
                        if (rightText.trim().length() > 0 || rightTextSpannableOnly.trim().length() > 0) {
                            aroundRightText = aroundRightText + " ";
                        }

                    }

                    // concat keeps the colour spans from both spannable parts in the combined
                    // text.
                    text = TextUtils.concat(extraTextBeforeLeft, leftSpannableString, aroundRightText, rightSpannableString, rightTextSpannableOnly);
                }
                // Tags found: show the text as is instead of parsing it as HTML
                spannableChangeRequired = true;
            }
        } catch (Throwable ignored) {
        }

        // Plain headings go through Html.fromHtml so their markup is rendered; tagged headings are
        // set as built.
        if (spannableChangeRequired)
            headingView.setText(text);
        else {
            headingView.setText(Html.fromHtml(text.toString()));
        }
    }


    public final ArrayList<String> getOptions() {
        return options;
    }

    public final void setSelectedCard(int selectedCard) {
        this.selectedCard = selectedCard;
    }

    public final int getSelectedCard() {
        return selectedCard;
    }

    public final boolean isResultAvailable() {
        return resultAvailable;
    }

    public final boolean getResult() {
        return result;
    }

    public final String getSlideDataKey() {
        return slideDataKey;
    }

    public final CharSequence getHeading() {
        // Returns the displayed text, including the red spans when the heading was tagged.
        return headingView.getText();
    }

    public final String getOptionAtIndex(int index) {
        String result = null;
        // Returns null for an index at or past the end, but a negative index still reaches
        // options.get and throws.
        if (options != null && options.size() > index) {
            result = options.get(index);
        }
        return result;
    }

    public final String getTipAtIndex(int tipIndex) {
        String result = null;
        // Same lookup over the same options list as getOptionAtIndex.
        if (options != null && options.size() > tipIndex) {
            result = options.get(tipIndex);
        }
        return result;
    }
    //endregion

}
