/*
 * Hands every item click to FSChooseFolders.updateSelected; which view, position or id was clicked
 * is not passed on.
 */
package com.dornenor.parallaxlite;

import android.view.View;
import android.widget.AdapterView;

final class FSChooseFoldersItemClickListener implements AdapterView.OnItemClickListener {

	final FSChooseFolders folders;

	FSChooseFoldersItemClickListener(FSChooseFolders folders) {
		this.folders = folders;
	}	
	
	public final void onItemClick(AdapterView av, View v, int pos, long id) {
		folders.updateSelected();
	}
}
