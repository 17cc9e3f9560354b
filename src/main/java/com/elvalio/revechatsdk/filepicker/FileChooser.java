/*
 * Activity that lets the user pick a document and returns its location to the activity that
 * started it. On create it recursively scans external storage for .doc, .docx, .txt and .pdf files
 * and adds each match to the list on the main thread as it is found. Tapping a row returns that
 * file's path, while browseFiles opens the system content picker and passes its result back under
 * the same GetPath extra.
 */
package com.elvalio.revechatsdk.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elvalio.revechatsdk.AppResources;
import com.elvalio.revechatsdk.Utility.AppLogger;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileChooser extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static String TAG = "FileChooser";
    List<FileItem> allFiles = new ArrayList<>();
    List<FileItem> displayedFiles = new ArrayList<>();
    private FileListAdapter adapter;
    private RelativeLayout browseLayout;
    private ListView listView;
    private File currentDirectory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.revechatsdk_activity_file_picker);
        this.browseLayout = (RelativeLayout) findViewById(AppResources.Ids.browseFiles);
        this.listView = (ListView) findViewById(AppResources.Ids.docListView);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.Ids.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();

        getSupportActionBar().setElevation(0.0F);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        currentDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        scanDirectory(currentDirectory);

        // The adapter shares displayedFiles, so items the scan appends show up after
        // notifyDataSetChanged. It is assigned here, before any posted add can run, because those
        // adds queue on the main thread, which is still inside onCreate.
        adapter = new FileListAdapter(this, AppResources.Layouts.revechatsdk_row_document_view, displayedFiles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


    }

    public void scanDirectory(final File directory) {
        // Each call starts its own thread, and each subdirectory found calls this again, so one
        // thread runs per directory visited and results arrive in no fixed order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // listFiles returns null for unreadable paths, and the null check below skips
                // those.
                File[] files = directory.listFiles();
                final Date lastModDate = new java.util.Date(directory.lastModified());
                // Every file in a directory gets that directory's last-modified date, formatted in
                // the default locale's date style.
                String date_modify = DateFormat.getDateInstance().format(lastModDate);
                if (files != null) {

                    for (int i = 0; i < files.length; i++) {

                        if (files[i].isDirectory())
                            scanDirectory(files[i]);
                        else {

                            // The suffix test is case-sensitive, so notes.txt is listed but
                            // NOTES.TXT is not.
                            if (files[i].getName().endsWith(".doc") || files[i].getName().endsWith(".txt") || files[i].getName().endsWith(".docx") || files[i].getName().endsWith(".pdf")) {

                                final FileItem item = new FileItem(files[i].getName(), files[i].length(), date_modify, files[i].getAbsolutePath(), "file_icon");


                                // The list and the adapter are changed only on the main thread, as
                                // Android requires for adapter data.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        displayedFiles.add(item);
                                        adapter.notifyDataSetChanged();


                                    }
                                });

                            }


                        }
                    }

                }
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        FileItem item = (FileItem) parent.getItemAtPosition(position);
        Intent i = new Intent();
        i.putExtra("GetPath", item.path);
        setResult(RESULT_OK, i);
        finish();
    }

    public void browseFiles(View v) {

        Intent intent = new Intent();
        intent.setType("*/*");
        // These MIME types narrow the wildcard type, so the picker offers Word, plain text and PDF
        // documents; request code 1 is the one onActivityResult checks.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/msword", "text/plain", "application/pdf"});
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Choose File to Upload.."), 1);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored, and this activity stays open.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 1:

                    if (null == data) return;

                    AppLogger.logDebug(TAG, "File Path : " + data.getData());

                    Intent i = new Intent();
                    // Here GetPath holds the picked Uri instead of the String path that
                    // onItemClick returns, so the caller must handle both types.
                    i.putExtra("GetPath", data.getData());
                    setResult(RESULT_OK, i);
                    finish();

                    break;
            }
        }
    }
}
