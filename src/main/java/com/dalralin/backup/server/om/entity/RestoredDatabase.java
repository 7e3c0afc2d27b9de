/*
 * Records one database restored by a task execution: its composite key pairs the execution context
 * with the database name, and it owns cascaded lists of restored tables, views and stored
 * procedures. The list setters point each child back at this record before storing the list. The
 * alert and error log messages are mapped through join tables keyed on the same three key columns,
 * all marked not insertable and not updatable.
 */
package com.dalralin.backup.server.om.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class RestoredDatabase implements BaseEntity<RestoredDatabasePK>
{
	static final long serialVersionUID = 1L;
	
	@EmbeddedId
	protected RestoredDatabasePK id;

	@OneToMany(cascade=CascadeType.ALL)
	protected List<RestoredTable> restoredTables = new ArrayList<RestoredTable>();
	
	@OneToMany(cascade=CascadeType.ALL)
	protected List<RestoredView> restoredViews = new ArrayList<RestoredView>();
	
	@OneToMany(cascade=CascadeType.ALL)
	protected List<RestoredStoredProcedure> restoredStoredProcedures = new ArrayList<RestoredStoredProcedure>();
	
	/**
	 * With every join column not insertable and not updatable, saving this entity writes no
	 * join-table row for the alert; the link is only read.
	 */
	@ManyToOne
	@JoinTable(
		name = "RESTOREDTABLE_TASKALERT",
		joinColumns = {
			@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast", insertable =false, updatable = false),
			@JoinColumn(name="taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost", insertable =false, updatable = false),
			@JoinColumn(name="databaseName", referencedColumnName = "databaseName", insertable =false, updatable = false)
		},
		inverseJoinColumns = {
			@JoinColumn(name="taskAlertID", insertable =false, updatable = false, referencedColumnName="id")
		}
	)
	protected TaskAlert alert = null;
	
	/**
	 * Same read-only join mapping as the alert, but no table name is given, so Hibernate's default
	 * join-table naming applies.
	 */
	@OneToMany
	@JoinTable(
		joinColumns = {
			@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName = "taskExecutionContextIDLeast", insertable = false, updatable = false),
			@JoinColumn(name="taskExecutionContextIDMost", referencedColumnName = "taskExecutionContextIDMost", insertable =false, updatable = false),
			@JoinColumn(name="databaseName", referencedColumnName = "databaseName", insertable =false, updatable = false) 
		},
		inverseJoinColumns = {
			@JoinColumn(name="taskLogMessageID", insertable = false, updatable=false, referencedColumnName="id")
		}
	)
	protected Collection<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();

	public RestoredDatabase() 
	{
		// Even with both values null a key object is built, so the delegating getters and setters
		// below only hit a null id after setId(null).
		this(null, null);
	}

	public RestoredDatabase(TaskExecutionContext context, String databaseName) 
	{
		this.id = new RestoredDatabasePK(context, databaseName);
	}

	public RestoredDatabasePK getId() {
		return id;
	}

	public void setId(RestoredDatabasePK id) {
		this.id = id;
	}

	/**
	 * These four methods read and write the embedded key, so changing the context or name changes
	 * this row's primary key.
	 */
	public TaskExecutionContext getTaskExecutionContext() {
		return id.getTaskExecutionContext();
	}

	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		id.setTaskExecutionContext(taskExecutionContext);
	}

	public String getDatabaseName() {
		return id.getDatabaseName();
	}

	public void setDatabaseName(String databaseName) {
		id.setDatabaseName(databaseName);
	}

	public List<RestoredTable> getRestoredTables() {
		return restoredTables;
	}

	public void setRestoredTables(List<RestoredTable> restoredTables) 
	{
		// Children are linked back before the field is replaced; a null list throws here and
		// leaves the old list in place.
		for(RestoredTable restoredTable : restoredTables ) {
			restoredTable.setRestoredDatabase(this);
		}
		this.restoredTables = restoredTables;
	}

	public List<RestoredView> getRestoredViews() {
		return restoredViews;
	}

	public void setRestoredViews(List<RestoredView> restoredViews) {
		
		for(RestoredView view : restoredViews) {
			view.setRestoredDatabase(this);
		}
		this.restoredViews = restoredViews;
	}

	public List<RestoredStoredProcedure> getRestoredStoredProcedures() {
		return restoredStoredProcedures;
	}

	public void setRestoredStoredProcedures(
			List<RestoredStoredProcedure> restoredStoredProcedures) 
	{
		for(RestoredStoredProcedure procedure : restoredStoredProcedures) {
			
			procedure.setRestoredDatabase(this);
		}
		this.restoredStoredProcedures = restoredStoredProcedures;
	}

	public TaskAlert getAlert() {
		return alert;
	}

	public void setAlert(TaskAlert alert) {
		this.alert = alert;
	}
	
	public Collection<TaskLogMessage> getErrorLogMessages() {
		return errorLogMessages;
	}

	public void setErrorLogMessages(Collection<TaskLogMessage> errorLogMessages) {
		this.errorLogMessages = errorLogMessages;
	}

	
}
