/*
 * Checks the device before a paid test: a front camera, a microphone, battery level or charging,
 * an active network and free storage. Each check sets its checkbox, icon, text colour and row
 * visibility, and a passing check sends an analytics event tagged with the stored TEST_ID. The
 * host must be a PaidTestStartActivity and should implement SetTitleListener, because onCreateView
 * casts to the first and calls setTitleText(4) on the second. The next button is disabled first
 * and enabled only through checkAllRequirements, which tests storage, battery and network. Camera
 * and microphone change only the display and allRequirementsMet, not the button.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.defaults.Defaults;
import com.telbera.test.R;

public class TestRequirementCheckFragment extends Fragment
{
    /**
     * Filled in onAttach; if the host does not implement SetTitleListener, the cast failure is
     * only logged and the field stays null.
     */
    public SetTitleListener titleListener;

    public ImageView cameraIcon;
    public ImageView microphoneIcon;
    public ImageView batteryIcon;
    public ImageView connectionIcon;
    public ImageView memoryIcon;

    public RelativeLayout cameraLayout;
    public RelativeLayout microphoneLayout;
    public RelativeLayout batteryLayout;
    public RelativeLayout connectionLayout;
    public RelativeLayout memoryLayout;

    public TextView cameraError;
    public TextView microphoneError;
    public TextView batteryError;
    public TextView connectionError;
    public TextView memoryError;

    /**
     * Compared with a strict greater-than in isStorageSufficient, so 31 MB free passes and exactly
     * 30 MB fails.
     */
    public final int requiredStorageMb = 30;//In Mb

    /**
     * Reset to true on every onCreateView and cleared by any failing check, so it reflects only
     * the latest run of the checks.
     */
    public boolean allRequirementsMet = true;


    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            titleListener = (SetTitleListener) activity;
        } catch (ClassCastException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Runs the three checks again, and the short-circuit stops at the first failure. On success it
     * finds next_button in the host's layout and enables it directly, so it must run while the
     * fragment is attached.
     */
    public boolean checkAllRequirements()
    {
        if (isStorageSufficient() && isBatterySufficient() && isNetworkConnected()) {
            RelativeLayout nextButton = getActivity().findViewById(R.id.next_button);
            nextButton.setEnabled(true);
            return true;
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.d("QWERT", "2");
        View v = inflater.inflate(R.layout.test_requirement_check_fragment, container, false);

        titleListener.setTitleText(4);

        final CheckBox connectionCheckbox = v.findViewById(R.id.connection_checkbox);
        final CheckBox battChkbox = v.findViewById(R.id.battery_checkbox);
        final CheckBox memoryCheckbox = v.findViewById(R.id.memory_checkbox);
        final CheckBox cameraCheckbox = v.findViewById(R.id.camera_checkbox);
        final CheckBox microphoneCheckbox = v.findViewById(R.id.microphone_checkbox);

        batteryLayout = v.findViewById(R.id.battery);
        cameraLayout = v.findViewById(R.id.camera);
        microphoneLayout = v.findViewById(R.id.microphone);
        connectionLayout = v.findViewById(R.id.connection);
        memoryLayout = v.findViewById(R.id.memory);

        batteryError = v.findViewById(R.id.batteryError);
        cameraError = v.findViewById(R.id.cameraError);
        microphoneError = v.findViewById(R.id.microphoneError);
        connectionError = v.findViewById(R.id.connectionError);
        memoryError = v.findViewById(R.id.memoryError);

        cameraIcon = v.findViewById(R.id.camera_checkbox_Image);
        microphoneIcon = v.findViewById(R.id.microphone_checkbox_Image);
        batteryIcon = v.findViewById(R.id.battery_checkbox_Image);
        connectionIcon = v.findViewById(R.id.connection_checkbox_Image);
        memoryIcon = v.findViewById(R.id.memory_checkbox_Image);

        // Throws ClassCastException if the fragment is hosted by any other activity.
        PaidTestStartActivity activity = (PaidTestStartActivity) getActivity();
        activity.disableNextButton();
        allRequirementsMet = true;

        // checkCamera reports with ints rather than a boolean: 1 means passed and -1 means no
        // front camera was found.
        if(checkCamera()==1)
        {
            CAAnalyticsUtility.sendEvent("Test prerequisites", "CameraRequirementMet" , Preferences.get(getActivity(), "TEST_ID", "NOT_SET"));
            cameraCheckbox.setChecked(true);
            cameraCheckbox.setTextColor(android.graphics.Color.rgb(0,255,0));
            cameraIcon.setImageResource(R.drawable.green_tick);
            cameraLayout.setVisibility(View.GONE);
            cameraError.setVisibility(View.GONE);
        }

        else
        {
            cameraCheckbox.setTextColor(android.graphics.Color.rgb(240,0,0));
            cameraIcon.setImageResource(R.drawable.checkbox_unticked);
            allRequirementsMet = false;
            cameraLayout.setVisibility(View.VISIBLE);
            cameraError.setVisibility(View.VISIBLE);
        }

        if(hasMicrophone())
        {
            CAAnalyticsUtility.sendEvent("Test prerequisites", "MicrophoneRequirementMet", Preferences.get(getActivity(), "TEST_ID", "NOT_SET"));
            microphoneCheckbox.setChecked(true);
            microphoneCheckbox.setTextColor(android.graphics.Color.rgb(0,255,0));
            microphoneIcon.setImageResource(R.drawable.green_tick);
            microphoneLayout.setVisibility(View.GONE);
            microphoneError.setVisibility(View.GONE);
        }

        else
        {
            microphoneCheckbox.setTextColor(android.graphics.Color.rgb(240,0,0));
            microphoneIcon.setImageResource(R.drawable.checkbox_unticked);
            allRequirementsMet = false;
            microphoneLayout.setVisibility(View.VISIBLE);
            microphoneError.setVisibility(View.VISIBLE);
        }

        if(isBatterySufficient())
        {
            CAAnalyticsUtility.sendEvent("Test prerequisites", "BatteryRequirementMet", Preferences.get(getActivity(), "TEST_ID", "NOT_SET"));
            battChkbox.setChecked(true);
            batteryIcon.setImageResource(R.drawable.green_tick);
            battChkbox.setTextColor(android.graphics.Color.rgb(0,255,0));
            batteryLayout.setVisibility(View.GONE);
            batteryError.setVisibility(View.GONE);
        }
        else
        {
            // Only the battery branch unticks its checkbox explicitly; the other failing branches
            // leave the checkbox state as inflated.
            battChkbox.setChecked(false);
            batteryIcon.setImageResource(R.drawable.checkbox_unticked);
            battChkbox.setTextColor(android.graphics.Color.rgb(255,0,0));
            batteryLayout.setVisibility(View.VISIBLE);
            allRequirementsMet = false;
            batteryError.setVisibility(View.VISIBLE);
        }

        if(isNetworkConnected())
        {
            CAAnalyticsUtility.sendEvent("Test prerequisites", "NetworkRequirementMet", Preferences.get(getActivity(), "TEST_ID", "NOT_SET"));
            connectionCheckbox.setChecked(true);
            connectionCheckbox.setTextColor(android.graphics.Color.rgb(0,255,0));
            connectionIcon.setImageResource(R.drawable.green_tick);
            connectionLayout.setVisibility(View.GONE);
            connectionError.setVisibility(View.GONE);
        }
        else
        {

            connectionCheckbox.setTextColor(android.graphics.Color.rgb(240,0,0));
            connectionIcon.setImageResource(R.drawable.checkbox_unticked);
            allRequirementsMet = false;
            connectionLayout.setVisibility(View.VISIBLE);
            connectionError.setVisibility(View.VISIBLE);

        }
        if(isStorageSufficient())
        {
            CAAnalyticsUtility.sendEvent("Test prerequisites", "StorageRequirementMet", Preferences.get(getActivity(), "TEST_ID", "NOT_SET"));
            memoryCheckbox.setChecked(true);
            memoryCheckbox.setTextColor(Color.rgb(0,255,0));
            memoryIcon.setImageResource(R.drawable.green_tick);
            memoryLayout.setVisibility(View.GONE);
            memoryError.setVisibility(View.GONE);
        }
        else
        {
            memoryCheckbox.setTextColor(Color.rgb(240,0,0));
            memoryIcon.setImageResource(R.drawable.checkbox_unticked);
            allRequirementsMet = false;
            memoryLayout.setVisibility(View.VISIBLE);
            memoryError.setVisibility(View.VISIBLE);
        }


        // Each passing check hides its row, so with mixed results only the failing rows are
        // visible. When everything passes, all rows are shown again so the full list appears as
        // green ticks.
        if(allRequirementsMet)
        {
            batteryLayout.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.VISIBLE);
            microphoneLayout.setVisibility(View.VISIBLE);
            connectionLayout.setVisibility(View.VISIBLE);
            memoryLayout.setVisibility(View.VISIBLE);
        }
        
        // Enables the button twice on success: once inside checkAllRequirements through the layout
        // and once through the host's own method.
        if(checkAllRequirements())
        {
            activity.enableNextButton();
        }
        
        // Stops before the font work if the fragment was detached meanwhile, since Defaults and
        // setFontToAllTextView both need the activity.
        if(!isAdded()) return v;

        final Typeface specialTypeface = Defaults.getSpecialLanguageTypeface(getActivity());

        if(!isAdded()) return v;
        CAUtility.setFontToAllTextView(getActivity(), v, specialTypeface);

        return v;

    }

    /**
     * Stops at the first front-facing camera and returns 1. An exception from getCameraInfo also
     * returns 1, so a failed query passes. No cameras or only back cameras give -1.
     */
    public final int checkCamera() {

        Log.d("IFUTFTA", "24");

        Camera.CameraInfo info = new Camera.CameraInfo();

        int numCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numCameras; i++)
        {
            try
            {
                Camera.getCameraInfo(i, info);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                return 1;
            }

            Log.d("IFUTFTA", "23");

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                Log.d("IFUTFTA", "22");

                return 1;
            }
        }

        return -1;
    }

    public final boolean hasMicrophone() {
        PackageManager pmanager = getActivity().getPackageManager();
        // Reports only whether the device declares the microphone feature; recording permission is
        // not checked here.
        return pmanager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }

    public final boolean isBatterySufficient()
    {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and returns the current sticky battery intent.
        Intent batteryStatus = getActivity().getBaseContext().registerReceiver(null, iFilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // For example, level 12 and scale 100 give 0.12, below 0.15, so the check passes only
        // while charging. If both extras are missing, -1 / -1 gives 1.0 and the check passes.
        float batteryPct = level / (float) scale;

        System.out.println("Battery----->"+batteryPct);

        // A missing status counts as discharging. A full battery reports a different status, so it
        // passes only through its level.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);

        // How are we charging?
        return (batteryPct >= 0.15) || (status==BatteryManager.BATTERY_STATUS_CHARGING);
    }

    public final boolean isStorageSufficient()
    {
        try
        {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

            long blockSize = stat.getBlockSize();
            // blockSize is a long, so the product is computed in long. For example, 10,000 blocks
            // of 4096 bytes give 40,960,000 bytes, which integer division turns into 39 MB, and
            // that passes.
            long bytesAvailable = stat.getAvailableBlocks() * blockSize;
            long megAvailable = bytesAvailable / (1024 * 1024);

            Log.e("", "Format : " + Formatter.formatFileSize(getActivity().getApplicationContext(), bytesAvailable));

            Log.e("", "Available MB : " + megAvailable);


            if(megAvailable > requiredStorageMb)
            {
                return true;
            }
            else
            {
                return false;
            }

        }
        catch (Throwable e)
        {
            // Any failure while reading the storage stats counts as enough space, so this check
            // never blocks on an error.
            return true;
        }
    }

    public final boolean isNetworkConnected()
    {


        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getBaseContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which the null check below turns into false.
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();

        return (activeNetInfo != null)
                && (activeNetInfo.getState() == NetworkInfo.State.CONNECTED);
    }

}
