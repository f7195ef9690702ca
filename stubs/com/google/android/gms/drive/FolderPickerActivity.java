package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google Play services, written for this project (no registry serves Play services).
 * The Drive folder picker: lists "My Drive" (the Drive folder) and the folders in it; a tap returns
 * the chosen one as the DriveId extra "response_drive_id" with RESULT_OK.
 */
public class FolderPickerActivity extends Activity implements AdapterView.OnItemClickListener {
    private final List<DriveId> folderIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Choose a Drive folder");
        List<String> names = new ArrayList<>();
        names.add("My Drive");
        folderIds.add(new DriveId("/"));
        File[] files = Drive.rootFolder(this).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                    folderIds.add(new DriveId("/" + file.getName()));
                }
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra("response_drive_id", folderIds.get(position)));
        finish();
    }
}
