/*
 * Loads every stored record from DataManager once in onCreate and lists each record's digest. A
 * tap hands the record at the same position to OcrResultActivity.
 */
package com.welbelix.shihua;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The saved results by name, newest first; a tap opens one. */
public class HistoryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // The list is final so the click listener can index into it; it and names share the same
        // order, so a tapped position picks the matching record.
        final List<OcrInfo> ocrs = DataManager.sharedManager().getOcrs();
        List<String> names = new ArrayList<String>();
        for (OcrInfo ocr : ocrs) {
            // The digest is the text shown as each row's name.
            names.add(ocr.digest);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OcrResultActivity.startActivity(HistoryActivity.this, ocrs.get(position));
            }
        });
    }
}
