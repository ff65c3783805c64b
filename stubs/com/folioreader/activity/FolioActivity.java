/*
 * Unlike FolioReader, which renders the book for reading, it only reads every ZIP entry as UTF-8
 * text, finds the package document via META-INF/container.xml, takes the first dc:title and counts
 * itemref tags; a missing entry or an unmatched pattern throws into the catch.
 */
package com.folioreader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for FolioReader's FolioActivity (com.folioreader:folioreader 0.3.x), which is not
 * served. It is not a reader: it opens the EPUB it was asked for (a file path with
 * {@link EpubSourceType#SD_CARD}, an asset name with {@link EpubSourceType#ASSESTS}) and shows the
 * book's title, read from its package document, and how many chapter documents its spine lists.
 * A book it can't open gives a toast and the screen finishes.
 */
public class FolioActivity extends Activity {

    public static final String INTENT_EPUB_SOURCE_PATH = "com.folioreader.epub_asset_path";
    public static final String INTENT_EPUB_SOURCE_TYPE = "epub_source_type";

    public enum EpubSourceType {
        ASSESTS,
        SD_CARD
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(INTENT_EPUB_SOURCE_PATH);
        String title;
        int chapters = 0;
        try (InputStream in = getIntent().getSerializableExtra(INTENT_EPUB_SOURCE_TYPE) == EpubSourceType.SD_CARD
                ? new FileInputStream(path) : getAssets().open(path)) {
            Map<String, String> entries = readZip(in);
            Matcher rootfile = Pattern.compile("full-path=\"([^\"]+)\"").matcher(entries.get("META-INF/container.xml"));
            rootfile.find();
            String opf = entries.get(rootfile.group(1));
            Matcher titleTag = Pattern.compile("<dc:title[^>]*>([^<]*)<").matcher(opf);
            titleTag.find();
            title = titleTag.group(1).trim();
            Matcher itemref = Pattern.compile("<itemref\\b").matcher(opf);
            while (itemref.find())
                chapters++;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "خطا در باز کردن کتاب", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setTitle(title);
        TextView view = new TextView(this);
        view.setText(title + "\n" + chapters + " فصل");
        view.setTextSize(20);
        view.setTextColor(0xFF000000);
        view.setBackgroundColor(0xFFFFFFFF);
        view.setPadding(32, 32, 32, 32);
        setContentView(view);
    }

    private static Map<String, String> readZip(InputStream in) throws IOException {
        Map<String, String> entries = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        byte[] buffer = new byte[8192];
        while ((entry = zip.getNextEntry()) != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = zip.read(buffer)) > 0)
                out.write(buffer, 0, n);
            entries.put(entry.getName(), out.toString("UTF-8"));
        }
        return entries;
    }
}
