/*
 * Runs a competition sign-up form that collects name, school, standard, section, roll number,
 * mobile number and email, then registers the student with the server. Config JSON (built-in or
 * from preferences) supplies the school and standard lists, the title and banner, the competition
 * name and the ineligible standards. Tapping the school, standard or section fields opens
 * SelectActivity, whose result fills the field in onActivityResult; the email and phone fields can
 * instead be filled once each from the Google account chooser and the phone-number hint picker.
 * Submit runs validateForm on the UI thread, which starts submitRegistration on a worker thread;
 * on success it saves entry data to preferences and moves to either the ineligible screen or the
 * intro screen.
 */
package com.TelbeRa.b2b.hepsc;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.common.CATextWatcher;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.hepsc.HEPSC_IneligibleActivity;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telbera.test.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields and static accessors are public, so other code can reach this activity's views and
 * state; every view field is null until onCreate binds it.
 */
public class SignUp_HEPSC extends Activity {
    public EditText firstNameField;
    public EditText rollNumberField;
    public EditText mobileNumberField;
    public EditText emailField;
    public EditText otherSchoolField;
    public EditText classSectionField;
    public EditText otherSectionField;
    public Button submitButton;
    /**
     * These two are TextViews used as selectors: tapping them opens SelectActivity rather than a
     * dropdown, and their text holds the chosen value.
     */
    public TextView standardSpinner;
    public TextView schoolSpinner;
    public TextView schoolErrorView;
    public TextView schoolTitleView;
    public TextView rollNumberTitleView;
    public TextView classSectionTitleView;
    public TextView sectionErrorView;

    public float density = 0;

    /**
     * standardList and schoolList are filled from the config's "standard" and "school" arrays in
     * onCreate, while sectionList is a fixed set of letters; startSelectActivity passes one of
     * them to SelectActivity by index.
     */
    public ArrayList<String> standardList = new ArrayList<>();
    public ArrayList<String> sectionList = new ArrayList<>();
    public ArrayList<String> districtList = new ArrayList<>();
    public ArrayList<String> schoolList = new ArrayList<>();
    public ArrayList<String> blockList = new ArrayList<>();
    public List<String> stringList = new ArrayList<>();

    public JSONObject formJson = new JSONObject();

    public String placeholderText = "";
    public String placeholderTextTwo = "";

    /**
     * Both are set from selection results; selectedStandard is what gets sent to the server and
     * checked against ineligible_standards, whereas the school value sent is read from the spinner
     * text.
     */
    public String selectedSchool = "";
    public String selectedStandard = "";

    /**
     * The request codes route results in onActivityResult and must stay distinct from each other
     * and from 515, the code used for SelectActivity, because any other code falls into the
     * selection branch.
     */
    public static int EMAIL_SIGN_IN = 9003;
    public static int credentialRequestCode = 12345;

    /**
     * These flags make the account chooser and the phone hint picker each open at most once per
     * activity instance, even if the field is later cleared.
     */
    public boolean emailPickerShown = false;
    public boolean phoneHintShown = false;


    /**
     * Default config JSON. Because the field is static, the copy from preferences that onCreate
     * assigns here stays for the life of the process and is seen by later instances of this
     * activity.
     */
    public static String pageDetail = "{ \"title\": \"Talk Easy Public Speaking Competition\", \"banner\": \"https://storage.app.example/English-App/CompetitionImages/competition_january.png\", \"instructions\": [\"A demo has been provided for you to get familiar with the process of Round 1 submission. The demo is just for your practice - it will not be submitted as an entry. To submit the entry, you will have to click on \\\"Record final speech\\\".\", \"A topic will be assigned to you when you start the demo/jam\", \"You will be given 30 seconds to think about the topic\", \"Recording will start automatically after those 30 seconds\", \"You have to speak on the topic for 60 seconds\", \"A timer will be displayed to show the time remaining\", \"The recording will end automatically after 60 seconds\", \"Do not quit/kill the app until you get an 'Uploaded Successfully' message while submitting your final entry\", \"Note again that the demo is ONLY for your practice, and is not evaluated. You will have to record your final entry to enter Round 1\"], \"faq\": [{ \"question\": \"What is the process of Talk Easy Inter- School Public Speaking Competition Jaipur 2020?\", \"answer\": \"The competition will be run in 2 rounds:\\nRound I: Online JAM: In this round, the students are required to record on Talk Easy App, an impromptu 1-minute speech on a random topic provided. Online JAM will be open from 24th Jan to 30th Jan 2020.\\nRound II: Grand Finale - In this round, the selected finalist from each school will compete in the Grand Finale with other finalists. This event will be judged by an eminent Jury panel of internationally acclaimed authors, TEDx coaches, and Industry experts. The last and final round of competition will be held in Apr 2020.\" }, { \"question\": \"What is the process for Round I - Online JAM?\", \"answer\": \"To register give a missed call on 0100-5550100\\nReceive the instructions on the mobile number registered\\nDownload the App using the link received in the SMS and fill the form with correc school details\\nTake a demo to practice before recording the final speech\\nRecord the final speech- Each student will be give a random grade appropriate topic and 30 secs to think and record the speech.\" }, { \"question\": \"How many demo's I can take in Round I?\", \"answer\": \"Student can take multiple demos before recording the final speech.\" }, { \"question\": \"Will the topic be the same in both demo and final recording?\", \"answer\": \"No, the topic in Demo will not be the same in the final recording. Student will get a new topic during the final recording.\" }, { \"question\": \"What are the instructions before I start the final recording?\", \"answer\": \"Please start recording when your phone is fully charged\\nPlease make sure you are at a silent place before you record your speech\\nPlease check that your mike and camera is working properlyn\\nDo not kill your app in between before submitting the speech\" }, { \"question\": \"How much time will I get to prepare my speech\", \"answer\": \"You will get 30 second to prepare your speech\" }, { \"question\": \"How long do I have to speak in the video?\", \"answer\": \"You can speak for a maximum of 60 seconds in the video. The recording will stop automatically post 60 seconds\" }, { \"question\": \"When will I get to know the results of Round I\", \"answer\": \"Round I results will be communicated to you and to your school by 15th Feb 2020\" }, { \"question\": \"How do I reach out to Talk Easy Helpline number?\", \"answer\": \"You can call on +91-5550100200 or write to us on contest2020@app.example\" }], \"competition_name\": \"TelbeRaPublicSpeaking\", \"school\": [\"MGD\", \"St. Xaviers\", \"Seedling\", \"S.M.S\", \"Ryan International\", \"Cambridge Court\", \"St. Anslem, Mansarover\", \"Tagore International\", \"Modern School\", \"VSPK International School\", \"Golden Era Academy\", \"Other\"], \"durationToThink\": 30, \"duration\": 60, \"demoTopics\": [\"One superpower I want\", \"Global Warming\", \"Empathy\"], \"topics\": [\"PLANS FOR YOUR BIRTHDAY PARTY\", \"UNICORNS\", \"SWIMMING IN SHARK INFESTED WATERS\", \"LEARNING HOW TO FLY\", \"COLORING\", \"DOGS WEARING SWEATERS\", \"THE WORST CANDY\", \"TAKING MEDICINE\", \"PLANS FOR NEXT SCHOOL YEAR\", \"COMFORTABLE HOODIES\", \"WEARING SOCKS WITH SANDALS\", \"SUPERHERO MOVIES\", \"COLORING BOOKS\", \"THE BEST PENS OR PENCILS\", \"GRANDMA'S COOKING\", \"CAMOUFLAGE\", \"GOING TO THE GROCERY STORE\", \"POWER OUTAGES\", \"THE BEST KIND OF PASTA\", \"LEARNING TO TIE YOUR SHOES\", \"THE BEST FLAVOUR OF CHIPS\", \"THE BEST DAY OF YOUR LIFE\", \"THE WEATHER TODAY\", \"THE WORST TEXT MESSAGE TO GET\", \"CHOCOLATE CHIP COOKIES\", \"THE WORST FOOD\", \"FAVOURITE ANIMAL\", \"ELEPHANTS IN CIRCUS\", \"FAMOUS ATHLETES\", \"DISNEY MOVIES\", \"KEEPING A JOURNAL OR DIARY\", \"STICKERS\", \"THE BEST PIZZA TOPPINGS\", \"LIGHT RAIN ON A SUMMER DAY\", \"WEARING SHOES ON THE WRONG FEET\", \"DISNEY PRINCESSES\", \"ACTION MOVIES\", \"DESSERTS\", \"SNOW\", \"REPORT CARDS\", \"THE SUBJECT IN SCHOOL\", \"EATING FRUITS AND VEGETABLES\", \"GOING TO THE MOUNTAINS\", \"WALKING BAREFOOT TO THE BEACH\", \"LOSING YOUR KEYS\", \"WHY RADIO IS AWESOME\", \"SCHOOL LUNCH\", \"LEARNING TO DRIVE FOR THE FIRST TIME\", \"A VISIT FROM A FAMOUS CELEBRITY\", \"MUSIC\", \"PANDAS\", \"THE BEST MONTH OF THE YEAR\", \"BEST TV SHOW EVER\", \"LIFE ON OTHER PLANETS\", \"CARS\", \"HAIR STYLES\", \"MATH CLASS\", \"LEARNING HOW TO DRIVE\", \"ENGLISH CLASS\", \"YOUR FAVOURITE RESTAURANT\", \"ABILITY TO BECOME INVISIBLE\", \"ABILITY TO READ MINDS\", \"THE INTERNET\", \"KIDS' TV SHOWS\", \"MUSICAL INSTRUMENTS\", \"CARD GAMES\", \"FAVOURITE HOLIDAY\"], \"standard\": [\"1st\", \"2nd\", \"3rd\", \"4th\", \"5th\", \"6th\", \"7th\", \"8th\", \"9th\", \"10th\", \"11th\", \"12th\"], \"ineligible_standards\": [\"1st\", \"2nd\", \"3rd\", \"4th\", \"9th\", \"10th\", \"11th\", \"12th\"], \"result_page\": \"Your entry has been submitted successfully.\\n Your result will be communicated by 15th Feb 2020\", \"result_page_new\": \"Your result will be communicated by 15th Feb 2020\", \"events_link\": \"https://app.example/events/jaipur\" }";
    /**
     * Parsed from pageDetail in onCreate. If parsing fails it stays an empty object, so the later
     * getString and getJSONArray calls on it throw JSONException and their catch blocks take over.
     */
    public JSONObject pageDetailJson = new JSONObject();

    /**
     * Handles three kinds of result by request code: the account chooser, the phone hint picker,
     * and, for any other code, a SelectActivity choice. Cancelled results (not RESULT_OK) change
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EMAIL_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                // For a Google account the account name is its email address, so it can go
                // straight into the email field; a null or empty name leaves the field as it is.
                String emailAddress = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                System.out.println("tracer emailAddress:" + emailAddress);
                if (emailAddress != null && !emailAddress.isEmpty()) {
                    emailField.setText(emailAddress);
                }
            }
        } else if (requestCode == credentialRequestCode) {
            if (resultCode == RESULT_OK) {
                // The credential id is the phone number picked in the hint dialog.
                Credential cred = data.getParcelableExtra(Credential.EXTRA_KEY);
                if (cred != null && CAUtility.isValidString(cred.getId())) {
                    Log.i("PhonOtpFlow", "cred.getId() = " + cred.getId());
                    // Removes the country prefix so that the field holds ten national digits and
                    // passes isValidPhoneNumber; for example "+919876543210" becomes "9876543210".
                    mobileNumberField.setText(cred.getId().replace("+91", ""));
                }
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                // The action values 1, 2 and 3 match the indexes startSelectActivity uses for the
                // school, standard and section lists; the default -1 matches no branch, so nothing
                // changes.
                int action = data.getIntExtra("selectIndex", -1);
                String slectedStr = data.getStringExtra("selectedStr");
                Log.d("RevampCollegeList", "slectedStr is " + slectedStr + " ; " + action);
                if (action == 1) {
                    selectedSchool = slectedStr;
                    schoolSpinner.setText(slectedStr);

                    // A case-insensitive "other" substring shows the free-text school field; for
                    // example "Other" lowercases to "other" and matches at index 0. Any other
                    // choice hides the field, and submitRegistration then ignores its text.
                    if (slectedStr.toLowerCase().indexOf("other") > -1) {
                        otherSchoolField.setVisibility(View.VISIBLE);
                    } else {
                        otherSchoolField.setVisibility(View.GONE);
                    }

                    // Clears a school error that validateForm may have shown earlier.
                    findViewById(R.id.schoolError).setVisibility(View.GONE);
                } else if (action == 2) {
                    selectedStandard = slectedStr;
                    standardSpinner.setText(slectedStr);
                    findViewById(R.id.standardError).setVisibility(View.GONE);
                } else if (action == 3) {
                    // "Other section", the last entry of sectionList, is the choice that reveals
                    // the free-text section field.
                    if (slectedStr.toLowerCase().indexOf("other") > -1) {
                        otherSectionField.setVisibility(View.VISIBLE);
                    } else {
                        otherSectionField.setVisibility(View.GONE);
                    }
                    // Setting this text also fires the section text watcher, which hides
                    // sectionErrorView once the text is not empty.
                    classSectionField.setText(slectedStr);
                    findViewById(R.id.sectionError).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Reports the screen name each time the window is attached.
        CAAnalyticsUtility.sendScreenName(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the reverse of the right_in/left_out slide that this screen uses when it moves
        // forward.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, hence the version check; any exception is
        // swallowed so that a styling failure cannot stop the form from loading.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor("#bbbbbb"));
            }
        } catch (Exception e) {
        }

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_hepsc_signup);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        density = getResources().getDisplayMetrics().density;

        try {
            // A non-empty stored config replaces the built-in one; an empty or missing preference
            // keeps the default.
            if (!Preferences.get(SignUp_HEPSC.this, "HE_COMPETITION_PAGE_DETAILS", "").equalsIgnoreCase(""))
                pageDetail = Preferences.get(SignUp_HEPSC.this, "HE_COMPETITION_PAGE_DETAILS", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The title and banner share one try block, so a missing "title" key also skips the
            // banner load. The catch is local, so view binding below still runs.
            pageDetailJson = new JSONObject(pageDetail);

            ((TextView) findViewById(R.id.title)).setText(pageDetailJson.getString("title"));

            Glide.with(SignUp_HEPSC.this).load(pageDetailJson.getString("banner")).into((ImageView) findViewById(R.id.banner));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // View binding has to finish before setupListeners runs at the end of onCreate, because
        // the listeners use these fields.
        firstNameField = findViewById(R.id.firstNameET);
        rollNumberField = findViewById(R.id.rollNumber);
        mobileNumberField = findViewById(R.id.mobileNumET);
        emailField = findViewById(R.id.emailET);

        schoolSpinner = findViewById(R.id.spinnerSchool);
        standardSpinner = findViewById(R.id.spinnerStandard);
        schoolErrorView = findViewById(R.id.schoolError);
        schoolTitleView = findViewById(R.id.schoolTitle);
        rollNumberTitleView = findViewById(R.id.rollNumberTitle);
        sectionErrorView = findViewById(R.id.sectionError);
        classSectionTitleView = findViewById(R.id.classSectionTitle);

        classSectionField = findViewById(R.id.classSection);
        otherSectionField = findViewById(R.id.otherSection);

        submitButton = findViewById(R.id.submitForm);

        otherSchoolField = findViewById(R.id.otherSchool);
        // Any focus change on the other-school field, gained or lost, hides the school error.
        otherSchoolField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                schoolErrorView.setVisibility(View.GONE);
            }
        });

        // The name error hides as soon as the field has at least one character.
        firstNameField.addTextChangedListener(new CATextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (s.length() > 0)
                    findViewById(R.id.nameError).setVisibility(View.GONE);
            }

        });

        // Each list is parsed in its own try block, so a missing "school" array does not stop the
        // standard list from loading; a missing array leaves that list empty.
        try {
            JSONArray array = pageDetailJson.getJSONArray("school");
            for (int i = 0; i < array.length(); i++) {
                schoolList.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONArray array = pageDetailJson.getJSONArray("standard");
            for (int i = 0; i < array.length(); i++) {
                standardList.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fixed section choices A to Z; the final "Other section" entry is matched by the "other"
        // check in onActivityResult.
        sectionList.add("A");
        sectionList.add("B");
        sectionList.add("C");
        sectionList.add("D");
        sectionList.add("E");
        sectionList.add("F");
        sectionList.add("G");
        sectionList.add("H");
        sectionList.add("I");
        sectionList.add("J");
        sectionList.add("K");
        sectionList.add("L");
        sectionList.add("M");
        sectionList.add("N");
        sectionList.add("O");
        sectionList.add("P");
        sectionList.add("Q");
        sectionList.add("R");
        sectionList.add("S");
        sectionList.add("T");
        sectionList.add("U");
        sectionList.add("V");
        sectionList.add("W");
        sectionList.add("X");
        sectionList.add("Y");
        sectionList.add("Z");
        sectionList.add("Other section");

        // Runs only after the views and lists are ready, since the listeners open selectors that
        // use these lists.
        setupListeners();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Logged on every onCreate, which includes recreating the activity after a configuration
        // change.
        mFirebaseAnalytics.logEvent("HEPSC_Signup_Screen_Seen", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hides the soft keyboard using the focused view's window token, then clears focus and
     * requests it again on the same view. When nothing has focus it does nothing, and any
     * exception is swallowed.
     */
    public final void hideKeyboard() {
        try {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.clearFocus();
                view.requestFocus();
                view.setFocusableInTouchMode(true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Checks only the length, so any ten characters pass; for example "9876543210" gives true and
     * "+919876543210" (13 characters) gives false. validateForm trims the text before calling
     * this.
     */
    public final boolean isValidPhoneNumber(String number) {
        if (number.length() == 10)
            return true;
        return false;
    }

    // Maps each digit 0-9 to a letter a-j; any other character is dropped.
    public final String digitsToLetters(String number) {
        // Used on the mobile number before it goes to analytics; for example "9876543210" becomes
        // "jihgfedcba", and a "+" or space adds nothing.
        String result = "";

        for (int i = 0; i < number.length(); i++) {
            // Comparing with "0".charAt(0) is the same as comparing with the char literal '0'; the
            // chain checks each digit in turn.
            if (number.charAt(i) == "0".charAt(0)) {
                result += "a";
            } else if (number.charAt(i) == "1".charAt(0)) {
                result += "b";
            } else if (number.charAt(i) == "2".charAt(0)) {
                result += "c";
            } else if (number.charAt(i) == "3".charAt(0)) {
                result += "d";
            } else if (number.charAt(i) == "4".charAt(0)) {
                result += "e";
            } else if (number.charAt(i) == "5".charAt(0)) {
                result += "f";
            } else if (number.charAt(i) == "6".charAt(0)) {
                result += "g";
            } else if (number.charAt(i) == "7".charAt(0)) {
                result += "h";
            } else if (number.charAt(i) == "8".charAt(0)) {
                result += "i";
            } else if (number.charAt(i) == "9".charAt(0)) {
                result += "j";
            }
        }

        return result;
    }

    /**
     * Wires the selector taps, the one-time picker launches, the error-clearing text watchers and
     * the submit button. It must run after onCreate has bound the views.
     */
    public final void setupListeners() {
        schoolSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectActivity(1);
            }
        });

        // On ACTION_UP this opens the section selector and returns true, which consumes the up
        // event so the field's own tap handling is skipped; other actions return false and pass
        // through.
        classSectionField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    startSelectActivity(3);
                    return true;
                } else {
                    return false;
                }
            }
        });

        mobileNumberField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the hint picker only on the first ACTION_UP while the field is blank. It
                // returns false in every case, so the touch still reaches the field and manual
                // typing stays possible.
                if (!phoneHintShown && event.getAction() == MotionEvent.ACTION_UP && mobileNumberField.
                        getText().toString().trim().equalsIgnoreCase("")) {
                    phoneHintShown = true;

                    try {
                        // The HintRequest asks the Credentials API for phone-number identifiers.
                        // Because the result comes back as a PendingIntent, it is started with
                        // startIntentSenderForResult, and the chosen number arrives in
                        // onActivityResult under credentialRequestCode. A failure is swallowed and
                        // leaves manual entry.
                        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(SignUp_HEPSC.this)
                                .addApi(Auth.CREDENTIALS_API)
                                .build();

                        HintRequest hintRequest = new HintRequest.Builder()
                                .setPhoneNumberIdentifierSupported(true)
                                .build();

                        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(
                                mGoogleApiClient, hintRequest);
                        startIntentSenderForResult(intent.getIntentSender(),
                                credentialRequestCode, null, 0, 0, 0);
                    } catch (Exception ex) {
                    }
                }
                return false;
            }
        });

        standardSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelectActivity(2);
            }
        });

        // The roll-number error hides once any character is typed.
        rollNumberField.addTextChangedListener(new CATextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (s.length() > 0)
                    findViewById(R.id.rollnumberError).setVisibility(View.GONE);
            }
        });

        classSectionField.addTextChangedListener(new CATextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (s.length() > 0)
                    sectionErrorView.setVisibility(View.GONE);
            }
        });

        // The number error hides only when the text reaches ten characters, the same length
        // isValidPhoneNumber requires.
        mobileNumberField.addTextChangedListener(new CATextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                if (s.length() >= 10)
                    findViewById(R.id.numberError).setVisibility(View.GONE);
            }
        });

        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the account chooser once, on ACTION_UP, if the field has no tag yet or is
                // blank. The tag and the flag are set before the launch, and returning true
                // consumes this touch; later touches return false and behave normally.
                if (!emailPickerShown && event.getAction() == MotionEvent.ACTION_UP && (emailField.getTag() == null || emailField.
                        getText().toString().trim().equalsIgnoreCase(""))) {
                    emailField.setTag("done");
                    emailPickerShown = true;

                    // The "com.google" account type limits the chooser to Google accounts; the
                    // false argument does not force a prompt when there is only one account.
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);

                    try {
                        intent.putExtra("overrideTheme", 1);
                        intent.putExtra("overrideCustomTheme", 0);
                        startActivityForResult(intent, EMAIL_SIGN_IN);
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        activityNotFoundException.printStackTrace();
                    }

                    return true;
                }
                return false;
            }
        });

        emailField.addTextChangedListener(new CATextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // The email error hides on length alone (ten or more characters), not on whether
                // the address is valid; validateForm does the real check.
                if (s.length() >= 10)
                    findViewById(R.id.emailError).setVisibility(View.GONE);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before validation, which shows any field errors and, if every
                // field is valid, starts submission.
                hideKeyboard();
                validateForm();
            }
        });
    }

    /**
     * Starts SelectActivity with the index and its list: 1 for schools, 2 for standards, 3 for
     * sections. Any other index sends no list. The printlns only trace state, and any exception is
     * swallowed.
     */
    public final void startSelectActivity(int selectIndex) {
        try {
            System.out.println("tracer selectIndex:" + selectIndex);
            System.out.println("tracer district:" + districtList);
            System.out.println("tracer blocksList:" + blockList);
            System.out.println("tracer instititueList:" + schoolList);

            Intent intent = new Intent(SignUp_HEPSC.this, SelectActivity.class);
            intent.putExtra("selectIndex", selectIndex);
            if (selectIndex == 1)
                intent.putStringArrayListExtra("list", schoolList);
            else if (selectIndex == 2)
                intent.putStringArrayListExtra("list", standardList);
            else if (selectIndex == 3)
                intent.putStringArrayListExtra("list", sectionList);
            // Every selector uses request code 515, and the result is told apart by its
            // selectIndex extra, not by the request code.
            startActivityForResult(intent, 515);
        } catch (Exception e) {
        }
    }

    /**
     * Posted to the UI thread because submitRegistration, which calls it, runs on a worker thread.
     */
    public final void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
            }
        });
    }

    public final void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading_layout).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on the thread validateForm starts. It builds the parameters from the current field
     * text, waits for the server's response, and on success posts navigation to the UI thread. Any
     * failure shows a network error toast.
     */
    public final void submitRegistration() {
        showLoading();

        try {
            ArrayList<CAServerParameter> paramArray = new ArrayList<CAServerParameter>();
            String school = schoolSpinner.getText().toString();

            // Free-text school replaces the spinner value only when that field is visible and not
            // blank; for example spinner "Other" with typed "City School" sends "CITY SCHOOL",
            // because of toUpperCase below.
            if (otherSchoolField.getVisibility() == View.VISIBLE && !otherSchoolField.getText().toString().trim().equalsIgnoreCase("")) {
                school = otherSchoolField.getText().toString();
            }

            String rollNumber = rollNumberField.getText().toString();
            // "NA" stands in for an empty roll number or section. validateForm already rejects
            // blank values, so this applies only when submission is started without validation,
            // such as through runSubmission.
            if (TextUtils.isEmpty(rollNumber))
                rollNumber = "NA";

            String section = classSectionField.getText().toString();
            if (otherSectionField.getVisibility() == View.VISIBLE && !otherSectionField.getText().toString().trim().equalsIgnoreCase("")) {
                section = otherSectionField.getText().toString();
            }

            if (TextUtils.isEmpty(section))
                section = "NA";

            paramArray.add(new CAServerParameter("name", firstNameField.getText().toString()));
            paramArray.add(new CAServerParameter("email", emailField.getText().toString()));
            paramArray.add(new CAServerParameter("phoneNumber", mobileNumberField.getText().toString()));
            paramArray.add(new CAServerParameter("school", school.toUpperCase()));
            paramArray.add(new CAServerParameter("standard", selectedStandard));
            paramArray.add(new CAServerParameter("section", section));
            paramArray.add(new CAServerParameter("rollNumber", rollNumber));
            // A missing "competition_name" key throws JSONException here; the Throwable catch
            // below handles it, so the user sees the network error toast.
            paramArray.add(new CAServerParameter("competitionName", pageDetailJson.getString("competition_name")));
            paramArray.add(new CAServerParameter("competition", "true"));

            // callPHPActionSync returns the response string, and this thread waits for it; that is
            // why validateForm starts this method on a separate thread.
            String serverResponse = CAServerInterface.callPHPActionSync(SignUp_HEPSC.this,
                    "saveStudentDetails", paramArray);
            // Loading is hidden as soon as the call returns, so it is dismissed before parsing;
            // the catch block hides it on every failure path.
            hideLoading();
            System.out.println("tracer response:" + serverResponse.toString());
            JSONObject responseJson = new JSONObject(serverResponse);

            // Any response that contains a "status" key, whatever its value, takes the success
            // path. Without one, the user stays on the form, and only the final analytics event is
            // logged.
            boolean status = responseJson.has("status");
            if (status) {
                // optInt gives 0 when "studentId" is missing or not a number.
                int studentId = responseJson.optInt("studentId");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been destroyed while the request ran, so nothing
                        // is started on a dead activity.
                        if (CAUtility.isActivityDestroyed(SignUp_HEPSC.this))
                            return;

                        try {
                            boolean found = false;
                            // Compares selectedStandard case-insensitively with each entry of the
                            // config's ineligible_standards. For example, with "9th" in that list
                            // a student in 9th goes to HEPSC_IneligibleActivity, while 6th
                            // continues to the intro screen.
                            JSONArray notElilgibleStandard = getPageDetailJson(SignUp_HEPSC.this).getJSONArray("ineligible_standards");
                            for (int i = 0; i < notElilgibleStandard.length(); i++) {
                                if (getSelectedStandard(SignUp_HEPSC.this).equalsIgnoreCase(notElilgibleStandard.getString(i))) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                Intent intent = new Intent(SignUp_HEPSC.this, HEPSC_IneligibleActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("studentId", studentId);
                                bundle.putString("email", getEmailField(SignUp_HEPSC.this).getText().toString());
                                bundle.putString("name", getFirstNameField(SignUp_HEPSC.this).getText().toString());

                                // Adds a fallback events link to the shared config object when the
                                // key is missing, so getString below does not throw.
                                if (!getPageDetailJson(SignUp_HEPSC.this).has("events_link"))
                                    getPageDetailJson(SignUp_HEPSC.this).put("events_link", "https://app.example");

                                bundle.putString("url", getPageDetailJson(SignUp_HEPSC.this).getString("events_link"));
                                intent.putExtras(bundle);
                                startActivity(intent);
                                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                finish();
                                // Returning here skips saving the entry data and opening the intro
                                // screen.
                                return;
                            }
                        } catch (JSONException e) {
                            // A JSON failure in the ineligibility check falls through to the
                            // eligible path below.
                            e.printStackTrace();
                        }

                        try {
                            // Keeps a preferences map keyed by the studentId as a string, such as
                            // {"42": {...}}. Other students' entries are kept, while the same id
                            // is overwritten. Each entry embeds the whole config, with demo and
                            // test set to false.
                            JSONObject demoTaken = new JSONObject(Preferences.get(SignUp_HEPSC.this, "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
                            JSONObject responseDemoData = new JSONObject();
                            responseDemoData.put("name", getFirstNameField(SignUp_HEPSC.this).getText().toString());
                            responseDemoData.put("studentId", studentId);
                            responseDemoData.put("competitionEntryId", responseJson.optInt("competitionEntryId"));
                            responseDemoData.put("demo", false);
                            responseDemoData.put("test", false);
                            responseDemoData.put("pageDetailObj", getPageDetailJson(SignUp_HEPSC.this));
                            demoTaken.put("" + studentId, responseDemoData);
                            Preferences.put(SignUp_HEPSC.this, "HE_COMPETITION_DEMO_TAKEN_DATA", demoTaken.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Eligible students go to the intro screen with the same id, email and
                        // name extras as the ineligible path.
                        Intent intent = new Intent(SignUp_HEPSC.this, HEPSC_Intro.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("studentId", studentId);
                        bundle.putString("email", getEmailField(SignUp_HEPSC.this).getText().toString());
                        bundle.putString("name", getFirstNameField(SignUp_HEPSC.this).getText().toString());
                        intent.putExtras(bundle);
                        startActivity(intent);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        finish();
                    }
                });

                // This runs on the worker thread right after the runnable is posted, so it may log
                // before the UI-thread navigation happens.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                mFirebaseAnalytics.setUserProperty("studentId", "" + studentId);
                Bundle params = new Bundle();
                params.putString("name", firstNameField.getText().toString());
                params.putString("studentId", "" + studentId);
                // Only the part before "@" is sent; for example "user@domain" gives "user", and an
                // address with no "@" is sent whole.
                params.putString("email", emailField.getText().toString().split("@")[0]);
                // The number is sent as letters from digitsToLetters, not as digits.
                params.putString("number", digitsToLetters(mobileNumberField.getText().toString().trim()));
                mFirebaseAnalytics.logEvent("HEPSC_Signup_Form_Submitted", params);
            }
        } catch (Throwable ex) {
            hideLoading();
            CAUtility.showToast(getString(R.string.network_error_1));
        }

        // Runs after every attempt, success or failure, so on success this event name is logged
        // twice: once with full params and once with only the name.
        Bundle bundle = new Bundle();
        bundle.putString("name", firstNameField.getText().toString());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("HEPSC_Signup_Form_Submitted", bundle);
    }

    /**
     * Clears the listed errors, then checks every field and shows every failing error at once
     * instead of stopping at the first. Submission starts only when every check passes.
     */
    public final void validateForm() {
        boolean isValid = true;

        // standardError and emailError are not reset here; they are hidden by a standard selection
        // and by the email text watcher.
        findViewById(R.id.nameError).setVisibility(View.GONE);
        findViewById(R.id.numberError).setVisibility(View.GONE);
        findViewById(R.id.rollnumberError).setVisibility(View.GONE);
        sectionErrorView.setVisibility(View.GONE);
        schoolErrorView.setVisibility(View.GONE);

        if (firstNameField.getText().toString().trim().equalsIgnoreCase("")) {
            findViewById(R.id.nameError).setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (schoolSpinner.getText().toString().trim().equalsIgnoreCase("")) {
            schoolErrorView.setVisibility(View.VISIBLE);
            isValid = false;
        }

        // A blank free-text school fails even when the spinner has a value, and it uses the same
        // schoolErrorView.
        if (otherSchoolField.getVisibility() == View.VISIBLE && otherSchoolField.getText().toString().trim().equalsIgnoreCase("")) {
            schoolErrorView.setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (standardSpinner.getText().toString().trim().equalsIgnoreCase("")) {
            findViewById(R.id.standardError).setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (classSectionField.getText().toString().trim().equalsIgnoreCase("")) {
            findViewById(R.id.sectionError).setVisibility(View.VISIBLE);
            isValid = false;
        }

        // When "Other section" is chosen, the section field holds that label and so is not blank;
        // this check catches a blank free-text section instead.
        if (otherSectionField.getVisibility() == View.VISIBLE && otherSectionField.getText().toString().trim().equalsIgnoreCase("")) {
            findViewById(R.id.sectionError).setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (rollNumberField.getText().toString().trim().equalsIgnoreCase("")) {
            findViewById(R.id.rollnumberError).setVisibility(View.VISIBLE);
            isValid = false;
        }

        // The text is trimmed first, so " 9876543210 " passes the ten-character check.
        if (!isValidPhoneNumber(mobileNumberField.getText().toString().trim())) {
            findViewById(R.id.numberError).setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (!CAUtility.isEmailValid(emailField.getText().toString().trim())) {
            findViewById(R.id.emailError).setVisibility(View.VISIBLE);
            isValid = false;
        }

        if (!isValid)
            return;
        // submitRegistration waits on the server, so it runs on a new thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                submitRegistration();
            }
        }).start();
    }

    /**
     * These static helpers take the activity explicitly; the success runnable in
     * submitRegistration reads the standard, the name and email fields, and the config through
     * them.
     */
    public static TextView getSchoolErrorView(SignUp_HEPSC ref) {
        return ref.schoolErrorView;
    }

    public static void openSelector(SignUp_HEPSC ref, int selectIndex) {
        ref.startSelectActivity(selectIndex);
    }

    public static String getSelectedStandard(SignUp_HEPSC ref) {
        return ref.selectedStandard;
    }

    public static EditText getFirstNameField(SignUp_HEPSC ref) {
        return ref.firstNameField;
    }

    public static EditText getMobileNumberField(SignUp_HEPSC ref) {
        return ref.mobileNumberField;
    }

    public static int getCredentialRequestCode() {
        return credentialRequestCode;
    }

    public static TextView getSectionErrorView(SignUp_HEPSC ref) {
        return ref.sectionErrorView;
    }

    public static EditText getEmailField(SignUp_HEPSC ref) {
        return ref.emailField;
    }

    public static void hideKeyboardFor(SignUp_HEPSC ref) {
        ref.hideKeyboard();
    }

    /**
     * runValidation behaves like a submit tap without hiding the keyboard. runSubmission calls
     * submitRegistration on the caller's own thread, which then waits for the server.
     */
    public static void runValidation(SignUp_HEPSC ref) {
        ref.validateForm();
    }

    public static void runSubmission(SignUp_HEPSC ref) {
        ref.submitRegistration();
    }

    /**
     * Returns the shared parsed config; changes made through it, such as the fallback events link,
     * are seen by every other reader of the field.
     */
    public static JSONObject getPageDetailJson(SignUp_HEPSC ref) {
        return ref.pageDetailJson;
    }
}
