/*
 * Names the five states that one task run can be in.
 */
package com.dalralin.backup.server.om.entity;

/**
 * The state of one run of a task, kept on its execution context.
 */
public enum TaskState {
	QUEUED,
	RUNNING,
	FINISHED,
	ERROR,
	CANCELLED
}
