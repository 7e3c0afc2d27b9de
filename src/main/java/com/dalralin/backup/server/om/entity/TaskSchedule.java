/*
 * Persists when and how often a task instance runs: a frequency type, a crontab entry, a priority,
 * an enabled flag and the next execution time. getNextExecutionTime works that time out from the
 * crontab entry and stores it. isDue only reads the stored value, so it must be computed or set
 * first. Identity is a random UUID assigned at construction and mapped to two key columns, which
 * equals and hashCode use.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * When a task instance runs: once now, or at each time its crontab entry names. The scheduler
 * queues schedules by priority.
 */
@Entity
public class TaskSchedule implements BaseEntity<UUID>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A random id is assigned when the object is built, so equals and hashCode work before the
	 * first save. A schedule loaded by JPA gets its stored id in place of this one.
	 */
	@EmbeddedId
	@AttributeOverrides({
			@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "taskScheduleIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "taskScheduleIDMost"))
	})
	private UUID id = UUID.randomUUID();

	@Column
	private String name;

	@Column
	private String description;

	/**
	 * The queueing priority, 0 unless set.
	 */
	@Column
	private int priority = 0;

	@Column
	private boolean enabled = true;

	/**
	 * Stored by constant name. New schedules are CRONTAB until set otherwise.
	 */
	@Enumerated(EnumType.STRING)
	@Column
	private FrequencyType frequencyType = FrequencyType.CRONTAB;

	@Embedded
	private CrontabEntry crontabEntry;

	/**
	 * JPA maps fields here because the key annotation sits on a field, so it saves this field as
	 * the last getNextExecutionTime or setNextExecutionTime left it.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column
	private Date nextExecutionTime;

	/** Merged with the schedule, so that enabling or disabling a schedule saves its instance too. */
	@ManyToOne(cascade = CascadeType.MERGE)
	@JoinColumns({
			@JoinColumn(name = "taskInstanceIDLeast", referencedColumnName = "taskInstanceIDLeast"),
			@JoinColumn(name = "taskInstanceIDMost", referencedColumnName = "taskInstanceIDMost")
	})
	private TaskInstance taskInstance;

	public TaskSchedule() {
	}

	/**
	 * An enabled schedule that runs once, as soon as it is queued.
	 */
	public static TaskSchedule getNOWSchedule() {
		TaskSchedule schedule = new TaskSchedule();
		schedule.setFrequencyType(FrequencyType.NOW);
		schedule.setEnabled(true);
		try {
			// The crontab line for NOW is fixed and parses, so the ParseException branch is not
			// taken, and the schedule still gets a crontab entry.
			schedule.setCrontabEntry(new CrontabEntry(FrequencyType.getNOWCrontabString()));
		} catch (ParseException e) {
			// the NOW line always parses
		}
		return schedule;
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

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public FrequencyType getFrequencyType() {
		return frequencyType;
	}

	public void setFrequencyType(FrequencyType frequencyType) {
		this.frequencyType = frequencyType;
	}

	public CrontabEntry getCrontabEntry() {
		return crontabEntry;
	}

	public void setCrontabEntry(CrontabEntry crontabEntry) {
		this.crontabEntry = crontabEntry;
	}

	/**
	 * Computes the next time after now that the crontab entry names, stores it and returns it.
	 */
	public Date getNextExecutionTime() {
		// This recomputes on every call from the current time and overwrites the stored field.
		// With no crontab entry, it stores and returns null.
		nextExecutionTime = crontabEntry == null ? null : crontabEntry.getNextExecutionTime(new Date());
		return nextExecutionTime;
	}

	public void setNextExecutionTime(Date nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
	}

	/**
	 * Whether the stored next execution time of this enabled schedule has come.
	 */
	public boolean isDue(Date now) {
		// The time counts as due when it is at or before now. For example, with a stored time of
		// 10:00, now 10:00 gives true and now 09:59 gives false. A disabled schedule, or one with
		// no stored time, is never due.
		return enabled && nextExecutionTime != null && !nextExecutionTime.after(now);
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	@Override
	public boolean equals(Object obj) {
		// Two schedules are equal when their UUIDs match, whatever their other fields hold.
		return obj instanceof TaskSchedule && id.equals(((TaskSchedule) obj).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
