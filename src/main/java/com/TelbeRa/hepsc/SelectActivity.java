/*
 * Shows a searchable list of strings passed in through the "list" extra and returns the tapped
 * string to the caller as an activity result. ItemAdapter keeps the full list and a filtered copy;
 * typing in the search box runs ItemFilter, which swaps the filtered copy and refreshes the
 * ListView. The result echoes back the caller's selectIndex along with selectedStr, so one caller
 * can tell several pickers apart.
 */
package com.TelbeRa.hepsc;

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
    public ItemAdapter adapter;
    public ListView listView;
    public List<String> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_selector_layout_he);
        searchBox = findViewById(R.id.searchBox);
        listView = findViewById(R.id.listView);
        Bundle bundle=getIntent().getExtras();
        // Without extras there is nothing to show, so the activity finishes right away with no
        // result set.
        if(bundle!=null){
            int selectIndex = bundle.getInt("selectIndex");
            items = bundle.getStringArrayList("list");
            // Every branch sets the same hint; selectIndex mainly matters because it is passed
            // back in the result.
            if(selectIndex==1) {
                searchBox.setHint("Search");
            }else if(selectIndex==3) {
                searchBox.setHint("Search");
            }else if(selectIndex==4) {
                searchBox.setHint("Search");
            }else{
                searchBox.setHint("Search");
            }
            System.out.println("jdoe list:" + items + "/selectIndex=" + selectIndex);
            adapter = new ItemAdapter(items,selectIndex);
            listView.setAdapter(adapter);
            // The adapter also handles clicks, so the clicked position indexes the filtered list
            // the user is looking at.
            listView.setOnItemClickListener(adapter);

            searchBox.addTextChangedListener(new CATextWatcher(){
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    // Re-filters on each keystroke. Filter runs the matching off the UI thread and
                    // publishes the result back on it.
                    adapter.getFilter().filter(s.toString());
                }
            });


        }else{
            finish();
        }
    }


    /**
     * originalItems never changes after construction. filteredItems is what the list shows and
     * gets replaced each time a filter completes.
     */
    public class ItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Filterable {
        public List<String> originalItems;
        public List<String> filteredItems;
        public ItemFilter itemFilter;
        public int selectIndex=-1;

        public ItemAdapter(List<String> items, int selectIndex) {
            Log.i("DataTesting", "data = " + items);
            // Both lists are copies, so changes to the caller's list after this point do not
            // affect the adapter.
            originalItems = new ArrayList<String>(items);
            filteredItems = new ArrayList<String>(items);
            this.selectIndex=selectIndex;
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public String getItem(int index) {
            return filteredItems.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Uses the string's hash as the id, so duplicate strings share an id.
            return filteredItems.get(index).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses recycled rows and keeps the TextView lookup in a tag-held ViewHolder, so
            // findViewById runs once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_select_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String item = getItem(position);
            holder.nameText.setText(item);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {

            String item = getItem(index);

            Intent intent = new Intent();
            intent.putExtra("selectIndex", selectIndex);
            intent.putExtra("selectedStr", item);
            // Returns selectIndex and the chosen string with RESULT_OK, then closes the picker.
            SelectActivity.this.setResult(RESULT_OK, intent);
            SelectActivity.this.finish();

        }

        @Override
        public Filter getFilter() {
            // Created lazily once and reused for every search.
            if (itemFilter == null) {
                itemFilter = new ItemFilter();
            }
            return itemFilter;
        }

        public class ViewHolder {
            public TextView nameText;

            public ViewHolder(View view) {
                nameText = view.findViewById(R.id.nameText);
            }
        }

        public class ItemFilter extends Filter {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<String> filterList = new ArrayList<>();
                // Matching is a case-insensitive substring test: "ban" matches "Bangalore" and
                // "Urban". An empty or null query restores the full list.
                if (constraint != null && constraint.length() > 0) {
                    for (String item : originalItems) {
                        if (item.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(item);
                        }
                    }
                    results.count = filterList.size();
                    results.values = filterList;
                } else {
                    results.count = originalItems.size();
                    // Hands back originalItems itself rather than a copy. After this,
                    // filteredItems and originalItems are the same list object until the next
                    // non-empty search.
                    results.values = originalItems;
                }
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because both lists passed through results.values are ArrayLists.
                filteredItems = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
