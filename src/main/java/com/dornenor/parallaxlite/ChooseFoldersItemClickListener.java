/*
 * Hands every item click in the list to ChooseFolders.updateSelected, ignoring the clicked view,
 * position and id.
 */
package com.dornenor.parallaxlite;

import android.view.View;
import android.widget.AdapterView;

final class ChooseFoldersItemClickListener implements AdapterView.OnItemClickListener {

	final ChooseFolders folders;

	ChooseFoldersItemClickListener(ChooseFolders folders) {
		this.folders = folders;
	}	
	
	public final void onItemClick(AdapterView av, View v, int pos, long id) {
		folders.updateSelected();
	}
}
