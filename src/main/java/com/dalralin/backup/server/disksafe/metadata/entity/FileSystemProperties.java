/*
 * Stores a file system's reported size figures and mount points as an entity with a generated id.
 * The mount points are an eagerly loaded element collection, and the list getters sort them so the
 * primary mount point is the same whatever order the set holds. Device.isMounted and the recovery
 * point's mount lookups both depend on that set.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.CollectionOfElements;

/**
 * What the agent reported about the file system on a device: its block size, its number of blocks
 * and of allocated blocks, and where it is mounted.
 */
@Entity
public class FileSystemProperties implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue
	private Long id;

	@Column
	private Integer blockSize;

	@Column
	private Long numberOfBlocks;

	@Column
	private Long allocatedBlocks;

	/**
	 * Loaded eagerly with the entity, so the mount point getters need no further query; each entry
	 * holds up to 4096 characters.
	 */
	@CollectionOfElements(fetch = FetchType.EAGER)
	@Column(length = 4096)
	private Set<String> mountPoints = new HashSet<String>();

	protected FileSystemProperties() {
	}

	public FileSystemProperties(Integer blockSize, Long numberOfBlocks, Long allocatedBlocks, Set<String> mountPoints) {
		this.blockSize = blockSize;
		this.numberOfBlocks = numberOfBlocks;
		this.allocatedBlocks = allocatedBlocks;
		// Copied, so later changes to the caller's set do not reach the entity; a null set fails
		// here.
		this.mountPoints = new HashSet<String>(mountPoints);
	}

	public Integer getBlockSize() {
		return blockSize;
	}

	public Long getNumberOfBlocks() {
		return numberOfBlocks;
	}

	public void setNumberOfBlocks(Long numberOfBlocks) {
		this.numberOfBlocks = numberOfBlocks;
	}

	public Long getAllocatedBlocks() {
		return allocatedBlocks;
	}

	public void setAllocatedBlocks(Long allocatedBlocks) {
		this.allocatedBlocks = allocatedBlocks;
	}

	public Set<String> getMountPoints() {
		// Returns the live set, not a copy, so changes to it are changes to the entity.
		return mountPoints;
	}

	/** The mount points in order. */
	public List<String> getMountPointsList() {
		List<String> list = new ArrayList<String>(mountPoints);
		// Sorted by natural string order: {"/home", "/"} gives ["/", "/home"].
		Collections.sort(list);
		return list;
	}

	/** The first mount point in order, null when the file system is not mounted. */
	public String getPrimaryMountPoint() {
		List<String> list = getMountPointsList();
		// Sorting makes the choice stable: with "/boot" and "/" mounted, "/" is primary.
		return list.isEmpty() ? null : list.get(0);
	}
}
