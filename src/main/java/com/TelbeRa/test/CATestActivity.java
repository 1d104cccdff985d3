/*
 * Builds a flat list of TestPage screens from the test JSON and shows them one at a time as
 * fragments. buildPages fills pages once in onCreate. showPage replaces the fragment, sets the
 * buttons and the section clock, and starts listening audio. The next or submit button calls
 * leavePage, which turns pageAnswers into saveResponse calls, and then moveNext, which calls
 * finishTest after the last page. Fragments call back through the listener interfaces to fill
 * pageAnswers, enable buttons, skip instructions and hand over speaking recordings. sectionScores,
 * questionList and audioList collect results across pages and go to TestResultActivity.
 */
package com.TelbeRa.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.TelbeRa.app.CAFragmentActivity;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.tts.CATTSUtility;
import com.TelbeRa.database.entity.TestResponse;
import com.telbera.test.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The test player. The test JSON (extra "testJson") holds one object per section, taken in the
 * order of SECTIONS. A section object either holds its sets directly or groups them by level
 * (A2 to C2) and set (Set_0 to Set_9), as TestLoadingScreen reads the listening audio. A set
 * holds a "question" array; reading and listening sets also hold the passage ("content") or the
 * recording ("audio_path", or "transcript" spoken by TTS when there is no file). A section may
 * give "time" in seconds and "instructions".
 * Each section starts with its instruction screen, then one page per question (one page per set
 * for reading and listening). Answers come back as option text through ButtonStateListener and
 * are kept as TestResponse rows when the page is left; speaking answers are recordings, sent to
 * the server by AudioUploadService and again by TestResultActivity for those still pending.
 */
public class CATestActivity extends CAFragmentActivity implements ButtonStateListener, SetTitleListener, CAAudioTestFragment.AudioCompletionListener {

    /**
     * Sections are read in this order; a section missing from the JSON or without questions gets
     * no pages.
     */
    public static final String[] SECTIONS = {"Grammar", "Vocabulary", "Listening", "Reading", "Writing", "Speaking"};
    /**
     * readSets reads the levels in this order.
     */
    public static final String[] LEVELS = {"A2", "B1", "B2", "C1", "C2"};

    /**
     * TestPage.createFragment maps these kinds to fragments; any other value there gives the audio
     * fragment.
     */
    public static final int PAGE_INSTRUCTION = 0;
    public static final int PAGE_AUDIO_INSTRUCTION = 1;
    public static final int PAGE_OPTIONS = 2;
    public static final int PAGE_COMPREHENSION = 3;
    public static final int PAGE_WRITING = 4;
    public static final int PAGE_AUDIO = 5;

    /**
     * Action of the local broadcast registered in onCreate; its extras "result" and "id" tell
     * which recording was uploaded.
     */
    public static final String AUDIO_UPLOAD_RESULT = "com.audioTest.upload";

    public boolean isSampleTest = false;
    public JSONObject testData;
    public String testId, testNumber, mTestStartTime;
    public ArrayList<TestPage> pages = new ArrayList<>();
    /**
     * -1 before the first page; leavePage and the listener methods check the range before using
     * it.
     */
    public int currentIndex = -1;
    public Fragment currentFragment;
    /**
     * Answers of the page on screen: question_id mapped to the option text or the typed text.
     */
    public HashMap<String, String> pageAnswers = new HashMap<>();
    /**
     * Holds an entry, in build order, for every section that got pages, so saveResponse can add to
     * the existing score.
     */
    public LinkedHashMap<String, Integer> sectionScores = new LinkedHashMap<>();
    /**
     * Answers keyed by question_id; saveResponse also uses it to ignore a second save of the same
     * question.
     */
    public HashMap<String, HashMap<String, String>> questionList = new HashMap<>();
    /**
     * Question ids of the recordings not yet confirmed uploaded.
     */
    public ArrayList<String> audioList = new ArrayList<>();
    /**
     * Counts saved answers in order and is stored as each response's question number.
     */
    public int questionNumber = 0;

    public TextView titleText, sectionTimeText;
    public ProgressBar progressBar;
    public Button nextButton, submitButton;

    public Handler sectionTimerHandler = new Handler();
    public String timedSection;
    /**
     * Wall-clock end time, so each tick works out the time left from the clock instead of counting
     * down.
     */
    public long sectionEndTime;
    public MediaPlayer listeningPlayer;
    public BroadcastReceiver audioUploadReceiver;

    /**
     * One screen of the test: the fragment kind, the section it belongs to and its arguments.
     */
    public static class TestPage {
        public int kind;
        public int instructionNumber;
        public String section;
        /**
         * "not_set" remains for sets read from a section that has no levels.
         */
        public String groupId = "not_set";
        public String setId = "not_set";
        /**
         * The question object for a question page; the whole set for a set or comprehension page.
         */
        public JSONObject data;
        /**
         * Filled by buildPages and handed to every fragment created for the page.
         */
        public Bundle args = new Bundle();

        /**
         * Each call makes a new fragment, so returning to a page starts it fresh.
         */
        public Fragment createFragment() {
            Fragment fragment;
            switch (kind) {
                case PAGE_INSTRUCTION:
                    // Instruction numbers 2 to 4 pick the later screens; any other number gets the
                    // first screen.
                    if (instructionNumber == 2) fragment = new CATestInstructionFragment2();
                    else if (instructionNumber == 3) fragment = new CATestInstructionFragment3();
                    else if (instructionNumber == 4) fragment = new CATestInstructionFragment4();
                    else fragment = new CATestInstructionFragment();
                    break;
                case PAGE_AUDIO_INSTRUCTION:
                    if (instructionNumber == 2) fragment = new CAAudioTestInstructionFragment2();
                    else if (instructionNumber == 3) fragment = new CAAudioTestInstructionFragment3();
                    else if (instructionNumber == 4) fragment = new CAAudioTestInstructionFragment4();
                    else fragment = new CAAudioTestInstructionFragment();
                    break;
                case PAGE_OPTIONS:
                    fragment = new CATextOptionsFragment();
                    break;
                case PAGE_COMPREHENSION:
                    fragment = new CATestComprehensionFragment();
                    break;
                case PAGE_WRITING:
                    fragment = new CAWritingTestFragment();
                    break;
                default:
                    fragment = new CAAudioTestFragment();
                    break;
            }
            fragment.setArguments(args);
            return fragment;
        }

        public boolean isInstruction() {
            return kind == PAGE_INSTRUCTION || kind == PAGE_AUDIO_INSTRUCTION;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ca_test);

        titleText = findViewById(R.id.title);
        sectionTimeText = findViewById(R.id.sectionTime);
        progressBar = findViewById(R.id.test_progress);
        nextButton = findViewById(R.id.next_button);
        submitButton = findViewById(R.id.submit_button);

        Bundle bundle = getIntent().getExtras();
        String testJson = null;
        if (bundle != null) {
            isSampleTest = bundle.getBoolean("isSampleTest", false);
            testJson = bundle.getString("testJson");
        }
        // "-1" when no test id is stored.
        testId = Preferences.get(getApplicationContext(), "TEST_ID", "-1");
        // Start time as epoch milliseconds in text, passed on to the result screen.
        mTestStartTime = String.valueOf(System.currentTimeMillis());

        try {
            testData = new JSONObject(testJson);
            testNumber = testData.optString("testNumber", "0");
            buildPages();
        } catch (Exception e) {
            // A missing or unreadable test leaves nothing to show
            e.printStackTrace();
        }
        // Also reached when buildPages threw; pages added before the error are kept and shown.
        if (pages.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.test_player_no_test, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // One progress step per page, instruction pages included.
        progressBar.setMax(pages.size());

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are disabled first so a second tap does not repeat the save and the
                // move; the next fragment enables them again.
                disableButtons();
                leavePage();
                moveNext();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit does the same as next; the page decides which of the two is visible.
                disableButtons();
                leavePage();
                moveNext();
            }
        });

        audioUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An uploaded recording needs no second upload from the result screen
                if (intent.getBooleanExtra("result", false)) {
                    // remove(Object) drops the matching id; an unknown id changes nothing.
                    audioList.remove(intent.getStringExtra("id"));
                }
            }
        };
        // Registered before the first page, so results of uploads queued by speaking pages arrive
        // while this activity lives.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(audioUploadReceiver, new IntentFilter(AUDIO_UPLOAD_RESULT));

        showPage(0);
    }

    //region Building the pages

    public final void buildPages() throws JSONException {
        // Counts only the sections that get pages; for example, with no Vocabulary questions
        // Listening becomes section 2.
        int sectionNumber = 0;
        for (String section : SECTIONS) {
            JSONObject sectionObj = testData.optJSONObject(section);
            if (sectionObj == null) {
                continue;
            }
            ArrayList<TestPage> sets = readSets(section, sectionObj);
            // Total questions over all the section's sets; two sets of 5 give 10 for the
            // instruction screen.
            int count = 0;
            for (TestPage set : sets) {
                JSONArray questions = set.data.optJSONArray("question");
                count += questions != null ? questions.length() : 0;
            }
            // An empty section gets no instruction page and no score entry.
            if (count == 0) {
                continue;
            }
            sectionNumber++;
            sectionScores.put(section, 0);
            String instructions = sectionObj.optString("instructions", "");

            // Speaking and Writing use the audio-style instruction screen and fall back to the
            // built-in text when the JSON gives none.
            if ("Speaking".equals(section) || "Writing".equals(section)) {
                TestPage intro = new TestPage();
                intro.kind = PAGE_AUDIO_INSTRUCTION;
                intro.instructionNumber = 1;
                intro.section = section;
                intro.args.putInt("count", count);
                intro.args.putInt("sectionNumber", sectionNumber);
                intro.args.putString("sectionType", section);
                intro.args.putString("instructions", CAUtility.isValidString(instructions) ? instructions
                        : getString("Speaking".equals(section) ? R.string.test_player_speaking_instructions : R.string.test_player_writing_instructions));
                pages.add(intro);
            } else {
                TestPage intro = new TestPage();
                intro.kind = PAGE_INSTRUCTION;
                // Vocabulary 2, Listening 3, Reading 4 and Grammar 1 pick the matching instruction
                // screen.
                intro.instructionNumber = "Vocabulary".equals(section) ? 2 : "Listening".equals(section) ? 3 : "Reading".equals(section) ? 4 : 1;
                intro.section = section;
                intro.args.putInt("count", count);
                intro.args.putInt("sectionNumber", sectionNumber);
                intro.args.putString("instructions", instructions);
                pages.add(intro);
            }

            // Runs across all sets of the section and is the question's position given to speaking
            // and writing pages; leavePage treats writing index 0 as the warm-up.
            int index = 0;
            // Starting at 1 means part 1 of speaking gets no extra instruction, since the section
            // instruction comes first.
            int lastType = 1;
            for (TestPage set : sets) {
                JSONArray questions = set.data.optJSONArray("question");
                if (questions == null) {
                    continue;
                }
                // A comprehension page is the whole set; index does not move for it.
                if ("Listening".equals(section) || "Reading".equals(section)) {
                    set.kind = PAGE_COMPREHENSION;
                    // Works on a copy so removing content leaves set.data, which later code reads,
                    // unchanged.
                    JSONObject article = new JSONObject(set.data.toString());
                    if ("Listening".equals(section)) {
                        // The listener hears the passage; it is not shown
                        article.remove("content");
                    }
                    set.args.putString("articleQuestionObject", article.toString());
                    pages.add(set);
                    continue;
                }
                for (int i = 0; i < questions.length(); i++, index++) {
                    JSONObject question = questions.getJSONObject(i);
                    TestPage page = new TestPage();
                    page.section = section;
                    page.groupId = set.groupId;
                    page.setId = set.setId;
                    page.data = question;
                    if ("Speaking".equals(section)) {
                        int type = question.optInt("type", 1);
                        // Each later part of the speaking section starts with its own instruction
                        if (type != lastType && type >= 2 && type <= 4) {
                            TestPage partIntro = new TestPage();
                            partIntro.kind = PAGE_AUDIO_INSTRUCTION;
                            partIntro.instructionNumber = type;
                            partIntro.section = section;
                            // Counted over this set's questions only.
                            partIntro.args.putInt("count", countOfType(questions, type));
                            pages.add(partIntro);
                        }
                        lastType = type;
                        page.kind = PAGE_AUDIO;
                        page.args.putBoolean("isSampleTest", isSampleTest);
                        // Falls back to "question" when there is no "content".
                        page.args.putString("content", question.optString("content", question.optString("question")));
                        page.args.putInt("type", type);
                        page.args.putString("json", question.toString());
                        page.args.putInt("index", index);
                        page.args.putString("questionId", question.optString("question_id"));
                        // 30 when the question gives no time.
                        page.args.putInt("time", question.optInt("time", 30));
                        if (question.has("FileName")) {
                            page.args.putString("fileName", question.optString("FileName"));
                        }
                    } else if ("Writing".equals(section)) {
                        page.kind = PAGE_WRITING;
                        page.args.putInt("index", index);
                        page.args.putString("questionObject", question.toString());
                    } else {
                        page.kind = PAGE_OPTIONS;
                        page.args.putString("questionObject", question.toString());
                    }
                    pages.add(page);
                }
            }
        }
    }

    /**
     * The sets of a section in level order, or the section itself when it has no levels.
     */
    public final ArrayList<TestPage> readSets(String section, JSONObject sectionObj) {
        ArrayList<TestPage> sets = new ArrayList<>();
        for (String level : LEVELS) {
            JSONObject levelObj = sectionObj.optJSONObject(level);
            if (levelObj == null) {
                continue;
            }
            // Only Set_0 to Set_9 are looked up.
            for (int i = 0; i < 10; i++) {
                JSONObject setObj = levelObj.optJSONObject("Set_" + i);
                if (setObj != null) {
                    sets.add(newSet(section, level, "Set_" + i, setObj));
                }
            }
        }
        // A section with no level becomes one set holding the section object itself.
        if (sets.size() == 0) {
            sets.add(newSet(section, "not_set", "not_set", sectionObj));
        }
        return sets;
    }

    public final TestPage newSet(String section, String groupId, String setId, JSONObject setObj) {
        TestPage set = new TestPage();
        set.section = section;
        set.groupId = groupId;
        set.setId = setId;
        set.data = setObj;
        return set;
    }

    /**
     * A question without a type counts as type 1, as in buildPages.
     */
    public static int countOfType(JSONArray questions, int type) {
        int count = 0;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            if (question != null && question.optInt("type", 1) == type) {
                count++;
            }
        }
        return count;
    }

    //endregion

    //region Moving through the pages

    public final void showPage(int index) {
        currentIndex = index;
        TestPage page = pages.get(index);
        // A fresh map for each page so answers of the last page are not saved again.
        pageAnswers = new HashMap<>();
        // Stops the previous page's recording or speech before the next page starts.
        stopListeningAudio();

        // The section clock runs from a section's first question to its end
        if (page.isInstruction() || page.kind == PAGE_AUDIO) {
            // Instruction and speaking pages stop the clock; the section's next question page
            // starts it again with the full time.
            stopSectionTimer();
        } else if (!page.section.equals(timedSection)) {
            startSectionTimer(page.section);
        }

        disableButtons();
        if (page.kind == PAGE_AUDIO) {
            nextButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        } else if (page.kind == PAGE_WRITING || index == pages.size() - 1) {
            nextButton.setVisibility(View.GONE);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        }
        titleText.setText(sectionTitle(page.section));
        progressBar.setProgress(index + 1);

        currentFragment = page.createFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out);
        transaction.replace(R.id.fragment, currentFragment);
        // Allowing state loss lets a page change from the timer or a callback go through after
        // onSaveInstanceState.
        transaction.commitAllowingStateLoss();

        if (page.kind == PAGE_COMPREHENSION && "Listening".equals(page.section)) {
            // The audio starts once the fragment is committed and plays for the whole set page.
            playListeningAudio(page.data);
        }
    }

    public final void moveNext() {
        if (currentIndex + 1 < pages.size()) {
            showPage(currentIndex + 1);
        } else {
            finishTest();
        }
    }

    /**
     * Keeps the answers of the page being left. Unanswered questions count as wrong.
     */
    public final void leavePage() {
        if (currentIndex < 0 || currentIndex >= pages.size()) {
            return;
        }
        TestPage page = pages.get(currentIndex);
        if (page.kind == PAGE_OPTIONS) {
            // An unanswered question passes null and is saved as wrong with an empty answer.
            saveResponse(page, page.data, pageAnswers.get(page.data.optString("question_id")), true);
        } else if (page.kind == PAGE_COMPREHENSION) {
            JSONArray questions = page.data.optJSONArray("question");
            for (int i = 0; questions != null && i < questions.length(); i++) {
                JSONObject question = questions.optJSONObject(i);
                if (question != null) {
                    saveResponse(page, question, pageAnswers.get(question.optString("question_id")), true);
                }
            }
        } else if (page.kind == PAGE_WRITING) {
            // The first writing question is a warm-up; its text never comes back
            if (page.args.getInt("index") > 0) {
                saveResponse(page, page.data, pageAnswers.get(page.data.optString("question_id")), false);
            }
        }
    }

    /**
     * Stores one answer. Marked answers are compared with right_answer; the others (writing,
     * speaking) score 0 here and are marked on the server.
     */
    public final void saveResponse(TestPage page, JSONObject question, String answer, boolean marked) {
        String questionId = question.optString("question_id");
        // The first save of a question is kept; a later save of it changes nothing.
        if (questionList.containsKey(questionId)) {
            return;
        }
        questionNumber++;
        // Compared after trimming, so " Paris" matches "Paris ", but a difference in case counts
        // as wrong.
        boolean isCorrect = marked && answer != null && answer.trim().equals(question.optString("right_answer").trim());
        int score = isCorrect ? 1 : 0;
        // Adds 0 or 1 to the score of the page's section.
        sectionScores.put(page.section, sectionScores.get(page.section) + score);

        HashMap<String, String> entry = new HashMap<>();
        entry.put("question_id", questionId);
        entry.put("question", question.optString("question"));
        entry.put("section", page.section);
        entry.put("answer", answer != null ? answer : "");
        questionList.put(questionId, entry);

        // A practice test is shown its score only; nothing of it is stored or uploaded
        if (isSampleTest) {
            return;
        }
        TestResponse response = new TestResponse();
        response.setTestId(testId);
        response.setGroupId(page.groupId);
        response.setSetId(page.setId);
        response.setQuestionId(questionId);
        if (answer != null) {
            response.setUserResponse(answer);
        }
        response.setIsCorrect(isCorrect ? 1 : 0);
        response.setQuestionNumber(questionNumber);
        response.setScore(score);
        // Uses content when the question has no question text.
        response.setQuestion(question.optString("question", question.optString("content")));
        response.setExamType(page.section);
        response.setLanguage("English");
        // The hint fields are kept as JSON text; a missing array is left out, since put with a
        // null value removes the key.
        if (question.has("starting") || question.has("ending") || question.has("keywords") || question.has("expectedWords")) {
            try {
                JSONObject extras = new JSONObject();
                extras.put("starting", question.optJSONArray("starting"));
                extras.put("ending", question.optJSONArray("ending"));
                extras.put("keywords", question.optJSONArray("keywords"));
                extras.put("expectedWords", question.optString("expectedWords"));
                response.extrasValues = extras.toString();
            } catch (JSONException ignored) {
            }
        }
        TestResponse.update(response);
    }

    public final void finishTest() {
        stopSectionTimer();
        stopListeningAudio();
        if (isSampleTest) {
            // Practice recordings are deleted; real ones were moved out of AudioTest by
            // uploadAudio.
            deleteAudioFiles(getFilesDir() + "/AudioTest");
        }

        // TestResultActivity shows index 0 as grammar (all multiple choice), 1 as audio
        // (listening) and 2 as article (reading)
        ArrayList<Integer> scoreList = new ArrayList<>();
        // Grammar and Vocabulary are added together; Writing and Speaking are not in the list.
        scoreList.add(scoreOf("Grammar") + scoreOf("Vocabulary"));
        scoreList.add(scoreOf("Listening"));
        scoreList.add(scoreOf("Reading"));

        Intent intent = new Intent(CATestActivity.this, TestResultActivity.class);
        intent.putIntegerArrayListExtra("scoreList", scoreList);
        intent.putExtra("mTestStartTime", mTestStartTime);
        intent.putExtra("testNumber", testNumber);
        // questionList travels as a Serializable HashMap.
        intent.putExtra("questionList", questionList);
        // A copy of the ids still waiting for upload, so TestResultActivity can send those again.
        intent.putStringArrayListExtra("audioList", new ArrayList<>(audioList));
        intent.putExtra("isSampleTest", isSampleTest);
        startActivity(intent);
        // The activity is finished after starting the result screen, so back from results does not
        // return here.
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public final int scoreOf(String section) {
        Integer score = sectionScores.get(section);
        // 0 for a section that got no pages.
        return score != null ? score : 0;
    }

    public final void disableButtons() {
        nextButton.setEnabled(false);
        // An alpha of 0.2 shows a disabled button.
        nextButton.setAlpha(0.2f);
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.2f);
    }

    public final String sectionTitle(String section) {
        // Locale.US keeps the formatting the same whatever the device locale.
        return String.format(Locale.US, getString(R.string.test_player_title), section);
    }

    @Override
    public void onBackPressed() {
        // A practice test can be left; a real test cannot be paused or taken again
        if (isSampleTest) {
            super.onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else {
            Toast.makeText(getApplicationContext(), R.string.test_player_back_blocked, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops timer ticks and audio so nothing runs against the destroyed views.
        stopSectionTimer();
        stopListeningAudio();
        if (audioUploadReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(audioUploadReceiver);
            audioUploadReceiver = null;
        }
    }

    //endregion

    //region Section time

    public final void startSectionTimer(String section) {
        stopSectionTimer();
        JSONObject sectionObj = testData.optJSONObject(section);
        // A section without a time, or with 0, is not timed; timedSection stays null, so each
        // later page of the section calls this again and returns at once.
        int seconds = sectionObj != null ? sectionObj.optInt("time", 0) : 0;
        if (seconds <= 0) {
            return;
        }
        timedSection = section;
        // For example, 600 seconds puts the end 600000 ms ahead.
        sectionEndTime = System.currentTimeMillis() + seconds * 1000L;
        sectionTimeText.setVisibility(View.VISIBLE);
        // The first tick runs at once and shows the full time.
        sectionTimerHandler.post(sectionTimerTask);
    }

    public final void stopSectionTimer() {
        sectionTimerHandler.removeCallbacks(sectionTimerTask);
        // Cleared so showPage starts the clock for the next section that has a time.
        timedSection = null;
        sectionTimeText.setVisibility(View.INVISIBLE);
    }

    /**
     * Ticks once a second. When the time is up the page on screen is kept and the rest of the
     * section is skipped.
     */
    public Runnable sectionTimerTask = new Runnable() {
        @Override
        public void run() {
            // Rounds up: 1500 ms left shows 2 seconds, and the value reaches 0 only once the end
            // time has passed.
            int remaining = (int) ((sectionEndTime - System.currentTimeMillis() + 999) / 1000);
            if (remaining <= 0) {
                updateSectionTime("00:00", true);
                // The section is read before stopSectionTimer clears timedSection.
                String section = timedSection;
                stopSectionTimer();
                leavePage();
                int next = currentIndex + 1;
                // Skips the rest of the section; from page 5 with pages 6 to 8 in the same section
                // it goes to page 9.
                while (next < pages.size() && pages.get(next).section.equals(section)) {
                    next++;
                }
                if (next < pages.size()) {
                    showPage(next);
                } else {
                    finishTest();
                }
                return;
            }
            // For example, 75 seconds shows 01:15; ten seconds or less is shown as urgent.
            updateSectionTime(String.format(Locale.US, "%02d:%02d", remaining / 60, remaining % 60), remaining <= 10);
            sectionTimerHandler.postDelayed(this, 1000);
        }
    };

    //endregion

    //region Listening

    /**
     * Plays the set's recording from ListenTest, where TestLoadingScreen stores it, or speaks its
     * transcript when there is no file.
     */
    public final void playListeningAudio(JSONObject set) {
        String audioPath = set.optString("audio_path");
        if (CAUtility.isValidString(audioPath)) {
            // Only the first space becomes %20, and .mp3 is added when the name lacks it.
            audioPath = audioPath.replaceFirst(" ", "%20");
            if (!audioPath.endsWith(".mp3")) {
                audioPath += ".mp3";
            }
            // Only the name part of the path is used to find the file in ListenTest.
            File file = new File(getFilesDir() + "/ListenTest/" + new File(audioPath).getName());
            if (file.exists()) {
                try {
                    listeningPlayer = new MediaPlayer();
                    listeningPlayer.setDataSource(file.getAbsolutePath());
                    listeningPlayer.prepare();
                    listeningPlayer.start();
                    // Returns so the transcript is not spoken as well.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A file that fails to play falls through to the transcript.
                    stopListeningAudio();
                }
            }
        }
        String transcript = set.optString("transcript");
        if (CAUtility.isValidString(transcript)) {
            CATTSUtility.speakLearningLanguageWord(transcript);
        }
    }

    public final void stopListeningAudio() {
        // TTS is stopped as well, since the set may have been spoken instead of played.
        CATTSUtility.stopSpeakingLearningLanguageWords();
        if (listeningPlayer != null) {
            try {
                // stop throws IllegalStateException in some player states; release still follows.
                listeningPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            listeningPlayer.release();
            listeningPlayer = null;
        }
    }

    //endregion

    //region ButtonStateListener, SetTitleListener

    @Override
    public void enableContinueButton() {
        nextButton.setEnabled(true);
        nextButton.setAlpha(1f);
    }

    @Override
    public void enableSubmitButton(HashMap<String, String> answers, boolean enabled) {
        if (answers != null) {
            // Answers add to the page's map; a later answer to the same question replaces the
            // earlier one.
            pageAnswers.putAll(answers);
        }
        submitButton.setEnabled(enabled);
        submitButton.setAlpha(enabled ? 1f : 0.2f);
    }

    @Override
    public void enableNextButton(HashMap<String, String> answers) {
        if (answers != null) {
            pageAnswers.putAll(answers);
        }
        nextButton.setEnabled(true);
        nextButton.setAlpha(1f);
        // Both buttons are enabled; showPage has made only one of them visible.
        submitButton.setEnabled(true);
        submitButton.setAlpha(1f);
    }

    /**
     * Shows the time left in the section; the last seconds are shown in red.
     */
    @Override
    public void updateSectionTime(String time, boolean isUrgent) {
        sectionTimeText.setVisibility(View.VISIBLE);
        sectionTimeText.setText(time);
        sectionTimeText.setTextColor(ContextCompat.getColor(this, isUrgent ? R.color.ca_red : R.color.white));
    }

    @Override
    public void skipInstructionScreen() {
        // Only an instruction page can be skipped, so a late call after the page has changed is
        // ignored.
        if (currentIndex >= 0 && currentIndex < pages.size() && pages.get(currentIndex).isInstruction()) {
            moveNext();
        }
    }

    /**
     * The instruction screens number their titles by their own position, which differs between
     * the sections, so the title is the section of the page on screen.
     */
    @Override
    public void setTitleText(int titleId) {
        // titleId is not used; the title always names the current page's section.
        if (currentIndex >= 0 && currentIndex < pages.size()) {
            titleText.setText(sectionTitle(pages.get(currentIndex).section));
        }
    }

    //endregion

    //region AudioCompletionListener

    /**
     * Keeps the speaking answer and, for a real test, moves the recording from AudioTest into
     * the test's folder and queues its upload.
     */
    @Override
    public void uploadAudio(String questionId, String testJson, String testType) {
        if (currentIndex < 0 || currentIndex >= pages.size()) {
            return;
        }
        TestPage page = pages.get(currentIndex);
        // The recording is looked for at AudioTest/audio_<questionId>.wav.
        String fileName = "audio_" + questionId + ".wav";
        File recorded = new File(getFilesDir() + "/AudioTest/" + fileName);
        JSONObject question = page.data;
        try {
            // The fragment's JSON is used when it parses; otherwise the page's question is used.
            question = new JSONObject(testJson);
        } catch (Exception ignored) {
        }
        // Saved with the file name as the answer, or null when no file exists.
        saveResponse(page, question, recorded.exists() ? fileName : null, false);
        if (isSampleTest || !recorded.exists()) {
            return;
        }

        // Folder named by TEST_ID, or AudioTest when none is stored, in which case the stored path
        // equals the recorded one and nothing moves.
        File testFolder = new File(getFilesDir() + "/" + Preferences.get(getApplicationContext(), "TEST_ID", "AudioTest"));
        testFolder.mkdirs();
        File stored = new File(testFolder, fileName);
        if (!stored.getAbsolutePath().equals(recorded.getAbsolutePath())) {
            // Removes an older file of the same name before renameTo moves the new one there.
            stored.delete();
            if (!recorded.renameTo(stored)) {
                Log.i("CATestActivity", "could not move " + recorded);
                return;
            }
        }
        // Kept free of duplicates, so one upload result clears the id.
        if (!audioList.contains(questionId)) {
            audioList.add(questionId);
        }

        Intent intent = new Intent();
        intent.putExtra("id", questionId);
        // sequence is the question's index within its section.
        intent.putExtra("sequence", String.valueOf(page.args.getInt("index")));
        intent.putExtra("json", testJson);
        intent.putExtra("section", testType);
        intent.putExtra("testnumber", testNumber);
        AudioUploadService.enqueueWork(getApplicationContext(), intent);
    }

    @Override
    public void loadNext() {
        // Only an audio page moves on this way; a late call after the page has changed is ignored.
        if (currentFragment instanceof CAAudioTestFragment) {
            moveNext();
        }
    }

    @Override
    public void updateTestProgress(int questionIndex) {
        // Progress follows the page position; questionIndex is not used.
        progressBar.setProgress(currentIndex + 1);
    }

    //endregion

    /**
     * Deletes the files in a recordings folder and then the folder.
     */
    public static void deleteAudioFiles(String directoryPath) {
        File directory = new File(directoryPath);
        // listFiles gives null for a missing folder, and then only the folder delete is tried.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        directory.delete();
    }
}
