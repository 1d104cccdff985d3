/*
 * Home screen that sends the user into the test flows, a navigation drawer and account actions.
 * onCreate binds the views, sets up the drawer toggle and touch feedback, and attaches click
 * handlers that start other activities, usually with a slide transition. Choosing a test also logs
 * a Firebase Analytics "ChooseTestType" event. Login state comes from the "KEY_IS_LOGGED_IN"
 * preference and is copied into the logout menu item's title, which the handlers read back to
 * choose between logging out and opening the login screen; onResume re-syncs it. The video test
 * may detour through sign-in and resumes in onActivityResult with request code 167.
 */
package com.TelbeRa.Certification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.SyleNex.SpeakingContestVideos.CAContestVideoListActivity;
import com.TelbeRa.CAFirestore.GoogleSignInActivity;
import com.TelbeRa.b2b.hepsc.CameraRecorder;
import com.TelbeRa.b2b.hepsc.HEPSC_Intro;
import com.TelbeRa.b2b.hepsc.SignUp_HEPSC;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.views.RoundedImageView;
import com.TelbeRa.defaults.Defaults;
import com.TelbeRa.hepsc.CourseLandingPage;
import com.TelbeRa.login.LoginScreen;
import com.TelbeRa.login.RegistrationService;
import com.TelbeRa.refer.InviteFriends;
import com.TelbeRa.test.PaidTestStartActivity;
import com.TelbeRa.test.RequirementsActivity;
import com.TelbeRa.test.TestHistoryActivity;
import com.TelbeRa.test.TestOptionActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{

	public RelativeLayout certifiedTest, jpscLayout;
	public TextView practiceTest;
	public DrawerLayout drawerLayout;
	public NavigationView navigationView;
	public ImageView drawerIcon;
	public ImageView settingIcon;
	/**
	 * Set by the first back press outside the drawer; while it is true, onBackPressed passes the
	 * press on to the default handling instead of showing the toast.
	 */
	public boolean backPressedOnce;


	/**
	 * Static accessors that take the activity as an argument; the anonymous listeners below reach
	 * the views through them via MainActivity.this.
	 */
	public static ImageView getDrawerIcon(MainActivity mainActivity) {
		return mainActivity.drawerIcon;
	}

	public static DrawerLayout getDrawerLayout(MainActivity mainActivity) {
		return mainActivity.drawerLayout;
	}

	public static ImageView getSettingIcon(MainActivity mainActivity) {
		return mainActivity.settingIcon;
	}

	/**
	 * Static wrapper around openCourseLandingPage, used by the video test click handler.
	 */
	public static void launchCourseLandingPage(MainActivity mainActivity) {
		mainActivity.openCourseLandingPage();
	}

	public static TextView getPracticeTest(MainActivity mainActivity) {
		return mainActivity.practiceTest;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main);
	    drawerIcon = findViewById(R.id.drawerIcon);
		settingIcon = findViewById(R.id.settingIcon);
	    certifiedTest  = findViewById(R.id.certified_test);
		jpscLayout = findViewById(R.id.jpsc);
	    practiceTest  = findViewById(R.id.practice_test);
	    
	    Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
	    drawerLayout =  findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation button to the drawer, and syncState makes its
        // indicator match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) 
			{
			}
			
			@Override
			public void onDrawerSlide(View view, float slideOffset) 
			{
				// Rotate the drawer icon by up to 90 degrees during the first part of the slide
				if(slideOffset <= 0.15)
				{
			        // slideOffset runs from 0 (closed) to 1 (open), so the icon reaches 90 degrees
			        // at 0.15; for example, an offset of 0.075 gives 0.5 * 90 = 45 degrees. Past
			        // 0.15 the rotation is no longer updated and keeps its last value.
			        getDrawerIcon(MainActivity.this).setRotation((float)(slideOffset/0.15)*90);
				}
			}
			
			@Override
			public void onDrawerOpened(View drawerView) 
			{
			}
			
			@Override
			public void onDrawerClosed(View drawerView) 
			{
				// Restores the icon's resting angle once the drawer is fully closed, undoing the
				// rotation applied while sliding.
				getDrawerIcon(MainActivity.this).setRotation(0);
			}
		});
        navigationView = findViewById(R.id.nav_view);
		Menu menu = navigationView.getMenu();

		// The item's title doubles as login state: onNavigationItemSelected compares it with
		// "Logout" to decide what a tap does.
		if(Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false)) {
			menu.findItem(R.id.logout).setTitle("Logout");
		} else {
			menu.findItem(R.id.logout).setTitle("Login");
		}
        navigationView.setNavigationItemSelectedListener(this);
        
        drawerIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				Log.i("DrawerClick", "onClick called");
				getDrawerLayout(MainActivity.this).openDrawer(GravityCompat.START);
			}
		});
        drawerIcon.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Dims the icon while a finger is down or moving and restores full opacity on any
				// other action, such as release or cancel.
				if(event.getAction() == MotionEvent.ACTION_DOWN | event.getAction() == MotionEvent.ACTION_MOVE)
				{
					getDrawerIcon(MainActivity.this).setAlpha(0.3F);
				}
				else
				{
					getDrawerIcon(MainActivity.this).setAlpha(1.0F);
				}
				// Returning false leaves the touch unconsumed, so the click listener above still
				// receives the tap.
				return false;
			}
		});
        settingIcon.setVisibility(View.GONE);
		settingIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) 
			{
				Log.i("SettingIcon", "called");
				// Builds a popup from the same menu resource as the options menu, anchored to the
				// tapped icon, and forces item icons to show.
				MenuBuilder menuBuilder =new MenuBuilder(MainActivity.this);
				MenuInflater inflater = new MenuInflater(MainActivity.this);
				inflater.inflate(R.menu.main, menuBuilder);
				MenuPopupHelper optionsMenu = new MenuPopupHelper(MainActivity.this, menuBuilder, v);
				optionsMenu.setForceShowIcon(true);
				final MenuItem menuItem = menuBuilder.findItem(R.id.account);
				// As in the drawer, the account item's title carries the login state that the
				// callback below tests.
				if(Preferences.get(MainActivity.this.getApplicationContext(), "KEY_IS_LOGGED_IN", false)) {
					menuItem.setTitle("Logout");
				} else {
					menuItem.setTitle("Login");
				}
				// Set Item Click Listener
				menuBuilder.setCallback(new MenuBuilder.Callback() {
					@Override
					public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

						// A "Logout" title clears the stored preferences and shows a toast; any
						// other title opens the login screen and marks it as launched from this
						// activity.
						if("Logout".equalsIgnoreCase(item.getTitle().toString())) {
							CAUtility.clearPref(MainActivity.this.getApplicationContext());
							Toast.makeText(MainActivity.this.getApplicationContext(), "Successfully logout", Toast.LENGTH_LONG).show();

						} else {
							startActivity(new Intent(MainActivity.this, LoginScreen.class).putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_MAIN));
							overridePendingTransition(R.anim.right_in, R.anim.left_out);
						}

						return true;
					}

					@Override
					public void onMenuModeChange(MenuBuilder menu) {

					}
				});

				// Shows the popup only while the activity is still alive, because showing it
				// against a destroyed activity's window would fail.
				if(!CAUtility.isActivityDestroyed(MainActivity.this)) {
					optionsMenu.show();
				}
			}
		});
        settingIcon.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN | event.getAction() == MotionEvent.ACTION_MOVE)
				{
					getSettingIcon(MainActivity.this).setAlpha(0.3F);
				}
				else
				{
					getSettingIcon(MainActivity.this).setAlpha(1.0F);
				}
				return false;
			}
		});

		findViewById(R.id.videoTest).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				// A valid Firebase auth id goes straight to the course page. Otherwise sign-in is
				// started for a result, and onActivityResult opens the course page when request
				// code 167 returns RESULT_OK.
				if(CAUtility.isValidString(CAUtility.getFirebaseAuthId())) {
					launchCourseLandingPage(MainActivity.this);
				} else {
					Intent intent = new Intent(MainActivity.this, GoogleSignInActivity.class);
					intent.putExtra("calledFrom", "MainActivity");
					startActivityForResult(intent, 167);
				}
			}
		});

		jpscLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				try {
					// The preference holds a JSON object keyed by numeric student id, each value
					// holding "name", "test" and optionally "uploaded"; an unset preference gives
					// "{}", so both loops run zero times and the sign-up screen opens.
					JSONObject demoTakenData = new JSONObject(Preferences.get(getApplicationContext(), "HE_COMPETITION_DEMO_TAKEN_DATA", "{}"));
					boolean studentActive = false;
					boolean demoTestTaken = false;
					System.out.println("devlog demoTakenData:" + demoTakenData.toString());
					Iterator<String> iterator = demoTakenData.keys();
					// First pass: the first student whose "test" flag is false goes to the intro
					// screen with their id and name, this activity finishes, and the loop stops.
					while (iterator.hasNext()) {
						String studentId = iterator.next();
						System.out.println("devlog studentId:" + studentId);
						Intent newIntent = new Intent(getApplicationContext(), HEPSC_Intro.class);
						Bundle bundle = new Bundle();
						// parseInt requires every key to be numeric; a key that is not numeric
						// throws NumberFormatException, which the JSONException handler below does
						// not catch.
						bundle.putInt("studentId", Integer.parseInt(studentId));
						bundle.putString("name", demoTakenData.getJSONObject(studentId).getString("name"));
						System.out.println("devlog demoTakenData.getJSONObject(studentId).getBoolean(\"test\"):" + demoTakenData.getJSONObject(studentId).getBoolean("test"));
						if (!demoTakenData.getJSONObject(studentId).getBoolean("test")) {
							demoTestTaken = true;
							newIntent.putExtras(bundle);
							startActivity(newIntent);
							overridePendingTransition(R.anim.right_in, R.anim.left_out);
							MainActivity.this.finish();
							// These keys are added after the bundle was attached to the intent, so
							// they serve only the analytics event.
							bundle.putString("introPage", "true");
							bundle.putString("testType", "JPSC");
							FirebaseAnalytics.getInstance(MainActivity.this).logEvent("ChooseTestType", bundle);
							break;
						}
					}

					//If the student's video is already uploaded, redirect him to result page
					//If student has taken demo test but not uploaded video redirect him to upload page
					if (demoTestTaken) {
						return;
					} else {
						// Second pass: it acts only on the first key, since the loop always breaks
						// after one iteration. Example:
						// {"12":{"name":"A","test":true,"uploaded":false}} skips the first pass,
						// matches the second branch below, and opens CameraRecorder with "upload"
						// set to "true".
						iterator = demoTakenData.keys();
						while (iterator.hasNext()) {
							String studentId = iterator.next();
							System.out.println("devlog studentId:" + studentId);
							Intent newIntent = new Intent(getApplicationContext(), HEPSC_Intro.class);
							Bundle bundle = new Bundle();
							bundle.putString("introPage", "true");
							bundle.putInt("studentId", Integer.parseInt(studentId));
							bundle.putString("name", demoTakenData.getJSONObject(studentId).getString("name"));
							// A student whose video is marked uploaded goes to the recorder's
							// result page, and "introPage" is removed so only "resultPage" marks
							// the mode.
							if (demoTakenData.getJSONObject(studentId).has("uploaded") && demoTakenData.getJSONObject(studentId).getBoolean("uploaded")) {
								newIntent = new Intent(getApplicationContext(), CameraRecorder.class);
								bundle.putString("resultPage", "true");
								bundle.remove("introPage");
							} else if (demoTakenData.getJSONObject(studentId).getBoolean("test") && demoTakenData.getJSONObject(studentId).has("uploaded") && !demoTakenData.getJSONObject(studentId).getBoolean("uploaded")) {
								newIntent = new Intent(getApplicationContext(), CameraRecorder.class);
								bundle.putString("upload", "true");
								bundle.remove("introPage");
							}
							newIntent.putExtras(bundle);
							startActivity(newIntent);
							overridePendingTransition(R.anim.right_in, R.anim.left_out);
							studentActive = true;
							MainActivity.this.finish();
							bundle.putString("testType", "JPSC");
							FirebaseAnalytics.getInstance(MainActivity.this).logEvent("ChooseTestType", bundle);
							break;
						}

						// Reached only when the stored object has no students at all. Unlike the
						// other paths, this activity is not finished here.
						if (!studentActive) {
							startActivity(new Intent(MainActivity.this, SignUp_HEPSC.class));
							Bundle bundle = new Bundle();
							bundle.putString("testType", "JPSC");
							FirebaseAnalytics.getInstance(MainActivity.this).logEvent("ChooseTestType", bundle);
						}
					}
				} catch (JSONException e) {
					// Malformed JSON, or a student entry missing "name" or "test", ends here and
					// nothing is launched.
					e.printStackTrace();
				}

			}
		});

		certifiedTest.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View view)
			{
				Intent intent;
				// An active test goes straight to the paid test start and forwards this activity's
				// own launch extras; otherwise the coupon screen opens. The analytics event is
				// logged in both cases.
				if(Preferences.get(MainActivity.this.getApplicationContext(), "IS_ACTIVE_TEST", false))
				{
					intent = new Intent(MainActivity.this.getBaseContext(), PaidTestStartActivity.class);
					startActivity(intent.putExtras(getIntent()));
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
				else
				{
					intent = new Intent(MainActivity.this.getBaseContext(), CouponActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
				Bundle bundle = new Bundle();
				bundle.putString("testType", "Certified");
				FirebaseAnalytics.getInstance(MainActivity.this).logEvent("ChooseTestType", bundle);
			}
		});
	    
	    SpannableString content = new SpannableString(practiceTest.getText().toString());
        // Underlines the whole practice test label; the inclusive flags extend the span to text
        // inserted at either end.
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);    
        practiceTest.setText(content);

        practiceTest.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN | event.getAction() == MotionEvent.ACTION_MOVE)
				{
					getPracticeTest(MainActivity.this).setAlpha(0.3F);
				}
				else
				{
					getPracticeTest(MainActivity.this).setAlpha(1.0F);
				}
				return false;
			}
		});
	    practiceTest.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View view) 
			{
				// Passes this activity's launch extras on to the requirements screen.
				Intent intent = new Intent(MainActivity.this.getBaseContext(), RequirementsActivity.class);
				startActivity(intent.putExtras(getIntent()));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});

		// Because | binds tighter than &&, this reads as loggedIn && (!gcmSynced |
		// !detailsSynced): the registration service is queued only for a logged-in user with at
		// least one of the two syncs still pending.
		if((Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false) && !Preferences.get(getApplicationContext(), "IS_USER_GCM_SYNCED", false) | !Preferences.get(getApplicationContext(), "IS_USER_DETAILS_SYNCED", false)))
		{
			RegistrationService.enqueueWork(this, new Intent());
		}
	}
	
	
	public final void sendFeedbackEmail() 
    {
		// ACTION_SEND with the message/rfc822 type limits the chooser to apps that handle email.
		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback/Suggestion On "+getString(R.string.app_name)+" App!");

		intent.setType("message/rfc822");

		try {
			startActivity(Intent.createChooser(intent, getString(R.string.invite_mail_email_chooser)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_mail_client),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        if (id == R.id.account) 
        {
        	// The account item is answered here with a toast only; login and logout are handled by
        	// the popup and drawer handlers.
        	Toast.makeText(getApplicationContext(), "settings clicked", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void openOptionsMenu() 
    {
	    // Screen size is the masked bits of screenLayout, and only the xlarge bucket ranks above
	    // large.
	    Configuration config = getResources().getConfiguration();
	    // On screens larger than "large", temporarily report a large layout so the options menu is shown
	    if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
	    {
		    int originalScreenLayout = config.screenLayout;
		    config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
		    super.openOptionsMenu();
		    // The original value is put back right after the call, so the temporary change affects
		    // only this menu opening.
		    config.screenLayout = originalScreenLayout;
	    } 
	    else 
	    {
	        super.openOptionsMenu();
	    }
	}
	
	@Override
	public boolean onNavigationItemSelected(MenuItem item) 
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.telbeRa) 
        {
			try
		    {
		        // Tries the Play Store app first; if no activity handles the market scheme, it
		        // falls back to the web page, and then to a toast if that also fails.
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.example.learnapp")));
		    }
		    catch (ActivityNotFoundException anfe) //if google play is not installed than open url in web browser
		    {
		        try 
		        {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +"com.example.learnapp")));
				} catch (ActivityNotFoundException e) 
				{
					Toast.makeText(getApplicationContext(), "play store not exists", Toast.LENGTH_SHORT).show();
				}
		    }
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } 
        else if (id == R.id.history) 
        {
            Intent intent = new Intent(this, TestHistoryActivity.class);
            startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } 
        else if (id == R.id.demoTests)
        {
            startActivity(new Intent(this, TestOptionActivity.class));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        else if (id == R.id.contestVideos)
        {
            startActivity(new Intent(this, CAContestVideoListActivity.class));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        else if (id == R.id.inviteFriends) 
        {
            startActivity(new Intent(this, InviteFriends.class));
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
		else if (id == R.id.logout)
		{
			// A "Logout" title clears the preferences, turns the header email line into a "Login"
			// link and renames the item, so the next tap opens the login screen.
			if("Logout".equalsIgnoreCase(item.getTitle().toString())) {
				CAUtility.clearPref(getApplicationContext());
				Toast.makeText(getApplicationContext(), "Successfully logout", Toast.LENGTH_LONG).show();
				LinearLayout navigationHeader = (LinearLayout) navigationView.getHeaderView(0);

				// getHeaderView(0) may return null when the drawer has no header, so the header
				// update is skipped in that case.
				if(navigationHeader != null){
					TextView email = navigationHeader.findViewById(R.id.email);
					email.setVisibility(View.VISIBLE);
					email.setText("Login");
					email.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(MainActivity.this, LoginScreen.class).putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_MAIN));
							overridePendingTransition(R.anim.right_in, R.anim.left_out);
						}
					});
				}
				item.setTitle("Login");
			} else {
				startActivity(new Intent(this, LoginScreen.class).putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_MAIN));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}

		}
        else if (id == R.id.help) 
		{
			sendFeedbackEmail();
		}
        else if (id == R.id.updateApp || id == R.id.rateUs) 
		{
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			}
			catch (ActivityNotFoundException anfe) //if google play is not installed than open url in web browser
			{
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
				} catch (ActivityNotFoundException e)
				{
					Toast.makeText(getApplicationContext(), "play store not exists", Toast.LENGTH_SHORT).show();
				}
			}
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}

        // Every item selection ends here, so the drawer closes and the selection is reported as
        // handled whatever item was chosen.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 167 is the request code used for the sign-in launched by the video test click; a
		// cancelled or failed sign-in does nothing.
		if(requestCode == 167 && resultCode == Activity.RESULT_OK) {
			openCourseLandingPage();
		}
	}

	public final void openCourseLandingPage() {
		Intent coursePageInAppIntent = new Intent(MainActivity.this, CourseLandingPage.class);
		Bundle bundle = new Bundle();
		// The course page is opened as a non-demo deep link of type "adultCourse", with the same
		// URL in both "url" and "data".
		bundle.putBoolean("isDemo", false);
		bundle.putBoolean("isDeepLink", true);
		bundle.putString("urlType", "adultCourse");
		bundle.putString("url", "https://courses.app.example/score?hidePayButton=true&isApp");
		bundle.putString("data", "https://courses.app.example/score?hidePayButton=true&isApp");
		coursePageInAppIntent.putExtras(bundle);
		startActivity(coursePageInAppIntent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	@Override
    public void onBackPressed()
    {		
        // Back first closes an open drawer. Otherwise the first press shows a toast and sets
        // backPressedOnce, and a later press performs the default back action.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) 
	    {
            drawerLayout.closeDrawer(GravityCompat.START);
	    } 
	    else 
	    {
			if(!backPressedOnce) {
				Toast toast = Toast.makeText(this, R.string.main_activity_back_pressed_toast, Toast.LENGTH_SHORT);
				// The special-language typeface is applied to the toast's text views only when
				// Defaults supplies one.
				Typeface specialLanguageTypeface = Defaults.getSpecialLanguageTypeface(this);
				if(specialLanguageTypeface != null) {
					CAUtility.setFontToAllTextView(this, toast.getView(), specialLanguageTypeface);
				}
				toast.show();
				backPressedOnce = true;
			} else
		        super.onBackPressed();
	    }   
     }

	@Override
	public void onResume() {
		super.onResume();
		// Re-syncs the logout item's title with the stored login flag, since logging in or out on
		// another screen changes the flag while this activity is paused.
		Menu menu = navigationView.getMenu();
		if(Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false)) {
			menu.findItem(R.id.logout).setTitle("Logout");
		} else {
			menu.findItem(R.id.logout).setTitle("Login");
		}
		LinearLayout navigationHeader = (LinearLayout) navigationView.getHeaderView(0);
		String email = Preferences.get(getApplicationContext(), "DEFAULT_EMAIL", "");
		if(navigationHeader != null){
			TextView emailTextview = navigationHeader.findViewById(R.id.email);
			emailTextview.setVisibility(View.VISIBLE);
			// The header shows the stored email only when it is a valid string and the user is
			// logged in; otherwise the email line is hidden.
			if(CAUtility.isValidString(email) && Preferences.get(getApplicationContext(), "KEY_IS_LOGGED_IN", false)) {
				emailTextview.setText(email);
			} else {
				emailTextview.setVisibility(View.GONE);
				emailTextview.setText("Login");
				emailTextview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(MainActivity.this, LoginScreen.class).putExtra(LoginScreen.LOGIN_EXTRA, LoginScreen.LOGIN_FROM_MAIN));
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				});
			}
			RoundedImageView profileImage = navigationHeader.findViewById(R.id.imageView);
		}
	}

	@Override
	public void onPause() 
    {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
