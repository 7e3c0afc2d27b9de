/*
 * Ties a task instance to the agent and the disk safe it works on through two many-to-one links,
 * each stored as a pair of key columns. TaskExecutionContext reads the agent from here when it
 * builds a run.
 */
package com.dalralin.backup.server.om.entity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

/**
 * A task instance that works on one disk safe for one agent: policies, restores, merges and
 * vacuums.
 */
@Entity
public class DiskSafeTaskInstance extends TaskInstance {
	private static final long serialVersionUID = 1L;

	/**
	 * Joined on the agent's two key columns. A context copies this agent only when it is
	 * constructed, so a later setAgent leaves contexts built earlier pointing at the old agent.
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast"),
			@JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost")
	})
	private Agent agent;

	/**
	 * Joined on the disk safe pointer's two key columns, the same way as the agent.
	 */
	@ManyToOne
	@JoinColumns({
			@JoinColumn(name = "diskSafePointerIDLeast", referencedColumnName = "diskSafePointerIDLeast"),
			@JoinColumn(name = "diskSafePointerIDMost", referencedColumnName = "diskSafePointerIDMost")
	})
	private DiskSafePointer diskSafePointer;

	public DiskSafeTaskInstance() {
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public DiskSafePointer getDiskSafePointer() {
		return diskSafePointer;
	}

	public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}
}
