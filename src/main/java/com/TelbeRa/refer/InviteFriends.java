/*
 * Shows the user's own referral code, builds one tracked invite link per sharing channel, and lets
 * the user send an invite through a chosen app or submit a friend's code to the server. onCreate
 * binds the views, wires the listeners, reads the user's code into utmContent and then starts six
 * worker threads that each write one link into its own URL field. A shared AtomicInteger counts
 * finished threads, and the thread that reads six hides the loading overlay. Each share button
 * except email disables itself, launches an intent carrying the invite text plus its channel's
 * link, and is restored on failure or in onResume. A friend's code goes through SubmitCodeTask,
 * whose integer result picks a toast and, on success, stores a flag that keeps the entry box
 * hidden on later visits.
 */
package com.TelbeRa.refer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CATextWatcher;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.common.views.RoundedImageView;
import com.TelbeRa.defaults.Defaults;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telbera.test.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class InviteFriends extends CAActivity {

  /**
   * The user's own code, set by setupExtras. It is shown on screen and becomes the utm_content
   * value of every share link, so it must be set before prepareShareLinks starts its threads.
   */
  public String utmContent = "";

  public RoundedImageView avatarImage;
  public TextView referralCodeText;
  public LinearLayout whatsappButton;
  public LinearLayout messengerButton;
  public LinearLayout smsButton;
  public LinearLayout emailButton;
  public LinearLayout twitterButton;
  public LinearLayout facebookButton;
  /**
   * Per-channel invite links. Each is written on a worker thread by the matching prepare...Link
   * method and read on the UI thread when that channel's button is tapped; each stays null until
   * its builder has run.
   */
  public String whatsappUrl;
  public String messengerUrl;
  public String smsUrl;
  public String emailUrl;
  public String twitterUrl;
  public String facebookUrl;

  /**
   * Overlay shown while links are built and while a code is being submitted; its empty click
   * listener makes it consume taps that land on it.
   */
  public RelativeLayout loadingLayout;
  public SwipeRefreshLayout refreshLayout;

  public LinearLayout helloCodeLayout;
  public EditText helloCodeInput;
  public RelativeLayout submitCodeLayout;

  /**
   * The one submission in flight. A new submit cancels the previous task, and onDestroy cancels it
   * and clears the field.
   */
  public SubmitCodeTask referralTask;
  public FirebaseAnalytics analytics;

  /**
   * Number of link-building threads that have finished, out of six; a new counter is made by each
   * prepareShareLinks call.
   */
  public AtomicInteger completedCounter;
  public float density = 0.0f;
  /**
   * Error text from the last server reply, written on the task's background thread and read in
   * onPostExecute. It is reset to null at the start of each submission, so an older message is not
   * shown again.
   */
  public String serverError = null;

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Reports this screen to analytics each time the window is attached.
    CAAnalyticsUtility.sendScreenName(this);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Plays the reverse of the right_in/left_out slide used when a share intent is launched.
    overridePendingTransition(R.anim.left_in, R.anim.right_out);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_refer_friend);
    analytics = FirebaseAnalytics.getInstance(getApplicationContext());
    avatarImage = findViewById(R.id.userImage);
    referralCodeText = findViewById(R.id.referral_code);
    whatsappButton = findViewById(R.id.whatsapp);
    messengerButton = findViewById(R.id.messenger);
    smsButton = findViewById(R.id.sms);
    emailButton = findViewById(R.id.email);
    twitterButton = findViewById(R.id.twitter);
    facebookButton = findViewById(R.id.facebook);
    loadingLayout = findViewById(R.id.loading_layout);
    refreshLayout = findViewById(R.id.pullToRefreshInLoading);
    // Posted to the view's message queue, so the spinner is switched on after the current setup
    // pass rather than in the middle of onCreate.
    refreshLayout.post(new Runnable() {
      @Override
      public void run() {
        refreshLayout.setRefreshing(true);
      }
    });

    helloCodeLayout = findViewById(R.id.helloCodeLayout);
    helloCodeInput = findViewById(R.id.helloCodeBox);
    submitCodeLayout = findViewById(R.id.submitCode);
    // Enables the submit control and turns it green only while the box holds at least one
    // character; clearing the box greys and disables it again.
    helloCodeInput.addTextChangedListener(new CATextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
          submitCodeLayout.setEnabled(true);
          submitCodeLayout.setBackgroundResource(R.drawable.circle_green);
        } else {
          submitCodeLayout.setEnabled(false);
          submitCodeLayout.setBackgroundResource(R.drawable.circle_grey);
        }
      }

    });
    // Only the Done action is handled, by hiding the keyboard; returning false for other actions
    // leaves them to their default handling.
    helloCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          InputMethodManager imm =
              (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(helloCodeInput.getWindowToken(), 0);
          handled = true;
        }
        return handled;
      }
    });

    // Starts disabled because the watcher fires only on text changes, so an initially empty box
    // would otherwise leave the control enabled.
    submitCodeLayout.setEnabled(false);
    submitCodeLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Sends Done through the box so its editor listener hides the keyboard before the request
        // starts.
        helloCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        submitReferralCode();
      }
    });

    // Hidden by default. setupExtras makes it visible again only when no friend's code has been
    // accepted, so this line must run before that call.
    helloCodeLayout.setVisibility(View.GONE);

    if (CAUtility.isTablet(this)) {
      TextView titleTextView = findViewById(R.id.title);
      titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
    }

    WindowManager wm = getWindowManager();
    Display display = wm.getDefaultDisplay();

    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    Resources resources = getResources();
    density = resources.getDisplayMetrics().density;

    setupClickListeners();
    setupExtras();

    // Must come after setupExtras, because the link threads read utmContent as soon as they start.
    prepareShareLinks();
  }

  /**
   * Sends a friend's code to the server and reports the outcome as an integer: 1 means accepted, 2
   * means rejected by the server, 3 means any exception, and 0 means cancelled before the work
   * began.
   */
  public class SubmitCodeTask extends AsyncTask<String, Void, Integer> {

    @Override
    public Integer doInBackground(String... params) {
      // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so this 0 does
      // not normally reach the toast logic.
      if (isCancelled())
        return 0;

      serverError = null;
      try {
        // Identifies the submitting user by the stored DEFAULT_EMAIL preference, or by an empty
        // string if none is stored.
        String email = Preferences.get(getApplicationContext(), "DEFAULT_EMAIL", "");
        ArrayList<CAServerParameter> parameters = new ArrayList<>();
        parameters.add(new CAServerParameter("referral", "true"));
        parameters.add(new CAServerParameter("email", email));
        parameters.add(new CAServerParameter("helloCode", params[0]));
        String response = CAServerInterface.callPHPActionSync(
            getApplicationContext(), "acceptReferralRequestNew", parameters);
        JSONObject jsonObject = new JSONObject(response);
        // Only the presence of the success key decides the outcome; its value is not inspected.
        if (jsonObject.has("success")) {
          return 1;
        }
        // A reply with neither key returns 2 with serverError still null, which onPostExecute
        // turns into the generic retry message.
        if (jsonObject.has("error")) {
          serverError = jsonObject.getString("error");
        }
        return 2;
      } catch (Throwable e) {
        return 3;
      }
    }

    @Override
    public void onPostExecute(Integer result) {
      // submitReferralCode shows the overlay with the same 500 ms delay on the same view, and this
      // hide is posted later, so it always runs after that show even when the reply arrives at
      // once.
      loadingLayout.postDelayed(new Runnable() {
        @Override
        public void run() {
          loadingLayout.setVisibility(View.GONE);
        }
      }, 500);

      String toastMessage = "";
      // Results 0 and 3 both fall through to the final branch.
      if (result == 1) {
        helloCodeLayout.setVisibility(View.GONE);
        // setupExtras reads this flag, so the entry box stays hidden on later visits.
        Preferences.put(getApplicationContext(), "FRIEND_REFERRAL_CODE", true);
        toastMessage = "Successfully submitted.";
      } else if (result == 2) {
        if (serverError != null)
          toastMessage = serverError;
        else
          toastMessage = "Error, Please try again.";
      } else {
        toastMessage = "Unable to connect to Hello-English server.";
      }

      Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
      // Applies the special language typeface to the toast's text views when one is returned; on
      // null the default font stays.
      Typeface customTypeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
      if (customTypeface != null) {
        CAUtility.setFontToAllTextView(getApplicationContext(), toast.getView(), customTypeface);
      }
      toast.show();
    }

  }

  /**
   * Checks the typed code and the network, then starts a fresh SubmitCodeTask with the code as its
   * only parameter.
   */
  public final void submitReferralCode() {
    String helloCode = helloCodeInput.getText().toString();
    // Only an empty string is rejected here; a code made only of spaces passes and is sent as
    // typed.
    if (helloCode == null || "".equals(helloCode) || helloCode.isEmpty()) {
      Toast toast = Toast.makeText(getApplicationContext(), "Invalid code", Toast.LENGTH_SHORT);
      Typeface customTypeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
      if (customTypeface != null) {
        CAUtility.setFontToAllTextView(getApplicationContext(), toast.getView(), customTypeface);
      }
      toast.show();
      return;
    }

    // When offline, no task is started and the overlay is never shown.
    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
      String toastMessage = getString(R.string.network_error_1);
      Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
      Typeface customTypeface = Defaults.getSpecialLanguageTypeface(getApplicationContext());
      if (customTypeface != null) {
        CAUtility.setFontToAllTextView(this, toast.getView(), customTypeface);
      }
      toast.show();
      return;
    }

    // The overlay appears after 500 ms, so a quick reply does not make it flash on screen.
    loadingLayout.postDelayed(new Runnable() {
      @Override
      public void run() {
        loadingLayout.setVisibility(View.VISIBLE);
      }
    }, 500);
    // A cancelled task skips onPostExecute, so only the newest submission shows a toast or changes
    // the views.
    if (referralTask != null) {
      referralTask.cancel(true);
    }
    referralTask = new SubmitCodeTask();
    // On API 11 and above the task runs on the shared thread pool instead of the serial default
    // executor, so it does not wait behind other AsyncTasks in the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      referralTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, helloCode);
    } else {
      referralTask.execute(helloCode);
    }
  }

  /**
   * Dims a share button to 0.7 alpha while a finger is down or moving on it, and restores full
   * alpha on any other action such as up or cancel. Returning false leaves the event unconsumed,
   * so the click listener still fires.
   */
  public View.OnTouchListener touchAlphaListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
        v.setAlpha(0.7f);
      } else {
        v.setAlpha(1.0f);
      }
      return false;
    }
  };

  /**
   * Must run after onCreate has looked up every view, since it attaches listeners to the stored
   * fields.
   */
  public final void setupClickListeners() {
    // The empty listener makes the overlay clickable, so taps on it are consumed instead of
    // reaching the views beneath.
    loadingLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });

    View backButton = findViewById(R.id.backIcon);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hides the keyboard through the Done action before leaving the screen.
        helloCodeInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        onBackPressed();
      }
    });

    whatsappButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // canShare returns true, so each tap goes straight to its share method.
        if (canShare()) {
          shareViaWhatsapp();
        }
      }
    });
    whatsappButton.setOnTouchListener(touchAlphaListener);

    messengerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (canShare()) {
          shareViaMessenger();
        }
      }
    });

    messengerButton.setOnTouchListener(touchAlphaListener);

    smsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (canShare()) {
          shareViaSms();
        }
      }
    });

    smsButton.setOnTouchListener(touchAlphaListener);

    emailButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (canShare()) {
          shareViaEmail();
        }
      }
    });
    emailButton.setOnTouchListener(touchAlphaListener);

    twitterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (canShare()) {
          shareViaTwitter();
        }
      }
    });
    twitterButton.setOnTouchListener(touchAlphaListener);

    facebookButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (canShare()) {
          shareViaFacebook();
        }
      }
    });
    facebookButton.setOnTouchListener(touchAlphaListener);
  }

  /**
   * Checked by every share button before sharing. It returns true, so no tap is blocked.
   */
  public final boolean canShare() {
    return true;
  }

  /**
   * Builds the invite from the invite_via_whatsapp text with each <br> replaced by a newline and
   * whatsappUrl appended on a new line. For example, Hi<br>Join with link L becomes Hi, Join and L
   * on three lines. The text is then sent as plain text to one package.
   */
  public final void shareViaWhatsapp() {
    // Disabled and dimmed to 0.5 so a second tap cannot launch twice; onResume restores it when
    // the user returns, and the catch below restores it when the app is absent.
    whatsappButton.setEnabled(false);
    whatsappButton.setAlpha(0.5f);
    String invitationBody = getString(R.string.invite_via_whatsapp);
    invitationBody = invitationBody.replaceAll("<br>", "\n");
    invitationBody = invitationBody + "\n" + whatsappUrl;
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);

    sendIntent.setType("text/plain");
    // Setting the package makes the intent target one app. If that app is not installed,
    // startActivity throws ActivityNotFoundException instead of showing a chooser.
    sendIntent.setPackage("com.whatsapp");
    sendIntent.putExtra(Intent.EXTRA_TEXT, invitationBody);

    try {
      startActivity(sendIntent);
      overridePendingTransition(R.anim.right_in, R.anim.left_out);
    } catch (ActivityNotFoundException invitationException) {
      whatsappButton.setEnabled(true);
      whatsappButton.setAlpha(1.0f);
      String toastMessage = getString(R.string.no_whatsapp_client);
      Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
      Typeface customTypeface = Defaults.getSpecialLanguageTypeface(this);
      if (customTypeface != null) {
        CAUtility.setFontToAllTextView(this, toast.getView(), customTypeface);
      }
      toast.show();
    }
  }

  /**
   * Same flow as shareViaWhatsapp, but it uses messengerUrl and another target package; it also
   * uses the invite_via_whatsapp text.
   */
  public final void shareViaMessenger() {
    messengerButton.setEnabled(false);
    messengerButton.setAlpha(0.5f);
    String invitationBody = getString(R.string.invite_via_whatsapp);
    invitationBody = invitationBody.replaceAll("<br>", "\n");
    invitationBody = invitationBody + "\n" + messengerUrl;
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);

    sendIntent.setType("text/plain");
    sendIntent.setPackage("com.facebook.orca");
    sendIntent.putExtra(Intent.EXTRA_TEXT, invitationBody);

    try {
      startActivity(sendIntent);
      overridePendingTransition(R.anim.right_in, R.anim.left_out);
    } catch (ActivityNotFoundException invitationException) {
      messengerButton.setEnabled(true);
      messengerButton.setAlpha(1.0f);
      String toastMessage = getString(R.string.no_messenger_client);
      Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
      Typeface customTypeface = Defaults.getSpecialLanguageTypeface(this);
      if (customTypeface != null) {
        CAUtility.setFontToAllTextView(this, toast.getView(), customTypeface);
      }
      toast.show();
    }
  }

  /**
   * Sends the same invite text with smsUrl appended, choosing the intent by API level; both paths
   * restore the button and show a toast when no app handles the intent.
   */
  public final void shareViaSms() {
    smsButton.setEnabled(false);
    smsButton.setAlpha(0.5f);
    String invitationBody = getString(R.string.invite_via_whatsapp);
    invitationBody = invitationBody.replaceAll("<br>", "\n");
    invitationBody = invitationBody + "\n" + smsUrl;

    // From API 19 there is a system default SMS app, which is targeted directly with a plain-text
    // send.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      String defaultSmsPackageName =
          Telephony.Sms.getDefaultSmsPackage(this);
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, invitationBody);
      // getDefaultSmsPackage can return null; the package is then left open, and the system
      // resolves the intent among all plain-text handlers.
      if (defaultSmsPackageName != null) {
        sendIntent.setPackage(defaultSmsPackageName);
      }
      try {
        startActivity(sendIntent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
      } catch (ActivityNotFoundException invitationException) {
        smsButton.setEnabled(true);
        smsButton.setAlpha(1.0f);
        String toastMessage = getString(R.string.no_messenger_client);
        Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
        Typeface customTypeface = Defaults.getSpecialLanguageTypeface(this);
        if (customTypeface != null) {
          CAUtility.setFontToAllTextView(this, toast.getView(), customTypeface);
        }
        toast.show();
      }
    } else {
      // Before API 19 the intent uses ACTION_VIEW with the mms-sms directory type and puts the
      // text in the sms_body extra for prefilling.
      Intent sendIntent = new Intent(Intent.ACTION_VIEW);
      sendIntent.setType("vnd.android-dir/mms-sms");
      sendIntent.putExtra("sms_body", invitationBody);
      try {
        startActivity(sendIntent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
      } catch (ActivityNotFoundException invitationException) {
        smsButton.setEnabled(true);
        smsButton.setAlpha(1.0f);
        String toastMessage = getString(R.string.no_messenger_client);
        Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
        Typeface customTypeface = Defaults.getSpecialLanguageTypeface(this);
        if (customTypeface != null) {
          CAUtility.setFontToAllTextView(this, toast.getView(), customTypeface);
        }
        toast.show();
      }
    }
  }

  /**
   * Sends an HTML-formatted mail through a chooser. String.format fills invite_via_mail_body with
   * two values in order: an anchor whose href is emailUrl and whose text is app_store_link_text,
   * then emailUrl itself as plain text. Html.fromHtml turns the result into styled text carrying
   * the anchor as a link span.
   */
  public final void shareViaEmail() {
    String emailSubject = getString(R.string.invite_via_mail_subject);
    String linkTextTemplate = getString(R.string.app_store_link);
    String linkText = "<a href=\"" + emailUrl + "\">" + getString(R.string.app_store_link_text) + "</a>";
    String messageBodyTemplate = getString(R.string.invite_via_mail_body);
    String invitationBody = String.format(Locale.US,
        messageBodyTemplate, linkText, emailUrl);

    String chooserText = getString(R.string.invite_mail_email_chooser);

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(invitationBody));
    // The message/rfc822 type limits the chooser to apps that accept mail messages.
    sendIntent.setType("message/rfc822");

    try {
      // shareViaEmail does not disable its button, so the catch only shows the toast and has
      // nothing to restore.
      startActivity(Intent.createChooser(sendIntent, chooserText));
      overridePendingTransition(R.anim.right_in, R.anim.left_out);
    } catch (ActivityNotFoundException invitationException) {
      String toastMessage = getString(R.string.no_mail_client);
      Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
      Typeface customTypeface = Defaults.getSpecialLanguageTypeface(this);
      if (customTypeface != null) {
        CAUtility.setFontToAllTextView(this, toast.getView(), customTypeface);
      }
      toast.show();
    }
  }

  /**
   * Sends the same plain-text invite with twitterUrl appended. Before starting it, the method
   * tries to bind the intent to a known compose activity inside the target package.
   */
  public final void shareViaTwitter() {
    twitterButton.setEnabled(false);
    twitterButton.setAlpha(0.5f);
    String invitationBody = getString(R.string.invite_via_whatsapp);
    invitationBody = invitationBody.replaceAll("<br>", "\n");
    invitationBody = invitationBody + "\n" + twitterUrl;
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);

    sendIntent.setType("text/plain");
    sendIntent.setPackage("com.twitter.android");
    sendIntent.putExtra(Intent.EXTRA_TEXT, invitationBody);

    // Lists the activities in the target package that accept this send intent; when the package is
    // not installed the list is empty and the loop does nothing.
    final List<ResolveInfo> activityList = getPackageManager()
        .queryIntentActivities(sendIntent, 0);
    for (final ResolveInfo app : activityList) {
      // Matches four known activity class names; the ComposerActivity name alone is compared
      // without regard to case.
      if ("com.twitter.applib.PostActivity".equals(app.activityInfo.name) ||
          ("com.twitter.android.PostActivity")
              .equals(app.activityInfo.name) || ("com.twitter.android.composer.TextFirstComposerActivity")
          .equals(app.activityInfo.name) || ("com.twitter.android.composer.ComposerActivity")
          .equalsIgnoreCase(app.activityInfo.name)) {
        String activityName;
        if ("com.twitter.android.composer.TextFirstComposerActivity".equals(app.activityInfo.name)) {
          activityName = "com.twitter.android.composer.TextFirstComposerActivity";
        } else if ("com.twitter.android.composer.ComposerActivity".equalsIgnoreCase(app.activityInfo.name)) {
          activityName = "com.twitter.android.composer.ComposerActivity";
        } else {
          activityName = "com.twitter.applib.PostActivity".equals(app.activityInfo.name) ? "com.twitter.applib.PostActivity"
              : "com.twitter.android.PostActivity";
        }

        // setClassName turns the intent into an explicit call to the matched activity.
        sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        sendIntent.setClassName("com.twitter.android", activityName);
        // The first matching activity wins, and the rest of the list is ignored.
        break;
      }
    }

    // If nothing matched, the intent still targets the package as a whole; if the package is
    // missing, startActivity throws and the toast below is shown.
    try {
      startActivity(sendIntent);
      overridePendingTransition(R.anim.right_in, R.anim.left_out);
    } catch (ActivityNotFoundException invitationException) {
      twitterButton.setEnabled(true);
      twitterButton.setAlpha(1.0f);
      String toastMessage = getString(R.string.no_twitter_client);
      Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
      Typeface customTypeface = Defaults.getSpecialLanguageTypeface(this);
      if (customTypeface != null) {
        CAUtility.setFontToAllTextView(this, toast.getView(), customTypeface);
      }
      toast.show();
    }
  }

  /**
   * Same flow as shareViaWhatsapp, but it uses facebookUrl and another target package; it also
   * uses the invite_via_whatsapp text.
   */
  public final void shareViaFacebook() {
    facebookButton.setEnabled(false);
    facebookButton.setAlpha(0.5f);
    String invitationBody = getString(R.string.invite_via_whatsapp);
    invitationBody = invitationBody.replaceAll("<br>", "\n");
    invitationBody = invitationBody + "\n" + facebookUrl;

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.setPackage("com.facebook.katana");
    sendIntent.putExtra(Intent.EXTRA_TEXT, invitationBody);
    try {
      startActivity(sendIntent);
      overridePendingTransition(R.anim.right_in, R.anim.left_out);
    } catch (ActivityNotFoundException invitationException) {
      facebookButton.setEnabled(true);
      facebookButton.setAlpha(1.0f);
      String toastMessage = getString(R.string.no_facebook_client);
      Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
      Typeface customTypeface = Defaults.getSpecialLanguageTypeface(this);
      if (customTypeface != null) {
        CAUtility.setFontToAllTextView(this, toast.getView(), customTypeface);
      }
      toast.show();
    }
  }

  public final void setupExtras() {
    // The user's own code goes into the share links and on the page; the box for a friend's code
    // shows until one has been accepted.
    utmContent = CAUtility.getUserHelloCode(this);
    referralCodeText.setText(utmContent);
    if (!Preferences.get(getApplicationContext(), "FRIEND_REFERRAL_CODE", false)) {
      helloCodeLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Cancels any pending submission with interruption and drops the reference. A cancelled
   * AsyncTask does not run onPostExecute, so no toast or view change follows once the activity is
   * gone.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (referralTask != null) {
      referralTask.cancel(true);
      referralTask = null;
    }
  }

  /**
   * Re-enables all six buttons at full alpha, since each share method except email disables its
   * button before leaving the screen, and only the failure path re-enables it.
   */
  @Override
  public void onResume() {
    super.onResume();
    whatsappButton.setEnabled(true);
    whatsappButton.setAlpha(1.0f);
    messengerButton.setEnabled(true);
    messengerButton.setAlpha(1.0f);
    emailButton.setEnabled(true);
    emailButton.setAlpha(1.0f);
    smsButton.setEnabled(true);
    smsButton.setAlpha(1.0f);
    twitterButton.setEnabled(true);
    twitterButton.setAlpha(1.0f);
    facebookButton.setEnabled(true);
    facebookButton.setAlpha(1.0f);

  }

  /**
   * Starts six threads, one per channel, each building one link. After its builder returns, each
   * thread increments the shared counter. The thread that reads six or more posts to the UI thread
   * a 500 ms delayed hide of the overlay and makes the code box focusable. For example, the first
   * five threads to finish read 1 to 5 and do nothing, and the sixth, in whatever order, reads 6.
   */
  public final void prepareShareLinks() {
    // A fresh counter per call, so each call's threads count from zero.
    completedCounter = new AtomicInteger(0);
    Thread whatsappThread = new Thread(new Runnable() {
      @Override
      public void run() {
        prepareWhatsappLink();
        completedCounter.incrementAndGet();
        // Six is the number of threads started in this method, so adding a channel means raising
        // this threshold in every copy of the check.
        if (completedCounter.get() >= 6) {
          // The view changes are posted to the UI thread because views may only be changed there.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                  loadingLayout.setVisibility(View.GONE);
                  // The code box takes focus only after every link is built.
                  helloCodeInput.setFocusable(true);
                  helloCodeInput.setFocusableInTouchMode(true);
                }
              }, 500);
            }
          });
        }
      }
    });

    whatsappThread.start();

    // Same completion check as the first thread.
    Thread messengerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        prepareMessengerLink();
        completedCounter.incrementAndGet();
        if (completedCounter.get() >= 6) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                  loadingLayout.setVisibility(View.GONE);
                  helloCodeInput.setFocusable(true);
                  helloCodeInput.setFocusableInTouchMode(true);
                }
              }, 500);
            }
          });
        }
      }
    });
    messengerThread.start();

    // Same completion check as the first thread.
    Thread smsThread = new Thread(new Runnable() {
      @Override
      public void run() {
        prepareSmsLink();
        completedCounter.incrementAndGet();
        if (completedCounter.get() >= 6) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                  loadingLayout.setVisibility(View.GONE);
                  helloCodeInput.setFocusable(true);
                  helloCodeInput.setFocusableInTouchMode(true);
                }
              }, 500);
            }
          });
        }
      }
    });
    smsThread.start();

    // Same completion check as the first thread.
    Thread emailThread = new Thread(new Runnable() {
      @Override
      public void run() {
        prepareEmailLink();
        completedCounter.incrementAndGet();
        if (completedCounter.get() >= 6) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                  loadingLayout.setVisibility(View.GONE);
                  helloCodeInput.setFocusable(true);
                  helloCodeInput.setFocusableInTouchMode(true);
                }
              }, 500);
            }
          });
        }
      }
    });
    emailThread.start();
    // Same completion check as the first thread.
    Thread twitterThread = new Thread(new Runnable() {
      @Override
      public void run() {
        prepareTwitterLink();
        completedCounter.incrementAndGet();
        if (completedCounter.get() >= 6) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                  loadingLayout.setVisibility(View.GONE);
                  helloCodeInput.setFocusable(true);
                  helloCodeInput.setFocusableInTouchMode(true);
                }
              }, 500);
            }
          });
        }
      }
    });
    twitterThread.start();
    // Same completion check as the first thread.
    Thread facebookThread = new Thread(new Runnable() {
      @Override
      public void run() {
        prepareFacebookLink();
        completedCounter.incrementAndGet();
        if (completedCounter.get() >= 6) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              loadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                  loadingLayout.setVisibility(View.GONE);
                  helloCodeInput.setFocusable(true);
                  helloCodeInput.setFocusableInTouchMode(true);
                }
              }, 500);
            }
          });
        }
      }
    });
    facebookThread.start();
  }

  /**
   * Runs on a worker thread. It builds the utm query text for this channel with utmContent as
   * utm_content, URL-encodes the whole string so it travels as one value, and substitutes it into
   * the app_store_link template. When online, it then tries to replace the long link with a
   * shortened one.
   */
  public final void prepareWhatsappLink() {
    String utmFormat = "utm_campaign=App Referral&utm_source=WhatsApp&utm_medium=referral&utm_content=" +
        utmContent;
    String utmFormatEncoded = utmFormat;
    // Encoding turns = into %3D, & into %26 and the space into +, so utm_campaign=App Referral
    // becomes utm_campaign%3DApp+Referral. Java requires UTF-8 support, so the catch is not
    // expected to run; if it did, the raw string would be used.
    try {
      utmFormatEncoded = URLEncoder.encode(utmFormat, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    String linkUrlTemplate = getString(R.string.app_store_link);
    whatsappUrl = getString(R.string.app_store_link);
    whatsappUrl = String.format(Locale.US, linkUrlTemplate, utmFormatEncoded);
    // When offline, the long link is kept and no shortening is tried.
    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
      return;
    }
    String shortenUrl = "";
    // Any failure in the shortening call leaves an empty result, so the long link stays in place.
    try {
      shortenUrl = Shortener.getShortenURL(whatsappUrl);
    } catch (Throwable e) {
      shortenUrl = "";
    }
    if (shortenUrl != "") {
      whatsappUrl = shortenUrl;
    }
  }

  /**
   * Same steps as prepareWhatsappLink with utm_source=Twitter, writing twitterUrl.
   */
  public final void prepareTwitterLink() {
    String utmFormat = "utm_campaign=App Referral&utm_source=Twitter&utm_medium=referral&utm_content=" +
        utmContent;
    String utmFormatEncoded = utmFormat;
    try {
      utmFormatEncoded = URLEncoder.encode(utmFormat, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    String linkUrlTemplate = getString(R.string.app_store_link);
    twitterUrl = getString(R.string.app_store_link);
    twitterUrl = String.format(Locale.US, linkUrlTemplate, utmFormatEncoded);
    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
      return;
    }
    String shortenUrl = "";
    try {
      shortenUrl = Shortener.getShortenURL(twitterUrl);
    } catch (Throwable e) {
      shortenUrl = "";
    }
    if (shortenUrl != "") {
      twitterUrl = shortenUrl;
    }
  }

  /**
   * Same steps as prepareWhatsappLink with utm_source=Facebook, writing facebookUrl.
   */
  public final void prepareFacebookLink() {
    String utmFormat = "utm_campaign=App Referral&utm_source=Facebook&utm_medium=referral&utm_content=" +
        utmContent;
    String utmFormatEncoded = utmFormat;
    try {
      utmFormatEncoded = URLEncoder.encode(utmFormat, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    String linkUrlTemplate = getString(R.string.app_store_link);
    facebookUrl = getString(R.string.app_store_link);
    facebookUrl = String.format(Locale.US, linkUrlTemplate, utmFormatEncoded);
    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
      return;
    }
    String shortenUrl = "";
    try {
      shortenUrl = Shortener.getShortenURL(facebookUrl);
    } catch (Throwable e) {
      shortenUrl = "";
    }
    if (shortenUrl != "") {
      facebookUrl = shortenUrl;
    }
  }

  /**
   * Same steps as prepareWhatsappLink with utm_source=Messenger, writing messengerUrl.
   */
  public final void prepareMessengerLink() {
    String utmFormat = "utm_campaign=App Referral&utm_source=Messenger&utm_medium=referral&utm_content=" +
        utmContent;
    String utmFormatEncoded = utmFormat;
    try {
      utmFormatEncoded = URLEncoder.encode(utmFormat, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    String linkUrlTemplate = getString(R.string.app_store_link);
    messengerUrl = getString(R.string.app_store_link);
    messengerUrl = String.format(Locale.US, linkUrlTemplate, utmFormatEncoded);
    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
      return;
    }
    String shortenUrl = "";
    try {
      shortenUrl = Shortener.getShortenURL(messengerUrl);
    } catch (Throwable e) {
      shortenUrl = "";
    }
    if (shortenUrl != "") {
      messengerUrl = shortenUrl;
    }
  }

  /**
   * Same steps as prepareWhatsappLink with utm_source=SMS, writing smsUrl.
   */
  public final void prepareSmsLink() {
    String utmFormat = "utm_campaign=App Referral&utm_source=SMS&utm_medium=referral&utm_content=" +
        utmContent;
    String utmFormatEncoded = utmFormat;
    try {
      utmFormatEncoded = URLEncoder.encode(utmFormat, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    String linkUrlTemplate = getString(R.string.app_store_link);
    smsUrl = getString(R.string.app_store_link);
    smsUrl = String.format(Locale.US, linkUrlTemplate, utmFormatEncoded);
    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
      return;
    }
    String shortenUrl = "";
    try {
      shortenUrl = Shortener.getShortenURL(smsUrl);
    } catch (Throwable e) {
      shortenUrl = "";
    }
    if (shortenUrl != "") {
      smsUrl = shortenUrl;
    }
  }

  /**
   * Same steps as prepareWhatsappLink with utm_source=Email. emailUrl is also used twice in the
   * mail body, as the anchor target and as visible text.
   */
  public final void prepareEmailLink() {
    String utmFormat = "utm_campaign=App Referral&utm_source=Email&utm_medium=referral&utm_content=" +
        utmContent;
    String utmFormatEncoded = utmFormat;
    try {
      utmFormatEncoded = URLEncoder.encode(utmFormat, "UTF-8");
    } catch (UnsupportedEncodingException e) {
    }

    String linkUrlTemplate = getString(R.string.app_store_link);
    // The formatted long link is kept when offline or when shortening fails.
    emailUrl = String.format(Locale.US, linkUrlTemplate, utmFormatEncoded);
    if (!CAUtility.isConnectedToInternet(getApplicationContext())) {
      return;
    }
    String shortenUrl = "";
    try {
      shortenUrl = Shortener.getShortenURL(emailUrl);
    } catch (Throwable e) {
      shortenUrl = "";
    }
    if (shortenUrl != "") {
      emailUrl = shortenUrl;
    }
  }

}
