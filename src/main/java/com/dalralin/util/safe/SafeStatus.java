/*
 * Read accessors for a status object: enabled, active, read-only and compressed flags, a sequence,
 * a UUID, a length, and a feature looked up by a long flag.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

public interface SafeStatus
{
	public boolean isEnabled();
	public CDP3Feature getFeature(long flag);
	public long getSequence();
	public UUID getUuid();
	public long getLength();
	public boolean isActive();
	public boolean isReadOnly();
	public boolean isCompressed();
}
