/*
 * Same shape as ChooseFoldersItem but tied to FSChooseFolders: an index plus a label, which
 * toString returns.
 */
package com.dornenor.parallaxlite;

final class FSChooseFoldersItem {
   
	final FSChooseFolders folders;
	
	public FSChooseFoldersItem(FSChooseFolders chooseFolders, int i, String string) {
		this.folders = chooseFolders;
		index = i;
		label = string;
   }
   public String toString(){
      return label;
   }
   public int index = 0;
   public String label = "";
}
