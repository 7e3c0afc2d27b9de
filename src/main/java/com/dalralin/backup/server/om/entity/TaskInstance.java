/*
 * Describes a configured task: a random UUID key stored as two columns, a name, a description, an
 * enabled flag that starts true, the task class, its schedules, and a map of data entries keyed by
 * each entry's key property. Schedules and data load eagerly with separate selects, and every
 * operation cascades to them. A data entry taken out of the map is deleted as an orphan.
 * Subclasses such as DiskSafeTaskInstance are told apart by a discriminator column of up to 64
 * characters.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * A task as the user set it up: the class that runs it, its schedules and its data (the
 * policy's or restore's spec, kept by key).
 */
@Entity
@DiscriminatorColumn(length = 64)
public class TaskInstance implements BaseEntity<UUID>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned when the object is built, so equals and hashCode work before saving. Execution
	 * contexts join on taskInstanceIDLeast and taskInstanceIDMost.
	 */
	@EmbeddedId
	@AttributeOverrides({
			@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "taskInstanceIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "taskInstanceIDMost"))
	})
	private UUID id = UUID.randomUUID();

	@Column
	private String name;

	@Column
	private String description;

	@Column
	private Boolean enabled = Boolean.TRUE;

	@Column
	private Class<? extends Task> taskClass;

	/**
	 * The schedule's taskInstance field owns this link, so a schedule added here is saved with its
	 * instance only if that field points back.
	 */
	@OneToMany(mappedBy = "taskInstance", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private Collection<TaskSchedule> taskScheduleCollection = new ArrayList<TaskSchedule>();

	/**
	 * The entry's owner field holds the link, and the map key is read from the entry's key
	 * property, so the two should agree; removing an entry from the map deletes its row.
	 */
	@OneToMany(mappedBy = "owner", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	@Fetch(FetchMode.SELECT)
	@MapKey(name = "key")
	private Map<String, TaskInstanceData> data = new HashMap<String, TaskInstanceData>();

	public TaskInstance() {
	}

	public UUID getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Class<? extends Task> getTaskClass() {
		return taskClass;
	}

	public void setTaskClass(Class<? extends Task> taskClass) {
		this.taskClass = taskClass;
	}

	public Collection<TaskSchedule> getTaskScheduleCollection() {
		return taskScheduleCollection;
	}

	public void setTaskScheduleCollection(Collection<TaskSchedule> taskScheduleCollection) {
		this.taskScheduleCollection = taskScheduleCollection;
	}

	public Map<String, TaskInstanceData> getData() {
		return data;
	}

	public void setData(Map<String, TaskInstanceData> data) {
		this.data = data;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal by id only, so a loaded copy equals the instance it was saved from.
		return obj instanceof TaskInstance && id.equals(((TaskInstance) obj).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
