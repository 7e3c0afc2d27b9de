package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;

/**
 * Hibernate mapped agent information.
 */
@Entity
public class Agent implements BaseEntity<UUID>, Serializable {

    /**
     * Serial version.
     */
    static final long serialVersionUID = 1L;

    /**
     * The path separator used for each agent OS type. UNKNOWN falls back to "/", the same as
     * LINUX.
     */
    public enum AgentOSType {
        UNKNOWN("/"),
        WINDOWS("\\"),
        LINUX("/");

        private String pathSeparator;

        private AgentOSType(String pathSeparator) {
            this.pathSeparator = pathSeparator;
        }

        public String getPathSeparator(){
            return this.pathSeparator;
        }
    }

    /*
     * Agent Addon bit flag for MySQL support
     */
    public static final Integer MYSQL_ADDON_ENABLED = 0x01;

    /**
     * The agent primary key.
     */

    @EmbeddedId
    @AttributeOverrides({
            // The UUID key is stored as two columns, agentIDLeast and agentIDMost. The join
            // columns below and in DiskSafePointer use these same names, so renaming one means
            // renaming all of them.
            @AttributeOverride(name = "leastSignificantBits", column = @Column(name = "agentIDLeast")),
            @AttributeOverride(name = "mostSignificantBits", column = @Column(name = "agentIDMost"))
    })
    private UUID id;

    /**
     * The agent hostname.
     */
    @Column(nullable = false)
    private String hostname;

    /**
     * The agent description.
     */
    @Column(nullable = false, unique = true)
    private String description;

    /**
     * The agent port number.
     */
    @Column(nullable = false)
    private Integer portNumber = 1167;

    /**
     * The collection of disk safe destinations.
     */
    @OneToMany
    @JoinColumns({
            // There is no cascade here, so saving or deleting an agent leaves its disk safe
            // pointers alone. The nullable join columns let a pointer exist without an agent.
            @JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast", nullable = true),
            @JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost", nullable = true)
    })
    private Collection<DiskSafePointer> diskSafePointerCollection = new HashSet<DiskSafePointer>();

    /**
     * The agent owns its group permissions. Every operation cascades to them, and a permission
     * removed from this collection is deleted as an orphan.
     */
    @OneToMany(cascade = {CascadeType.ALL})
    @Cascade(value = {org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @JoinColumns({
            @JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast"),
            @JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost")
    }
    )
    protected Collection<GroupAgentPermission> groupAgentPermissions = new HashSet<GroupAgentPermission>();

    /**
     * User permissions follow the same ownership rules as group permissions.
     */
    @OneToMany(cascade = {CascadeType.ALL})
    @Cascade(value = {org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @JoinColumns({
            @JoinColumn(name = "agentIDLeast", referencedColumnName = "agentIDLeast"),
            @JoinColumn(name = "agentIDMost", referencedColumnName = "agentIDMost")
    }
    )
    protected Collection<UserAgentPermission> userAgentPermissions = new HashSet<UserAgentPermission>();

    /**
     * The RSA modulus
     */
    @Column
    private byte[] modulus;

    /**
     * The RSA public exponent
     */
    @Column
    private Long publicExponent;

    /*
     * This controls which path style to use (e.g. / or \)
     * Default is to not set the style
     */
    @Column
    private AgentOSType agentOSType = AgentOSType.UNKNOWN;

    /*
     * Bitset for additional agent addons we support (e.g. MySQL)
     */
    @Column
    private Integer addOnFlags = Integer.valueOf(0);

    /**
     * Default constructor.
     */
    public Agent() {
        // Passing null makes the ID constructor generate a random UUID, so every agent built here
        // has a non-null key.
        this((UUID) null);
    }

    /**
     * ID constructor; a random ID is generated when none is given.
     *
     * @param agentID The agent ID.
     */
    public Agent(UUID agentID) {
        // A supplied ID is kept as given. Only a missing one is replaced with a random UUID.
        if (agentID == null) {
            agentID = UUID.randomUUID();
        }
        this.id = agentID;
    }

    /**
     * Hostname constructor.
     *
     * @param hostnameIn The hostname.
     */
    public Agent(String hostnameIn) {
        this((UUID) null);
        // The description stays null here, but its column is non-null and unique. It must be set,
        // and differ from every other agent's, before the entity is saved.
        setHostname(hostnameIn);
    }

    /**
     * Constructor by elements.
     *
     * @param hostnameIn   The hostname.
     * @param portNumberIn The port number.
     */
    public Agent(String hostnameIn, Integer portNumberIn) {
        this(hostnameIn);
        // The port goes through setPortNumber, so an out-of-range value makes this constructor
        // throw.
        setPortNumber(portNumberIn);
    }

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
     * Returns the agent hostname.
     *
     * @return The agent hostname.
     */
    public String getHostname() {
        return this.hostname;
    }

    /**
     * Sets the agent hostname.
     *
     * @param hostnameIn The agent hostname.
     */
    public void setHostname(String hostnameIn) {
        this.hostname = hostnameIn;
    }

    /**
     * Returns the agent description.
     *
     * @return The agent description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Sets the agent description.
     *
     * @param descriptionIn The agent description.
     */
    public void setDescription(String descriptionIn) {
        this.description = descriptionIn;
    }

    /**
     * Returns the agent port number.
     *
     * @return The agent port number.
     */
    public Integer getPortNumber() {
        return this.portNumber;
    }

    /**
     * Returns the agent port number formatted without grouping.
     *
     * @return The agent port number as a string.
     */
    public String getPortNumberString() {
        // Grouping is off so that, for example, 1167 renders as "1167" rather than "1,167" in
        // locales that group thousands.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        return nf.format(this.portNumber.longValue());
    }

    /**
     * Sets the agent port number.
     *
     * @param portNumberIn The agent port number.
     */
    public void setPortNumber(Integer portNumberIn) {
        // The accepted range is 1 to 65535 inclusive. Anything outside it throws
        // IllegalArgumentException, and a null argument throws NullPointerException from
        // intValue().
        if ((portNumberIn.intValue() < 1) || (portNumberIn.intValue() > 65535)) {
            throw new IllegalArgumentException("Invalid port number");
        }
        this.portNumber = portNumberIn;
    }

    /**
     * Returns the agent collection of disk safe destinations.
     *
     * @return The agent collection of disk safe destinations.
     */
    public Collection<DiskSafePointer> getDiskSafePointerCollection() {
        return this.diskSafePointerCollection;
    }

    /**
     * Sets the agent collection of disk safe destinations.
     *
     * @param diskSafePointerCollectionIn The agent collection of disk safe destinations.
     */
    public void setDiskSafePointerCollection(Collection<DiskSafePointer> diskSafePointerCollectionIn) {
        this.diskSafePointerCollection = diskSafePointerCollectionIn;
    }

    public BigInteger getModulus() {
        // The modulus is stored as the two's-complement bytes from toByteArray(), which this
        // constructor reads back with sign and value intact. Each call builds a new BigInteger.
        return this.modulus == null ? null : new BigInteger(this.modulus);
    }

    public void setModulus(BigInteger mod) {
        this.modulus = mod == null ? null : mod.toByteArray();
    }

    public Long getPublicExponent() {
        return this.publicExponent;
    }

    public void setPublicExponent(Long e) {
        this.publicExponent = e;
    }

    /**
     * A public key counts as present only when both the modulus and the exponent are stored.
     */
    public boolean hasPublicKey() {
        return (this.modulus != null) && (this.publicExponent != null);
    }

    public AgentOSType getAgentOSType(){
        return this.agentOSType;
    }

    public void setAgentOSType(AgentOSType agentOSType){
        this.agentOSType = agentOSType;
    }

    /**
     * A stored null is turned into 0 on first read, so callers never receive null.
     */
    public Integer getAddOnFlags() {
        if (this.addOnFlags == null) {
            this.addOnFlags = 0;
        }
        return addOnFlags;
    }

    /**
     * Null is stored as 0, so addOnFlags is non-null after any call to this setter.
     */
    public void setAddOnFlags(Integer addOnFlags) {
        if (addOnFlags != null) {
            this.addOnFlags = addOnFlags;
        } else {
            this.addOnFlags = 0;
        }
    }

    public boolean isMySQLAddOnEnabled() {
        if (this.addOnFlags == null) {
            this.addOnFlags = 0;
        }
        // Tests bit 0x01. For example, flags 3 give true and flags 2 give false.
        return (MYSQL_ADDON_ENABLED & addOnFlags) > 0;
    }

    /**
     * This is the bean-style 'get' spelling and reports the same value as isMySQLAddOnEnabled.
     */
    public boolean getMySQLAddOnEnabled() {
        return this.isMySQLAddOnEnabled();
    }

    public void setMySQLAddOnEnabled(boolean mySQLAddOnEnabled) {
        if (addOnFlags == null) {
            addOnFlags = 0;
        }
        // Only the MySQL bit changes and other add-on bits are kept. For example, enabling on 6
        // gives 7, and disabling on 7 gives 6.
        if (mySQLAddOnEnabled) {
            addOnFlags |= MYSQL_ADDON_ENABLED;
        } else {
            addOnFlags &= ~MYSQL_ADDON_ENABLED;
        }
    }

    public Collection<GroupAgentPermission> getGroupAgentPermissions() {
        return groupAgentPermissions;
    }

    public void setGroupAgentPermissions(Collection<GroupAgentPermission> groupAgentPermissions) {
        this.groupAgentPermissions = groupAgentPermissions;
    }

    public Collection<UserAgentPermission> getUserAgentPermissions() {
        return userAgentPermissions;
    }

    public void setUserAgentPermissions(Collection<UserAgentPermission> userAgentPermissions) {
        this.userAgentPermissions = userAgentPermissions;
    }

    /**
     * Overridden equals for Agent class.
     *
     * @param obj Another Agent instance.
     * @return True only if this.id equals obj.id.
     */
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof Agent)) {
            return false;
        }
        // Equality is by ID only. If setId was given null, this line throws NullPointerException.
        return this.id.equals(((Agent) obj).getId());
    }

    /**
     * By ID, as equals.
     */
    public int hashCode() {
        return this.id.hashCode();
    }
}
