/*
 * Presents a searchable list of strings passed in the launching intent and returns the one the
 * user taps. onCreate reads the list and a selectIndex from the extras, hands both to
 * SelectAdapter, and feeds each edit of the search box into the adapter's filter. The filter
 * narrows a copy of the list by case-insensitive substring match. Tapping a row sends back
 * RESULT_OK with the selectIndex and the chosen string, then finishes; with no extras the activity
 * finishes at once without setting a result.
 */
package com.TelbeRa.b2b.hepsc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.TelbeRa.common.CATextWatcher;
import com.telbera.test.R;

import java.util.ArrayList;
import java.util.List;

public class SelectActivity extends Activity {
    public EditText searchBox;
    public ListView listView;
    public SelectAdapter adapter;
    /**
     * Taken from the "list" extra. The adapter copies it, so filtering never alters this list.
     */
    public List<String> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_selector_layout);

        searchBox = findViewById(R.id.searchBox);
        listView = findViewById(R.id.listView);


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // selectIndex is only echoed back in the result intent; every branch below sets the
            // same hint.
            int selectIndex = bundle.getInt("selectIndex");
            items = bundle.getStringArrayList("list");

            if (selectIndex == 1) {
                searchBox.setHint("Search");
            } else if (selectIndex == 3) {
                searchBox.setHint("Search");
            } else if (selectIndex == 4) {
                searchBox.setHint("Search");
            }
            else {
                searchBox.setHint("Search");
            }

            System.out.println("devlog list:" + items + "/selectIndex=" + selectIndex);

            adapter = new SelectAdapter(items, selectIndex);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(adapter);


            searchBox.addTextChangedListener(new CATextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    // Every edit re-runs the filter with the whole current text. Filter runs
                    // performFiltering on a worker thread and publishResults on the UI thread.
                    SelectActivity.this.getAdapter(SelectActivity.this).getFilter().filter(s.toString());
                }
            });

        } else {
            SelectActivity.this.finish();
        }
    }

    /**
     * Static accessor used by the text watcher; it returns null before onCreate assigns the
     * adapter.
     */
    public static SelectAdapter getAdapter(SelectActivity context) {
        return context.adapter;
    }

    /**
     * Acts as list adapter, row-click handler and filter at once. filteredItems is what the list
     * shows, and originalItems is the fixed source each search starts from.
     */
    public class SelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Filterable {
        public List<String> filteredItems;
        public List<String> originalItems;
        public ItemFilter itemFilter;
        public int selectIndex = -1;

        /**
         * Both lists are separate copies of data, so filtering never changes the caller's list.
         */
        public SelectAdapter(List<String> data, int selectIndex) {
            Log.i("DataTesting", "data = " + data);
            originalItems = new ArrayList<>(data);
            filteredItems = new ArrayList<>(data);
            this.selectIndex = selectIndex;

        }

        @Override
        public String getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Filter getFilter() {
            if (itemFilter == null)
                itemFilter = new ItemFilter();

            return itemFilter;
        }

        @Override
        public long getItemId(int position) {
            // The id is the string's hash, so equal strings share an id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are recycled. A new row is inflated only when there is no convertView, and its
            // ViewHolder is stored as the tag so reused rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_select_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.nameText.setText(getItem(position));

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent();
            intent.putExtra("selectIndex", selectIndex);
            intent.putExtra("selectedStr", getItem(position));
            SelectActivity.this.setResult(Activity.RESULT_OK, intent);
            SelectActivity.this.finish();
        }

        public class ViewHolder {
            public TextView nameText;

            public ViewHolder(View rootView) {
                nameText = rootView.findViewById(R.id.nameText);
            }

        }

        public class ItemFilter extends Filter {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                List<String> filteredItems = new ArrayList<String>();
                if (constraint != null && constraint.length() > 0) {
                    for (String item : originalItems) {
                        if (item.toLowerCase().contains(constraint.toString().toLowerCase()))
                            filteredItems.add(item);
                    }
                    results.count = filteredItems.size();
                    results.values = filteredItems;
                } else {
                    results.count = originalItems.size();
                    results.values = originalItems;
                }

                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the new list and redraws. The cast holds because both branches above
                // store an ArrayList.
                filteredItems = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
