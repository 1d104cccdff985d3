/*
 * Shows a fixed list of six test names and, when one is tapped, starts that test. The tap builds a
 * test id from the name and the current time and stores it. A background thread then registers the
 * id with the server, saves a local EnglishTest record, unzips the matching bundled asset and
 * opens CATestActivity with the extracted JSON text. The loading overlay is shown and hidden
 * through 500 ms delayed posts. A failed registration or save shows a toast, while a failed unzip
 * or read only hides the overlay. The testId field is shared state: onItemClick sets it before
 * startTest runs, and registerDemoTestId and saveTestRecord read it.
 */
package com.TelbeRa.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.TelbeRa.common.CAApplication;
import com.TelbeRa.common.CAUtility;
import com.TelbeRa.common.preferences.Preferences;
import com.TelbeRa.common.server.CAServerInterface;
import com.TelbeRa.common.server.CAServerParameter;
import com.TelbeRa.common.unzip.FileUnzipper;
import com.TelbeRa.database.entity.EnglishTest;
import com.telbera.test.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TestOptionActivity extends Activity {

    public RelativeLayout backIcon;
    public RelativeLayout loadingLayout;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by onItemClick to the row name, an underscore and System.currentTimeMillis(), and stays
     * null until a row is tapped; the server call and the saved record both use it.
     */
    public String testId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_option);
        backIcon = findViewById(R.id.backIcon);
        loadingLayout = findViewById(R.id.loading_layout);
        swipeRefreshLayout = findViewById(R.id.pullToRefreshInLoading);
        // Posted so that the spinner is switched on from the view's message queue rather than
        // directly inside onCreate.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // Hides the initial overlay after 500 ms; startTest later shows it again with the same
        // delay.
        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        }, 500);

        // Each name is joined into the asset name "test_json_speaking_<name>.zip" and the JSON
        // name inside it, so a name without a matching asset fails in loadTestData.
        ArrayList<String> testNames = new ArrayList<>();
        testNames.add("Test_Alex");
        testNames.add("Test_Blake");
        testNames.add("Test_Casey");
        testNames.add("Test_Drew");
        testNames.add("Test_Eden");
        testNames.add("Test_Frankie");

        ListView testOptionView = findViewById(R.id.test_list);
        TestListAdapter adapter = new TestListAdapter(testNames);
        testOptionView.setAdapter(adapter);
        // The adapter is also the click listener, so the row position maps straight to items and
        // becomes the testNumber sent to the server.
        testOptionView.setOnItemClickListener(adapter);


        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Dims the icon while it is pressed or dragged and restores it on any other action;
        // returning false leaves the event unconsumed, so the click listener above still fires.
        backIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    backIcon.setAlpha(0.5f);
                }
                else
                {
                    backIcon.setAlpha(1.0f);
                }
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so the closing activity slides out to the right.
        TestOptionActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Called from the UI thread by onItemClick after testId is set; index is the list position and
     * testName is the row text.
     */
    public final void startTest(final int index, final String testName)
    {

        // The hide paths below also wait 500 ms and are posted later, so a quick failure still
        // ends with the overlay hidden rather than shown.
        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }, 500);

        // Network, database and file work run on this plain thread, and every view change goes
        // back through runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Registration must succeed before anything is saved, and the record must be saved
                // before the test is loaded. On failure the overlay is hidden and a toast is shown.
                boolean testRegSuccess = registerDemoTestId(index);
                // Because of the short-circuit, saveTestRecord is not called when registration
                // fails, so no local row is written for an unregistered id.
                if(testRegSuccess && saveTestRecord())
                {
                    loadTestData(testName);
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            }, 500);
                            Toast.makeText(TestOptionActivity.this, "Error, please try again", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    /**
     * Blocks on a synchronous server call, so it must run off the UI thread, as startTest does.
     * Returns true only when the response JSON holds a success value of true; a missing key, an
     * IOException or unparsable JSON all give false.
     */
    public final boolean registerDemoTestId(int index)
    {
        ArrayList<CAServerParameter> serverParams = new ArrayList<>();
        serverParams.add(new CAServerParameter("testId", testId));
        serverParams.add(new CAServerParameter("email", Preferences.get(CAApplication.getApplication(), "DEFAULT_EMAIL", "")));
        serverParams.add(new CAServerParameter("test", "true"));
        // Sent as text, so position 2 becomes "2".
        serverParams.add(new CAServerParameter("testNumber", index + ""));

        boolean isResultOK = false;

        try
        {
            String responseString = CAServerInterface.callPHPActionSync(this, "addDemoTestId", serverParams);
            JSONObject response = new JSONObject(responseString);

            // A success value that cannot be read as a boolean makes getBoolean throw
            // JSONException, which the catch below turns into false.
            if(response.has("success"))
                isResultOK = response.getBoolean("success");
            else
                isResultOK = false;
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            isResultOK = false;
        } catch (JSONException e1) {
            e1.printStackTrace();
            isResultOK = false;
        }

        return isResultOK;
    }

    /**
     * The row is added first with syncStatus 2. It is then rewritten with 1 if updateTestStatus
     * returned 1, otherwise 0. Returns false when the record could not be saved.
     */
    public final boolean saveTestRecord()
    {
        try
        {
            EnglishTest englishTest = new EnglishTest();
            englishTest.setTestId(testId);
            englishTest.setLanguage("English");
            englishTest.setTestState("started");
            String PaymentId = Preferences.get(getApplicationContext(), "PAYMENT_ID", "NA");
            englishTest.setPaymentId(PaymentId);
            // Locale.US keeps the digits and separators in one fixed form whatever the device
            // locale is, for example "2024-01-31 09:05:00" in this pattern.
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            englishTest.setStartedOn(timeStamp);
            // Stored as the four-letter text "null", not as a Java null.
            englishTest.setCompletedOn("null");
            englishTest.setSyncStatus(2);
            // The row is written before the status call, so if updateTestStatus or update throws,
            // the catch returns false while this row is already stored.
            EnglishTest.add(englishTest);
            int updateStatus = updateTestStatus("started");
            if (updateStatus == 1)
                englishTest.setSyncStatus(1);
            else
                englishTest.setSyncStatus(0);
            EnglishTest.update(englishTest);
            // Reached only if every step above succeeded.
            Preferences.put(getApplicationContext(), "IS_ACTIVE_TEST", false);
            return true;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Passes the status text to CAUtility.setTestStatus; saveTestRecord treats only a result of 1
     * as synced.
     */
    public final int updateTestStatus(String status)
    {
        return CAUtility.setTestStatus(getApplicationContext(), status);
    }

    /**
     * Runs on the background thread. An unreadable or missing asset makes open throw, as does a
     * failed unzip; the outer catch handles both by hiding the overlay without a toast.
     */
    public final void loadTestData(final String testName)
    {
        try
        {
            // For a row named "X" this opens "test_json_speaking_X.zip" from the app's assets; a
            // missing asset throws here and lands in the outer catch.
            InputStream is = getAssets().open("test_json_speaking_" + testName + ".zip");
            String testDataDirPath = getFilesDir() + "/testData/";
            String testJsonName = "test_json_speaking_" + testName + ".json";

            String testFilePath = testDataDirPath + testJsonName;
            File jsonFile = new File(testFilePath);
            // Deleting any earlier copy makes the exists check below false in the usual case, so
            // the archive is unpacked again on every start.
            jsonFile.delete();

            if (!jsonFile.exists())
            {
                // The archive is unpacked into filesDir/testData/ and must contain a file named
                // exactly testJsonName, because the read below uses that path.
                if (!new FileUnzipper(is, testDataDirPath, false).unzip())
                    throw new IOException("Test data not unzipped");

                // read test string JSON
                try
                {
                    final String jsonString = CAUtility.readFile(testFilePath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            }, 500);
                            // Clears the upload flag before the new test activity starts.
                            Preferences.put(getApplicationContext(), "IS_TEST_DATA_UPLOADED", false);
                            Intent intent = new Intent(TestOptionActivity.this, CATestActivity.class);
                            intent.putExtra("isSampleTest", false);
                            // The whole test JSON is handed over as a string extra rather than as
                            // a file path.
                            intent.putExtra("testJson",jsonString);
                            startActivity(intent);
                            // Finishing here keeps this list off the back stack once the test
                            // activity is open.
                            TestOptionActivity.this.finish();
                            TestOptionActivity.this.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                    });

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            }, 500);
                        }
                    });

                }
        }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }, 500);
                }
            });

        }

    }


    /**
     * Feeds the list rows and handles their clicks; it copies the given names into its own list.
     */
    public class TestListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        public ArrayList<String> items;
        public TestListAdapter(ArrayList<String> testNames)
        {
            items = new ArrayList<String>(testNames);
        }

        @Override
        public String getItem(int pos)
        {
            return items.get(pos);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the name's hash, so two rows with the same text would share an id.
            return items.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled: the holder is created and tagged once per inflated view, and
            // reused views only get their text replaced.
            final TestOptionActivity.TestItemViewHolder holder;
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.listitem_test, parent, false);
                holder = new TestItemViewHolder();
                holder.label = convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }
            else
            {
                holder = (TestItemViewHolder) convertView.getTag();
            }

            holder.label.setText(getItem(position));

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // The timestamp suffix gives every tap a new id, even for the same row.
            testId = items.get(position) + "_" + System.currentTimeMillis();
            Preferences.put(getApplicationContext(), "TEST_ID", testId);
            startTest(position, items.get(position));
        }
    }

    /**
     * Caches the row's text view so that getView skips findViewById on recycled rows.
     */
    public class TestItemViewHolder
    {
        public TextView label;
    }

}
