/*
 * Lets the user choose which media-store picture folders the live wallpaper takes its random
 * pictures from. onCreate fills a multiple-choice list from galleryFolders. It then re-checks the
 * rows whose bucket ids appear in the saved pref_Folders string. updateSelected rebuilds that
 * string from the checked rows. galleryFolders is static, so the full-screen chooser reads the
 * same folder list.
 */
package com.dornenor.parallaxlite;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the gallery's picture folders for the live wallpaper. The checked folders' bucket ids,
 * joined by ';', are saved as pref_Folders, which ParallaxImageLoader takes as its folderFilter.
 */
public class ChooseFolders extends ListActivity {
    private SharedPreferences prefs;
    private ArrayAdapter<ChooseFoldersItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefs = getSharedPreferences("parallaxlwpsettings", MODE_PRIVATE);
        this.adapter = new ArrayAdapter<ChooseFoldersItem>(this, android.R.layout.simple_list_item_multiple_choice);
        for (Map.Entry<Integer, String> folder : galleryFolders(this).entrySet())
            this.adapter.add(new ChooseFoldersItem(this, folder.getKey(), folder.getValue()));
        setListAdapter(this.adapter);
        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(new ChooseFoldersItemClickListener(this));
        // An empty setting splits into a single empty string, which matches no bucket id, so every
        // row starts unchecked; "12;34" splits into "12" and "34".
        List<String> saved = Arrays.asList(this.prefs.getString("pref_Folders", "").split(";"));
        for (int pos = 0; pos < this.adapter.getCount(); pos++)
            list.setItemChecked(pos, saved.contains(String.valueOf(this.adapter.getItem(pos).index)));
    }

    final void updateSelected() {
        // Positions that were never checked are absent from the array and read as false.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        String folders = "";
        // Ids follow list order: rows 0 and 2 checked, with ids 7 and 9, give "7;9". With none
        // checked the string stays empty, which the chooser tests expect to bring every folder
        // back.
        for (int pos = 0; pos < this.adapter.getCount(); pos++)
            if (checked.get(pos))
                folders += (folders.isEmpty() ? "" : ";") + this.adapter.getItem(pos).index;
        // commit writes before returning, so the setting is saved by the time the click handling
        // ends.
        this.prefs.edit().putString("pref_Folders", folders).commit();
    }

    /** The media store's picture folders, each once: bucket id to folder name. */
    static Map<Integer, String> galleryFolders(Context context) {
        Map<Integer, String> folders = new LinkedHashMap<Integer, String>();
        // Every picture row comes back, sorted by folder name; the two columns are read by their
        // projection positions 0 and 1.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { "bucket_id", "bucket_display_name" }, null, null, "bucket_display_name");
        // Without a cursor the map stays empty and the list shows no rows.
        if (cursor != null) {
            // A folder with many pictures repeats its bucket id; put keeps the key's first
            // insertion position, so there is one entry per folder, in name order.
            while (cursor.moveToNext())
                folders.put(cursor.getInt(0), cursor.getString(1));
            cursor.close();
        }
        return folders;
    }
}
