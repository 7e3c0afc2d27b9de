package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;

import org.hibernate.annotations.Index;

/**
 * A specification for a recovery point that has been merged.
 */
@Entity
public class MergedRecoveryPoint
		implements Serializable, BaseEntity<MergedRecoveryPointID> {


	/**
	 * Standard Java serial version.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * The merged recovery point ID.
	 */
	@EmbeddedId
    protected MergedRecoveryPointID id;

	/**
	 * The date and time at which the recovery point was created
	 */
	@Column
	@Index(name="CREATEDONTIMESTAMPINDEX")
	protected Date createdOnTimestamp;



    /**
     * Stats are stored as a serialized Java object in a BLOB of up to 2147483647 bytes. A stored
     * value's class must stay deserializable, or existing rows can no longer be read back.
     */
    @Lob
	@Column(nullable=true,columnDefinition="BLOB(2147483647)")
	private Serializable stats;

	/**
	 * The merge recovery point state
	 */
    @Column(nullable=true)
	@Index(name="STATEINDEX")
	protected MergedRecoveryPointState state;


    /**
     * This leaves id null. equals throws until an ID is set.
     */
    public MergedRecoveryPoint(){

    }

	/**
	 * Constructor using elements.
	 *
	 * @param context          The recovery point task execution context
	 * @param recoveryPointIdIn The recovery point task instance ID.
	 */
	public MergedRecoveryPoint(
			TaskExecutionContext context,
			Long recoveryPointIdIn) {
		this();

		// The key is built from the owning context and the recovery point ID.
		this.id = new MergedRecoveryPointID(context, recoveryPointIdIn);
	}

	/**
	 * Constructor using elements.
	 *
	 * @param context             The recovery point task execution context.
	 * @param recoveryPointIdIn    The recovery point task instance ID.
	 * @param createdOnTimestampIn The date & time at which the recovery point was created.
	 */
	public MergedRecoveryPoint(
			TaskExecutionContext context,
			Long recoveryPointIdIn,
			Date createdOnTimestampIn) {
		this(context, recoveryPointIdIn);
		// The timestamp column is indexed, and it may stay null when the shorter constructor is
		// used.
		this.createdOnTimestamp = createdOnTimestampIn;
	}

	/**
	 * Returns the merged recovery point ID.
	 *
	 * @return The merged recovery point ID.
	 */
	public MergedRecoveryPointID getId() {
		return this.id;
	}

	/**
	 * Sets the merged recovery point ID.
	 *
	 * @param idIn The merged recovery point ID.
	 */
	public void setId(MergedRecoveryPointID idIn) {
		this.id = idIn;
	}

	/**
	 * Returns the date and time at which the recovery point was created.
	 *
	 * @return The date and time at which the recovery point was created.
	 */
	public Date getCreatedOnTimestamp() {
		return this.createdOnTimestamp;
	}

	/**
	 * Sets the date and time at which the recovery point was created.
	 *
	 * @param createdOnTimestampIn The date and time at which the recovery point was created.
	 */
	public void setCreatedOnTimestamp(Date createdOnTimestampIn) {
		this.createdOnTimestamp = createdOnTimestampIn;
	}

	/**
	 * Returns the Serializable stats associated with this merged recovery point.
	 *
	 * @return The stats associated with this merged recovery point.
	 */
	public Serializable getStats() {
		return this.stats;
	}

	/**
	 * Sets the Serializable instance associated with this execution of this merged recovery point.
	 *
	 * @param statsIn The Serializable instance associated with this execution of this merged recovery point.
	 */
	public void setStats(Serializable statsIn) {
		this.stats = statsIn;
	}

	/**
	 * The merged recovery point state.
	 *
	 * @return The merged recovery point state.
	 */
	public MergedRecoveryPointState getState() {
		return this.state;
	}

	/**
	 * Sets the merged recovery point state.
	 *
	 * @param stateIn The merged recovery point state.
	 */
	public void setState(MergedRecoveryPointState stateIn) {
		this.state = stateIn;
	}



	/**
	 * Overridden equals by primary key.
	 *
	 * @param obj Another instance.
	 * @return True if the primary keys of the two objects are equal.
	 */
	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof MergedRecoveryPoint)) {
			return false;
		}
		// Equality is by key only. addMergedRecoveryPoint relies on this to find an existing point
		// to replace.
		return this.id.equals(((MergedRecoveryPoint) obj).getId());
	}

	/**
	 * By primary key, as equals.
	 */
	public int hashCode() {
		return this.id.hashCode();
	}
}
