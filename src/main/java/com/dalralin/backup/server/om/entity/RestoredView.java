/*
 * Records a restored view in its own table, with the shared columns plus the saved view's name,
 * which stays null until the setter is called.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * A view that a database restore run restored, or failed to.
 */
@Entity
public class RestoredView extends RestoredSchemaObject {
	private static final long serialVersionUID = 1L;

	@Column
	private String savedViewName;

	public RestoredView() {
	}

	public RestoredView(String name, String schema) {
		super(name, schema);
	}

	/**
	 * The name under which the view that was in the way was kept.
	 */
	public void setSavedViewName(String savedViewName) {
		this.savedViewName = savedViewName;
	}
}
