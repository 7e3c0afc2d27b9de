/*
 * Converts the paths chosen in the file browser into backup exclusions, one per path, adjusting
 * the separator for the agent's platform.
 */
package com.dalralin.backup.server.filebrowser.selection;

import java.util.ArrayList;

import com.dalralin.backup.server.facade.FileExclusion;

/**
 * Turns the selection of the file browser into the exclusions of a backup.
 */
public class ExcludeUtil {

	/**
	 * One recursive exclusion per selected path, with the agent's separator ('\' on Windows).
	 */
	public static ArrayList<FileExclusion> compileSelectedExclusions(FileBrowserSelectionModel model, boolean isWindows) {
		ArrayList<FileExclusion> exclusions = new ArrayList<FileExclusion>();
		// A null model yields an empty list rather than null.
		if (model == null) {
			return exclusions;
		}
		for (String path : model.getSelectedPaths()) {
			// Every exclusion is recursive and not a pattern; on Windows C:/data/tmp becomes
			// C:\data\tmp.
			exclusions.add(new FileExclusion(isWindows ? path.replace('/', '\\') : path, Boolean.TRUE, Boolean.FALSE));
		}
		return exclusions;
	}
}
