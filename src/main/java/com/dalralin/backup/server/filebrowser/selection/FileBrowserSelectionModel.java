/*
 * Holds the paths chosen in the file browser and hands callers only copies of its list.
 */
package com.dalralin.backup.server.filebrowser.selection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The files and folders selected in the file browser, as their paths ('/' between the parts).
 */
public class FileBrowserSelectionModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<String> selectedPaths = new ArrayList<String>();

	public FileBrowserSelectionModel() {
	}

	public List<String> getSelectedPaths() {
		// Returns a copy, so adding to or clearing the returned list leaves the selection as it
		// was.
		return new ArrayList<String>(selectedPaths);
	}
}
