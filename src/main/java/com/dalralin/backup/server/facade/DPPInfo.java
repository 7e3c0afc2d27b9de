/*
 * Flattens a DiskSafeTaskInstance, its first TaskSchedule and its DataProtectionPolicySpec into
 * one serializable bean. The copying constructor reads the instance once; afterwards the bean
 * holds its own values, and its setters never write back to the instance. The no-argument
 * constructor gives the defaults for a new policy: enabled, CRONTAB frequency, all three flags
 * FALSE, and no recovery point limit or crontab entry.
 */
package com.dalralin.backup.server.facade;

import java.io.Serializable;

import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.CrontabEntry;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicySpec;

/**
 * A data protection policy as the user sees it: its agent and disk safe, schedule, and the
 * settings of its spec. TaskFacade creates and edits policies from it and answers with one.
 */
public class DPPInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private UUID taskInstanceID;
	private String name;
	private String description;
	private Agent agent;
	private DiskSafePointer pointer;
	private boolean enabled = true;
	private FrequencyType frequencyType = FrequencyType.CRONTAB;
	private CrontabEntry crontabEntry;
	/**
	 * Stays null unless it is copied from a spec.
	 */
	private Integer recoveryPointLimit;
	/**
	 * These flags default to FALSE, but the copying constructor replaces them with whatever the
	 * spec returns.
	 */
	private Boolean forceMD5 = Boolean.FALSE;
	private Boolean skipAllVSSWriters = Boolean.FALSE;
	private Boolean excludeKnownDiskSafes = Boolean.FALSE;

	public DPPInfo() {
	}

	/**
	 * The policy of the instance, with its first schedule and the spec kept under
	 * "dataProtectionPolicySpec".
	 */
	public DPPInfo(DiskSafeTaskInstance instance) {
		taskInstanceID = instance.getId();
		name = instance.getName();
		description = instance.getDescription();
		agent = instance.getAgent();
		pointer = instance.getDiskSafePointer();
		// A null enabled flag on the instance counts as disabled, because
		// Boolean.TRUE.equals(null) is false.
		enabled = Boolean.TRUE.equals(instance.getEnabled());
		// With no schedules, the CRONTAB default and null crontab entry stay. With several, only
		// the one the collection's iterator yields first is used.
		if (!instance.getTaskScheduleCollection().isEmpty()) {
			TaskSchedule schedule = instance.getTaskScheduleCollection().iterator().next();
			frequencyType = schedule.getFrequencyType();
			crontabEntry = schedule.getCrontabEntry();
		}
		// If the entry is missing or holds another type, the limit stays null and the three flags
		// keep their FALSE defaults.
		TaskInstanceData data = instance.getData().get("dataProtectionPolicySpec");
		// instanceof is also false for null data, so this one test covers both an empty entry and
		// a wrong type.
		if (data != null && data.getData() instanceof DataProtectionPolicySpec) {
			DataProtectionPolicySpec spec = (DataProtectionPolicySpec) data.getData();
			recoveryPointLimit = spec.getRecoveryPointLimit();
			forceMD5 = spec.getForceMD5();
			skipAllVSSWriters = spec.getSkipAllVSSWriters();
			excludeKnownDiskSafes = spec.getExcludeKnownDiskSafes();
		}
	}

	public UUID getTaskInstanceID() {
		return taskInstanceID;
	}

	public void setTaskInstanceID(UUID taskInstanceID) {
		this.taskInstanceID = taskInstanceID;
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

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(Agent agent) {
		this.agent = agent;
	}

	public DiskSafePointer getPointer() {
		return pointer;
	}

	public void setPointer(DiskSafePointer pointer) {
		this.pointer = pointer;
	}

	/**
	 * A primitive, so unlike the Boolean settings below it is never null.
	 */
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

	public Integer getRecoveryPointLimit() {
		return recoveryPointLimit;
	}

	public void setRecoveryPointLimit(Integer recoveryPointLimit) {
		this.recoveryPointLimit = recoveryPointLimit;
	}

	/**
	 * Can be null after setForceMD5(null) or when copied from a spec that returned null, so
	 * unboxing it without a check can throw.
	 */
	public Boolean getForceMD5() {
		return forceMD5;
	}

	public void setForceMD5(Boolean forceMD5) {
		this.forceMD5 = forceMD5;
	}

	public Boolean getSkipAllVSSWriters() {
		return skipAllVSSWriters;
	}

	public void setSkipAllVSSWriters(Boolean skipAllVSSWriters) {
		this.skipAllVSSWriters = skipAllVSSWriters;
	}

	public Boolean getExcludeKnownDiskSafes() {
		return excludeKnownDiskSafes;
	}

	public void setExcludeKnownDiskSafes(Boolean excludeKnownDiskSafes) {
		this.excludeKnownDiskSafes = excludeKnownDiskSafes;
	}
}
