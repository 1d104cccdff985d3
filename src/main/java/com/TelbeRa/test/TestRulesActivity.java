/*
 * On API 23 and later, Start first checks the microphone permission and asks for it if missing.
 * The sample test starts only once the permission is granted; a denial shows a toast explaining
 * why it is needed. startSampleTest reads the raw JSON into a string and passes it to
 * CATestActivity with the sample flag. It then finishes, so this screen is not on the back stack
 * behind the test.
 */
package com.TelbeRa.test;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.TelbeRa.app.CAActivity;
import com.TelbeRa.common.CAUtility;
import com.telbera.test.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Rules of the practice test, shown after RequirementsActivity. Start asks for the microphone
 * (the speaking section records) and opens CATestActivity as a sample test with the bundled
 * sample test (res/raw/sample_test.json).
 */
public class TestRulesActivity extends CAActivity {

    /**
     * Matched in onRequestPermissionsResult; results for any other request code are passed to
     * super.
     */
    public static final int REQUEST_CODE_ASK_MICROPHONE_PERMISSIONS = 19883;

    public Button startButton, backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_rules);

        startButton = findViewById(R.id.start_button);
        backButton = findViewById(R.id.backButton);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before API 23 permissions are granted at install time, so the test starts
                // directly. The version check also guards the API 23 calls checkSelfPermission and
                // requestPermissions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_MICROPHONE_PERMISSIONS);
                } else {
                    startSampleTest();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_MICROPHONE_PERMISSIONS) {
            // An empty grantResults, which Android returns when the request is interrupted, is
            // treated as a denial.
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSampleTest();
            } else {
                Toast.makeText(getApplicationContext(), R.string.perm_microphone_why_we_need_message, Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    public final void startSampleTest() {
        String testJson = readSampleTest();
        // A read failure leaves the user on this screen; the error is only logged.
        if (testJson == null) {
            return;
        }
        Intent intent = new Intent(TestRulesActivity.this, CATestActivity.class);
        intent.putExtra("isSampleTest", true);
        intent.putExtra("testJson", testJson);
        startActivity(intent);
        // Finishing here means that leaving the test skips these rules.
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public final String readSampleTest() {
        InputStream is = null;
        try {
            is = getResources().openRawResource(R.raw.sample_test);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            // Decoding once after all bytes are collected keeps UTF-8 characters that were split
            // across two chunks intact.
            return os.toString("UTF-8");
        } catch (IOException e) {
            CAUtility.printStackTrace(e);
            return null;
        } finally {
            try {
                // A close failure is ignored; by then the content has been returned or the read
                // error already logged.
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
        }
    }
}
