/*
 * Checks that the device can take the test: a front camera, a microphone, enough battery or a
 * charger, a network connection, and more than 25 MB of free external storage. onCreate binds the
 * row layouts, error texts and tick images to fields and wires up the buttons. onResume then calls
 * checkRequirements, which needs those fields bound, shows the outcome of each row and returns
 * whether all of them passed. That result enables the proceed button or dims it. Since the check
 * reruns on every resume, returning after plugging in or freeing space can unlock proceed, which
 * forwards this activity's intent extras to TestRulesActivity.
 */
package com.TelbeRa.test;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TelbeRa.analytics.CAAnalyticsUtility;
import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CAUtility;
import com.telbera.test.R;

public class RequirementsActivity extends CAActivity {

    /**
     * Measured in megabytes. hasEnoughStorage requires strictly more than this, so exactly 25 MB
     * fails.
     */
    public final int requiredStorageMb = 25;

    //requirement layouts
    public RelativeLayout batteryLayout;
    public RelativeLayout cameraLayout;
    public RelativeLayout microphoneLayout;
    public RelativeLayout connectionLayout;
    public RelativeLayout memoryLayout;

    //error texts
    public TextView batteryError;
    public TextView cameraError;
    public TextView microphoneError;
    public TextView connectionError;
    public TextView memoryError;

    //checkbox images
    public ImageView batteryCheckboxImage;
    public ImageView cameraCheckboxImage;
    public ImageView microphoneCheckboxImage;
    public ImageView connectionCheckboxImage;
    public ImageView memoryCheckboxImage;

    /**
     * Enabled only when checkRequirements returns true in onResume, and dimmed to 0.2 alpha
     * otherwise.
     */
    public RelativeLayout proceedButton;
    public RelativeLayout backIcon;

    public final boolean checkRequirements(){

        // Each check runs on its own. A failure clears result but does not stop the method, so
        // every row is updated on each call. A passing row gets a tick, green text and a green
        // tick image, and its layout and error are hidden. A failing row gets red text and an
        // unticked image, and its layout and error are shown.
        boolean result = true;
        CheckBox cameraCheckBox = findViewById(R.id.camera_checkbox);
        CheckBox microphoneCheckBox = findViewById(R.id.microphone_checkbox);
        CheckBox connectionCheckBox = findViewById(R.id.connection_checkbox);
        CheckBox memoryCheckBox = findViewById(R.id.memory_checkbox);

        CheckBox batteryCheckBox = findViewById(R.id.battery_checkbox);

        //if we have a front camera
        if(findCameraFacing() == 1){
            // findCameraFacing returns 1 when a front camera exists and -1 otherwise, so only 1
            // passes.
            cameraCheckBox.setChecked(true);
            cameraCheckBox.setTextColor(Color.rgb(0, 255, 0));
            cameraCheckboxImage.setImageResource(R.drawable.green_tick);
            cameraLayout.setVisibility(View.GONE);
            cameraError.setVisibility(View.GONE);
        }else {
            cameraCheckBox.setTextColor(Color.rgb(240, 0, 0));
            cameraCheckboxImage.setImageResource(R.drawable.checkbox_unticked);
            cameraLayout.setVisibility(View.VISIBLE);
            cameraError.setVisibility(View.VISIBLE);
            result = false;
        }

        //if we have a microphone
        if(hasMicrophone()){

            microphoneCheckBox.setChecked(true);
            microphoneCheckBox.setTextColor(Color.rgb(0, 255, 0));
            microphoneCheckboxImage.setImageResource(R.drawable.green_tick);
            microphoneLayout.setVisibility(View.GONE);
            microphoneError.setVisibility(View.GONE);
        }else{
            microphoneCheckBox.setTextColor(Color.rgb(240, 0, 0));
            microphoneCheckboxImage.setImageResource(R.drawable.checkbox_unticked);
            microphoneLayout.setVisibility(View.VISIBLE);
            microphoneError.setVisibility(View.VISIBLE);
            result = false;
        }

        //if we have enough battery
        if(isBatteryOk()){
            batteryCheckBox.setChecked(true);
            batteryCheckboxImage.setImageResource(R.drawable.green_tick);
            batteryCheckBox.setTextColor(Color.rgb(0, 255, 0));
            batteryLayout.setVisibility(View.GONE);
            batteryError.setVisibility(View.GONE);

        }else{
            // Clears the tick, so a battery row that passed on an earlier resume shows as unticked
            // once the check fails.
            batteryCheckBox.setChecked(false);
            batteryCheckboxImage.setImageResource(R.drawable.checkbox_unticked);
            batteryCheckBox.setTextColor(Color.rgb(255, 0, 0));
            batteryLayout.setVisibility(View.VISIBLE);
            batteryError.setVisibility(View.VISIBLE);
            result = false;
        }

        //if we have network
        if(isConnected()){
            connectionCheckBox.setChecked(true);
            connectionCheckBox.setTextColor(Color.rgb(0, 255, 0));
            connectionCheckboxImage.setImageResource(R.drawable.green_tick);
            connectionLayout.setVisibility(View.GONE);
            connectionError.setVisibility(View.GONE);
        }else{
            connectionCheckBox.setTextColor(Color.rgb(240, 0, 0));
            connectionCheckboxImage.setImageResource(R.drawable.checkbox_unticked);
            connectionLayout.setVisibility(View.VISIBLE);
            connectionError.setVisibility(View.VISIBLE);
            result = false;
        }

        //if we have enough storage
        if(hasEnoughStorage()){
            memoryCheckBox.setChecked(true);
            memoryCheckBox.setTextColor(Color.rgb(0, 255, 0));
            memoryCheckboxImage.setImageResource(R.drawable.green_tick);
            memoryLayout.setVisibility(View.GONE);
            memoryError.setVisibility(View.GONE);
        }else{
            memoryCheckBox.setTextColor(Color.rgb(240, 0, 0));
            memoryCheckboxImage.setImageResource(R.drawable.checkbox_unticked);
            memoryLayout.setVisibility(View.VISIBLE);
            memoryError.setVisibility(View.VISIBLE);
            result = false;
        }

        // Passing rows were hidden above, so with any failure only the failing rows stay visible.
        // When all five pass, every row is shown again with its green tick.
        if(result)
        {
            batteryLayout.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.VISIBLE);
            microphoneLayout.setVisibility(View.VISIBLE);
            connectionLayout.setVisibility(View.VISIBLE);
            memoryLayout.setVisibility(View.VISIBLE);
        }

        return result;
    }

    //do we have a front-facing camera
    public final int findCameraFacing() {
        Log.d("IFUTFTA", "11: ");
        // Uses the legacy Camera API and reuses one CameraInfo for each index. It returns 1 at the
        // first front-facing camera and -1 if there is none, including when the camera count is
        // zero.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Log.d("IFUTFTA", "12: " + cameraInfo.toString());
        int cameraCount = Camera.getNumberOfCameras();
        Log.d("IFUTFTA", "13: " + cameraCount);
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                Log.d("IFUTFTA", "14");
                return 1;
            }
        }
        Log.d("IFUTFTA", "15");
        return -1;
    }

    //do we have a microphone
    public final boolean hasMicrophone() {
        // Checks only the declared FEATURE_MICROPHONE system feature, not whether audio recording
        // is permitted.
        Log.d("IFUTFTA", "16");
        PackageManager pmanager = this.getPackageManager();
        return pmanager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE);
    }
    //battery okay

    public final boolean isBatteryOk() {

        // Passing a null receiver reads the last sticky ACTION_BATTERY_CHANGED broadcast without
        // registering anything.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getBaseContext().registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Worked values: level 12 with scale 100 gives 0.12, which is under 0.15, so it passes
        // only while charging. If both extras are missing, -1 / -1.0 gives 1.0 and the check
        // passes.
        float batteryPct = level / (float)scale;

        System.out.println("Battery-----"+">"+batteryPct);

        // A missing status defaults to discharging. A full battery does not count as charging, but
        // it passes on level anyway.
        return (batteryPct >= 0.15
                || batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                == BatteryManager.BATTERY_STATUS_CHARGING);

    }

    //has enough storage
    public final boolean hasEnoughStorage(){
        // Stays 0 only until the try block assigns it. Any Throwable while reading storage returns
        // true, so the requirement counts as met.
        long megAvailable =0;
        try{
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

            // Both values are cast to long before multiplying, because 4096-byte blocks times
            // 1,000,000 blocks gives 4,096,000,000 bytes, which exceeds the int range.
            long bytesAvailable = (long) stat.getBlockSize() *(long)stat.getAvailableBlocks();

            // Integer division by 1024 × 1024 rounds down, so 26,000,000 bytes gives 24 MB, which
            // fails the check.
            megAvailable = bytesAvailable / 1048576;

            Log.e("", "Format : "+ Formatter.formatFileSize(this, bytesAvailable));
            Log.e("", "Available MB : "+megAvailable);
            System.out.println(megAvailable);
        }catch(Throwable t)
        {
            return true;
        }
        return megAvailable > requiredStorageMb;
    }

    /**
     * No active network (null) counts as offline, while a network that is still connecting counts
     * as connected.
     */
    public final boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnectedOrConnecting();
    }

    @Override
    public void onAttachedToWindow() {
        CAAnalyticsUtility.sendScreenName(this);
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slides in the reverse direction of the right_in/left_out animation used when moving
        // forward.
        overridePendingTransition(R.anim.left_in , R.anim.right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                             WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_requirements);

        Log.d("QWERT", "1");
        batteryLayout = findViewById(R.id.battery);
        cameraLayout = findViewById(R.id.camera);
        microphoneLayout = findViewById(R.id.microphone);
        connectionLayout = findViewById(R.id.connection);
        memoryLayout = findViewById(R.id.memory);

        batteryError = findViewById(R.id.batteryError);
        cameraError = findViewById(R.id.cameraError);
        microphoneError = findViewById(R.id.microphoneError);
        connectionError = findViewById(R.id.connectionError);
        memoryError = findViewById(R.id.memoryError);

        TextView headerText = findViewById(R.id.title);
        // Prefixes whatever title the layout defines with "Practice test ".
        headerText.setText("Practice test " + headerText.getText().toString());

        if(CAUtility.isTablet(this))
        {
            TextView text = findViewById(R.id.title);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        }

        batteryCheckboxImage = findViewById(R.id.battery_checkbox_Image);
        cameraCheckboxImage = findViewById(R.id.camera_checkbox_Image);
        microphoneCheckboxImage = findViewById(R.id.microphone_checkbox_Image);
        connectionCheckboxImage = findViewById(R.id.connection_checkbox_Image);
        // The five image fields must be bound before onResume, because checkRequirements uses them
        // without null checks.
        memoryCheckboxImage = findViewById((R.id.memory_checkbox_Image));
        backIcon = findViewById(R.id.backIcon);
        proceedButton = findViewById(R.id.proceed_button);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), TestRulesActivity.class);
                // Copies every extra of the incoming intent, so TestRulesActivity receives the
                // same data this screen was started with.
                startActivity(intent.putExtras(getIntent()));
                overridePendingTransition(R.anim.right_in , R.anim.left_out);
            }
        });

        RelativeLayout cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        backIcon.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // Dims the icon while it is pressed and restores it on any other action. Returning
                // false lets the click listener still fire.
                if(event.getAction()==MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE){
                    backIcon.setAlpha(0.5f);
                    return false;
                } else{
                    backIcon.setAlpha(1f);
                    return false;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so fixing a failed requirement and returning here re-enables
        // proceed without restarting the screen.
        if(checkRequirements()){
            proceedButton.setEnabled(true);
            proceedButton.setAlpha(1f);
        }else{
            proceedButton.setEnabled(false);
            proceedButton.setAlpha(.2f);
        }
    }

}
