/*
 * Does the same job as the wallpaper's chooser, but for the full-screen view. Folders come from
 * ChooseFolders.galleryFolders, and the saved ids are restored as checks on open. updateSelected
 * writes the checked bucket ids, joined by ';' in list order, to the full-screen settings file.
 */
package com.dornenor.parallaxlite;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Lists the gallery's picture folders for the full-screen view. The checked folders' bucket ids,
 * joined by ';', are saved as pref_Folders, which ParallaxImageLoader takes as its folderFilter.
 */
public class FSChooseFolders extends ListActivity {
    private SharedPreferences prefs;
    private ArrayAdapter<FSChooseFoldersItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the file MainActivity's renderer is registered on; writing elsewhere would leave
        // the full-screen view unfiltered.
        this.prefs = getSharedPreferences("makarovsoftwarefslwpsettings", MODE_PRIVATE);
        this.adapter = new ArrayAdapter<FSChooseFoldersItem>(this, android.R.layout.simple_list_item_multiple_choice);
        for (Map.Entry<Integer, String> folder : ChooseFolders.galleryFolders(this).entrySet())
            this.adapter.add(new FSChooseFoldersItem(this, folder.getKey(), folder.getValue()));
        setListAdapter(this.adapter);
        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setOnItemClickListener(new FSChooseFoldersItemClickListener(this));
        // An empty setting yields one empty string, which matches no id, so nothing starts
        // checked.
        List<String> saved = Arrays.asList(this.prefs.getString("pref_Folders", "").split(";"));
        for (int pos = 0; pos < this.adapter.getCount(); pos++)
            list.setItemChecked(pos, saved.contains(String.valueOf(this.adapter.getItem(pos).index)));
    }

    final void updateSelected() {
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        String folders = "";
        for (int pos = 0; pos < this.adapter.getCount(); pos++)
            if (checked.get(pos))
                folders += (folders.isEmpty() ? "" : ";") + this.adapter.getItem(pos).index;
        this.prefs.edit().putString("pref_Folders", folders).commit();
    }
}
