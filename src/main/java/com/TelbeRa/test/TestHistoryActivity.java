/*
 * Loads the stored tests once in onCreate and shows them in a ListView through HistoryAdapter,
 * which both builds the rows and handles taps. The list's empty view replaces it when there are no
 * tests. Opening details and going back use mirrored slide animations.
 */
package com.TelbeRa.test;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.TelbeRa.app.CAActivity;
import com.TelbeRa.database.entity.EnglishTest;
import com.telbera.test.R;

import java.util.ArrayList;

/**
 * Lists the tests stored on this device, newest first (EnglishTest.get orders them). A row opens
 * TestHistoryDetailsScreen with the test as the Parcelable extra "testData".
 */
public class TestHistoryActivity extends CAActivity {

    public ListView testListView;
    public TextView emptyText;
    /**
     * Filled once in onCreate and never reloaded. The adapter reads it directly, so it must be set
     * before setAdapter.
     */
    public ArrayList<EnglishTest> tests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_history);

        testListView = findViewById(R.id.test_list);
        emptyText = findViewById(R.id.emptyText);
        // With an empty view set, the list hides itself and shows emptyText whenever the adapter
        // count is 0.
        testListView.setEmptyView(emptyText);

        ((Button) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tests = EnglishTest.get();
        HistoryAdapter adapter = new HistoryAdapter();
        testListView.setAdapter(adapter);
        // One object is both adapter and click listener, so a clicked position maps to the same
        // tests entry that drew the row.
        testListView.setOnItemClickListener(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the exit uses left-in/right-out, the reverse of the
        // right-in/left-out used when a row opens its details.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    public class HistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return tests.size();
        }

        @Override
        public EnglishTest getItem(int position) {
            return tests.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the ID because tests does not change after loading.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled and inflated only when there is no view to reuse. Both text fields
            // are set for every position, so a reused row never keeps the previous test's text.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_test_history, parent, false);
            }
            EnglishTest test = getItem(position);
            ((TextView) convertView.findViewById(R.id.testNo)).setText(test.getTestId());
            ((TextView) convertView.findViewById(R.id.details)).setText(getString(R.string.test_history_row, test.getStartedOn(), test.getTestState()));
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(TestHistoryActivity.this, TestHistoryDetailsScreen.class);
            Bundle bundle = new Bundle();
            // Sent under "testData", the key TestHistoryDetailsScreen reads.
            bundle.putParcelable("testData", getItem(position));
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }
}
