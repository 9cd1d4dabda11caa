/*
 * Lets the user walk the folder tree and pick a path. onCreate reads the extras, builds a list
 * (with a select button on top in folder mode) and shows the start folder. show refills the files
 * list and the adapter's names together, so a clicked position maps to its File. A folder click
 * goes into that folder, while a file click or the select button ends the activity through
 * finishWith.
 */
package com.valsano.perfectplayer.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.maxneti.tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders from the "startDir" extra (external storage when absent). With "selectDir" it
 * returns the shown folder, else a picked file ending with "filterExt" (any file when absent).
 * The result holds the path as "chosenDir" and the "caller" extra handed in.
 */
public class FilePicker extends Activity {
    /**
     * Kept parallel to the adapter's entries index for index, so the click handler can look a row
     * up by position.
     */
    private final ArrayList<File> files = new ArrayList<File>();
    private ArrayAdapter<String> adapter = null;
    private File dir = null;
    private boolean selectDir = false;
    private String filterExt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectDir = getIntent().getBooleanExtra("selectDir", false);
        filterExt = getIntent().getStringExtra("filterExt");
        String startDir = getIntent().getStringExtra("startDir");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (selectDir) {
            Button select = new Button(this);
            select.setText(R.string.file_picker_select_dir);
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns the folder being shown at the moment of the click.
                    finishWith(dir);
                }
            });
            root.addView(select);
        }
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = files.get(position);
                if (f.isDirectory()) {
                    show(f);
                } else {
                    finishWith(f);
                }
            }
        });
        root.addView(list);
        setContentView(root);

        // A start folder that is missing, or is not a folder, falls back to external storage.
        show(startDir != null && new File(startDir).isDirectory() ? new File(startDir) : Environment.getExternalStorageDirectory());
    }

    /**
     * Lists the parent ("..") and the folders of d, and the files that can be picked.
     */
    private void show(File d) {
        dir = d;
        setTitle(d.getAbsolutePath());
        files.clear();
        adapter.clear();
        // A root folder has no parent, so it gets no ".." entry.
        if (d.getParentFile() != null) {
            files.add(d.getParentFile());
            adapter.add("..");
        }
        // listFiles returns null when the folder can't be read; the list then holds at most "..".
        File[] list = d.listFiles();
        if (list != null) {
            // File ordering compares path names, so folders and files come out mixed and sorted by
            // name.
            Arrays.sort(list);
            for (File f : list) {
                // Folders are always listed so the user can go into them. In folder mode no file
                // is listed; otherwise a file needs the suffix. For example, filterExt ".m3u"
                // keeps "a.m3u" but drops "a.M3U".
                if (f.isDirectory() || (!selectDir && (filterExt == null || f.getName().endsWith(filterExt)))) {
                    files.add(f);
                    adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
                }
            }
        }
    }

    private void finishWith(File f) {
        Intent data = new Intent();
        data.putExtra("chosenDir", f.getAbsolutePath());
        data.putExtra("caller", getIntent().getStringExtra("caller"));
        // Leaving by Back instead returns no data and no OK result.
        setResult(RESULT_OK, data);
        finish();
    }
}
