package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.File;
import java.io.Serializable;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Hibernate class containing information pinpointing the location
 * of a DiskSafe destination.
 */
@Entity
@Table(uniqueConstraints = {
        @UniqueConstraint(columnNames = {"agentIDLeast", "agentIDMost", "DESCRIPTION"}),
        @UniqueConstraint(columnNames = {"volumeIDLeast", "volumeIDMost", "DISKSAFEPATH"})
})
public class DiskSafePointer
        implements BaseEntity<UUID>, Serializable {

    /**
     * Std Java serial version.
     */
    static final long serialVersionUID = 1L;

    // The key is stored as diskSafePointerIDLeast and diskSafePointerIDMost. The table also allows
    // only one description per agent and one disk safe path per volume.
    @EmbeddedId
    @AttributeOverrides({
            @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "diskSafePointerIDLeast")),
            @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "diskSafePointerIDMost"))
    })
    protected UUID id;

    /**
     * The source agent object.
     */
    @ManyToOne(optional = true)
    @JoinColumns({
            // These join columns reuse Agent's key column names. Both are nullable, so a pointer
            // may have no agent, and the agent plus description must be unique.
            @JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast", nullable = true, updatable = true),
            @JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost", nullable = true, updatable = true)
    })
    protected Agent agent;

    /**
     * The volume referenced by this destination.
     * May be null for non-volume disk safes.
     */
    @ManyToOne(optional = true)
    @JoinColumns({
            // The volume is optional. When it is set, the volume and the disk safe path together
            // must be unique.
            @JoinColumn(name = "volumeIDLeast", referencedColumnName = "volumeIDLeast", nullable = true, updatable = true),
            @JoinColumn(name = "volumeIDMost", referencedColumnName = "volumeIDMost", nullable = true, updatable = true)
    })
    protected Volume volume;

    /**
     * The Disk Safe path.
     */
    @Column(nullable = false)
    protected String diskSafePath;

    /**
     * Default constructor.
     */
    public DiskSafePointer() {
        // Passing null makes the ID constructor generate a random UUID.
        this(null);
    }

    /**
     * New disk safe pointer; a random ID is generated when none is given.
     *
     * @param idIn The disk safe ID.
     */
    public DiskSafePointer(UUID idIn) {
        if (idIn == null) {
            idIn = UUID.randomUUID();
        }
        this.id = idIn;
    }

    /**
     * True if Disk Safe is open.
     *
     * IMPORTANT NOTE: the Java bean flavor of this is 'get' and not 'is',
     * to be compatible with the default flavor in Hibernate.
     */
    @Column(nullable = false, name = "isOpen")
    protected Boolean open = true;

    /**
     * True if enabled.
     * IMPORTANT NOTE: the Java bean flavor of this is 'get' and not 'is',
     * to be compatible with the default flavor in Hibernate.
     * <p/>
     */
    @Column(nullable = false)
    protected Boolean enabled = true;

    /**
     * Optional description.
     */
    @Column(nullable = false, length = 32672)
    protected String description;

    /**
     * Whether this disk safe destination has been deleted.
     */
    @Column(nullable = false)
    protected Boolean deleted = false;

    /**
     * Returns the entity primary key.
     *
     * @return The entity primary key.
     */
    public UUID getId() {
        return this.id;
    }

    /**
     * Sets the entity primary key.
     *
     * @param idIn The entity primary key.
     */
    public void setId(UUID idIn) {
        this.id = idIn;
    }


    /**
     * Returns the source agent object.
     *
     * @return The source agent object.
     */
    public Agent getAgent() {
        return this.agent;
    }

    /**
     * Sets the source agent object.
     *
     * @param agentIn The source agent object.
     */
    public void setAgent(Agent agentIn) {
        this.agent = agentIn;
    }

    /**
     * Returns true if Disk Safe is open. Same as getOpen().
     *
     * @return True if Disk Safe is open.
     */
    public Boolean isOpen() {
        // This returns the wrapper type. A null set through setOpen reaches callers, and unboxing
        // it throws.
        return getOpen();
    }

    /**
     * Returns true if Disk Safe is open.
     * <p/>
     * IMPORTANT NOTE: the Java bean flavor of this is 'get' and not 'is',
     * to be compatible with the default flavor in Hibernate.
     * <p/>
     *
     * @return True if Disk Safe is open.
     */
    public Boolean getOpen() {
        return this.open;
    }

    /**
     * Sets the flag indicating whether the Disk Safe is open.
     *
     * @param openIn True if Disk Safe is open.
     */
    public void setOpen(Boolean openIn) {
        this.open = openIn;
    }

    /**
     * True if enabled.
     * <p/>
     * IMPORTANT NOTE: the Java bean flavor of this is 'get' and not 'is',
     * to be compatible with the default flavor in Hibernate.
     *
     * @return True if enabled.
     */
    public Boolean getEnabled() {
        return this.enabled;
    }

    /**
     * Sets the flag indicating whether this disk safe destination is enabled.
     *
     * @param enabledIn True if enabled.
     */
    public void setEnabled(Boolean enabledIn) {
        this.enabled = enabledIn;
    }


    /**
     * Returns the optional description for this disk safe destination.
     *
     * @return The optional description for this disk safe destination.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the optional description for this disk safe destination.
     *
     * @param descriptionIn The description.
     */
    public void setDescription(String descriptionIn) {
        this.description = descriptionIn;
    }

    /**
     * Returns the Disk Safe path.
     *
     * @return The Disk Safe path.
     */
    public String getDiskSafePath() {
        return this.diskSafePath;
    }

    /**
     * Sets the Disk Safe path.
     *
     * @param diskSafePathIn The Disk Safe path.
     */
    public void setDiskSafePath(String diskSafePathIn) {
        this.diskSafePath = diskSafePathIn;
    }

    /**
     * Returns the Disk Safe path, prefixed with the volume path when a volume is set.
     *
     * @return The full Disk Safe path.
     */
    public String getFullDiskSafePath() {
        // With a volume at "/backups" and a disk safe path of "ds1", the result is "/backups/ds1".
        // A volume path that already ends in the separator gets no second one. Without a volume,
        // the disk safe path is returned unchanged.
        String parentDir = "";
        if (volume != null) {
            parentDir = volume.getVolumePath();
            // This uses the server's File.separator, not the agent's AgentOSType separator.
            if (!parentDir.endsWith(File.separator)) {
                parentDir = parentDir + File.separator;
            }
        }
        return parentDir + diskSafePath;
    }

    public File getDiskSafeFile() {
        // Only a File object is created. Nothing is checked on disk.
        return new File(getFullDiskSafePath());
    }


    /**
     * Returns whether the disk safe destination has been deleted.
     *
     * @return Whether the disk safe destination has been deleted.
     */
    public Boolean isDeleted() {
        // isDeleted and getDeleted read the same field, so both spellings always agree.
        return deleted;
    }

    /**
     * Returns whether the disk safe destination has been deleted.
     *
     * @return Whether the disk safe destination has been deleted.
     */
    public Boolean getDeleted() {
        return deleted;
    }

    /**
     * Sets whether the disk safe destination has been deleted.
     *
     * @param deleted Whether the disk safe destination has been deleted.
     */
    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Volume getVolume() {
        return volume;
    }

    public void setVolume(Volume volume) {
        this.volume = volume;
    }

    public Boolean usingVolume() {
        // True when the disk safe path is relative to a volume, as getFullDiskSafePath assumes.
        return volume != null;
    }


    public boolean equals(Object object) {
        if ((object == null) || !(object instanceof DiskSafePointer)) {
            return false;
        }
        // Equality is by ID, which matches hashCode below.
        return this.id.equals(((DiskSafePointer) object).getId());
    }

    public int hashCode() {
        // The hash comes from the ID. Changing the ID with setId while the pointer sits in a
        // hash-based collection leaves it in the wrong bucket.
        return this.id.hashCode();
    }

}
