/*
 * Holds one run of a task instance, keyed by a random UUID stored as two columns. It keeps links
 * to the instance, schedule and agent, copies of the task class and priority, a state that starts
 * as QUEUED, the run's times, two status messages with their parameters, a map of run data and the
 * run's alerts. The constructor takes its copies once, so later edits to the instance or schedule
 * leave the run as it was. The update methods swap in new lists and maps rather than changing them
 * in place. The log and alert helpers build objects bound to this context without storing them.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * One run of a task instance: its schedule, state, times, running status, alerts and the data
 * that the task records while it runs (specs and stats under their keys). The scheduler creates
 * and persists it before the task runs; its subclasses add what a kind of task records.
 */
@Entity
@DiscriminatorColumn(length = 64)
public class TaskExecutionContext implements BaseEntity<UUID>, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned at construction rather than by the database, so equals and hashCode work before
	 * saving. The halves map to taskExecutionContextIDLeast and taskExecutionContextIDMost, the
	 * columns other entities join on.
	 */
	@EmbeddedId
	@AttributeOverrides({
			@AttributeOverride(name = "leastSignificantBits", column = @Column(name = "taskExecutionContextIDLeast")),
			@AttributeOverride(name = "mostSignificantBits", column = @Column(name = "taskExecutionContextIDMost"))
	})
	private UUID id = UUID.randomUUID();

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "taskInstanceIDLeast", referencedColumnName = "taskInstanceIDLeast"),
			@JoinColumn(name = "taskInstanceIDMost", referencedColumnName = "taskInstanceIDMost")
	})
	private TaskInstance taskInstance;

	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "taskScheduleIDLeast", referencedColumnName = "taskScheduleIDLeast"),
			@JoinColumn(name = "taskScheduleIDMost", referencedColumnName = "taskScheduleIDMost")
	})
	private TaskSchedule taskSchedule;

	/**
	 * Copied from a DiskSafeTaskInstance at construction; for other instances it stays null unless
	 * setAgent is called.
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast"),
			@JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost")
	})
	private Agent agent;

	/**
	 * The instance's task class as it was when the run was created.
	 */
	@Column
	private Class<? extends Task> taskClass;

	/**
	 * Copied from the schedule at construction; null when no schedule is given.
	 */
	@Column
	private Integer taskPriority;

	/**
	 * Stored by constant name, so renaming a TaskState constant leaves old rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column
	private TaskState state = TaskState.QUEUED;

	@Temporal(TemporalType.TIMESTAMP)
	@Column
	private Date startTime;

	@Temporal(TemporalType.TIMESTAMP)
	@Column
	private Date completionTime;

	@Column
	private String runningStatusKey;

	/**
	 * Serialized whole into a large binary column, so every element must be Serializable for the
	 * row to save.
	 */
	@Lob
	@Column(columnDefinition = "BLOB(2147483647)")
	private ArrayList<Serializable> runningStatusParameters = new ArrayList<Serializable>();

	@Column
	private String verboseRunningStatusKey;

	@Lob
	@Column(columnDefinition = "BLOB(2147483647)")
	private ArrayList<Serializable> verboseRunningStatusParameters = new ArrayList<Serializable>();

	/**
	 * Serialized whole into one binary column; any key works, and values must be Serializable.
	 */
	@Lob
	@Column(columnDefinition = "BLOB(2147483647)")
	private HashMap<String, Serializable> data = new HashMap<String, Serializable>();

	/**
	 * The alert's taskExecutionContext field owns this link, so an alert belongs to the run only
	 * when it is built with it, as alert(key) does. The alerts are loaded eagerly by a separate
	 * select.
	 */
	@OneToMany(mappedBy = "taskExecutionContext", fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private Collection<TaskAlert> taskAlertCollection = new ArrayList<TaskAlert>();

	/** Lives only while the task runs; the scheduler sets it. */
	private transient TaskSignal taskSignal;

	public TaskExecutionContext() {
	}

	/**
	 * Either argument may be null: with no instance the class and agent stay null, and with no
	 * schedule the priority does.
	 */
	public TaskExecutionContext(TaskInstance taskInstance, TaskSchedule taskSchedule) {
		this.taskInstance = taskInstance;
		this.taskSchedule = taskSchedule;
		if (taskInstance != null) {
			this.taskClass = taskInstance.getTaskClass();
			if (taskInstance instanceof DiskSafeTaskInstance) {
				this.agent = ((DiskSafeTaskInstance) taskInstance).getAgent();
			}
		}
		if (taskSchedule != null) {
			this.taskPriority = taskSchedule.getPriority();
		}
	}

	public UUID getId() {
		return id;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	public TaskSchedule getTaskSchedule() {
		return taskSchedule;
	}

	public void setTaskSchedule(TaskSchedule taskSchedule) {
		this.taskSchedule = taskSchedule;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public Class<? extends Task> getTaskClass() {
		return taskClass;
	}

	public Integer getTaskPriority() {
		return taskPriority;
	}

	public TaskState getState() {
		return state;
	}

	public void setState(TaskState state) {
		this.state = state;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getCompletionTime() {
		return completionTime;
	}

	public void setCompletionTime(Date completionTime) {
		this.completionTime = completionTime;
	}

	public TaskSignal getTaskSignal() {
		return taskSignal;
	}

	public void setTaskSignal(TaskSignal taskSignal) {
		this.taskSignal = taskSignal;
	}

	public Map<String, Serializable> getData() {
		return data;
	}

	public void setData(Map<String, Serializable> data) {
		// Copies the given map, so the caller's later changes do not reach the context; null gives
		// an empty map.
		this.data = data == null ? new HashMap<String, Serializable>() : new HashMap<String, Serializable>(data);
	}

	/**
	 * Copy, put, then swap. With data {a=1}, adding b=2 leaves the old map untouched and sets data
	 * to a new map {a=1, b=2}; an existing key is overwritten.
	 */
	public void addContextData(String key, Serializable value) {
		// A new map, so that the change is seen when the context is merged.
		HashMap<String, Serializable> newData = new HashMap<String, Serializable>(data);
		newData.put(key, value);
		data = newData;
	}

	/**
	 * Null both for a missing key and for a key stored with a null value.
	 */
	public Serializable getContextData(String key) {
		return data.get(key);
	}

	public String getRunningStatusKey() {
		return runningStatusKey;
	}

	public ArrayList<Serializable> getRunningStatusParameters() {
		return runningStatusParameters;
	}

	public String getVerboseRunningStatusKey() {
		return verboseRunningStatusKey;
	}

	public ArrayList<Serializable> getVerboseRunningStatusParameters() {
		return verboseRunningStatusParameters;
	}

	public void setRunningStatus(String key, Serializable... args) {
		setRunningStatusFromList(key, new ArrayList<Serializable>(Arrays.asList(args)));
	}

	public void setVerboseRunningStatus(String key, Serializable... args) {
		setVerboseRunningStatusFromList(key, new ArrayList<Serializable>(Arrays.asList(args)));
	}

	public void setRunningStatusFromList(String key, ArrayList<Serializable> args) {
		this.runningStatusKey = key;
		// Copies the list, so reuse of the caller's list does not change the stored parameters;
		// null becomes an empty list.
		this.runningStatusParameters = args == null ? new ArrayList<Serializable>() : new ArrayList<Serializable>(args);
	}

	public void setVerboseRunningStatusFromList(String key, ArrayList<Serializable> args) {
		this.verboseRunningStatusKey = key;
		this.verboseRunningStatusParameters = args == null ? new ArrayList<Serializable>() : new ArrayList<Serializable>(args);
	}

	/**
	 * Each of the four log helpers builds a message bound to this context at its level and returns
	 * it; these methods store nothing themselves.
	 */
	public TaskLogMessage info(String key, Serializable... args) {
		return new TaskLogMessage(this, TaskLogMessage.Level.INFO, key, args);
	}

	public TaskLogMessage warn(String key, Serializable... args) {
		return new TaskLogMessage(this, TaskLogMessage.Level.WARN, key, args);
	}

	public TaskLogMessage error(String key, Serializable... args) {
		return new TaskLogMessage(this, TaskLogMessage.Level.ERROR, key, args);
	}

	public TaskLogMessage config(String key, Serializable... args) {
		return new TaskLogMessage(this, TaskLogMessage.Level.CONFIG, key, args);
	}

	/**
	 * A new alert of this context; it is not in the alert collection until it is added.
	 */
	public TaskAlert alert(String key) {
		return new TaskAlert(this, key);
	}

	/**
	 * Returns the first alert whose key matches, a null key included, or null when none does, so
	 * it serves as a lookup as well as a test.
	 */
	public TaskAlert containsAlertWithKey(String key) {
		for (TaskAlert alert : taskAlertCollection) {
			if (key == null ? alert.getAlertKey() == null : key.equals(alert.getAlertKey())) {
				return alert;
			}
		}
		return null;
	}

	/**
	 * Adds the alert, or replaces the one with its id.
	 */
	public void addTaskAlert(TaskAlert alert) {
		// Works on a copy and swaps it in, so the field always gets a new collection. indexOf uses
		// TaskAlert.equals, which matches by id, so an unsaved alert is appended unless that same
		// object is already present.
		ArrayList<TaskAlert> alerts = new ArrayList<TaskAlert>(taskAlertCollection);
		int index = alerts.indexOf(alert);
		if (index == -1) {
			alerts.add(alert);
		} else {
			alerts.set(index, alert);
		}
		taskAlertCollection = alerts;
	}

	public Collection<TaskAlert> getTaskAlertCollection() {
		return taskAlertCollection;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal by id only, so a loaded copy equals the context it was saved from.
		return obj instanceof TaskExecutionContext && id.equals(((TaskExecutionContext) obj).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
