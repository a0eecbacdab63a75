/*
 * Stand-in for the MuPDF viewer's PdfViewerActivity: instead of rendering the PDF it shows the name
 * of the file in the intent's data (and the "title" extra as the screen title).
 */
package com.artifex.mupdflib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class PdfViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        Uri data = getIntent().getData();
        TextView fileName = new TextView(this);
        fileName.setText(data != null ? new File(data.getPath()).getName() : "");
        setContentView(fileName);
    }
}
