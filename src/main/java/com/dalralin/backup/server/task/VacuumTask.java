/*
 * Walks every non-removed device of the disk safe and vacuums each one through a VacuumHandle,
 * logging the device before and the freed page count after. Errors are caught per device, so the
 * loop goes on to the next one, and once the disk safe is open it is always returned in the
 * finally.
 */
package com.dalralin.backup.server.task;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.VacuumHandle;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;

/**
 * Vacuums the block store of each device of the disk safe, giving its free pages back to the
 * file system. A device that fails is alerted and the others are still vacuumed.
 */
public class VacuumTask extends BaseDiskSafeTask {
	private static final long serialVersionUID = 1L;

	@I18NMessage("Errors encountered while vacuuming the disk safe")
	public static final String ERRORS_ENCOUNTERED_WHILE_VACUUMING = "Alerts.Main.errors-encountered-while-vacuuming";
	@I18NMessage("Could not vacuum device {0}")
	public static final String COULD_NOT_VACUUM_DEVICE = "Errors.Main.could-not-vacuum-device";
	@I18NMessage("Vacuuming device {0}")
	public static final String VACUUMING_DEVICE = "Messages.Main.vacuuming-device";
	@I18NMessage("Vacuumed device {0}: {1} pages freed")
	public static final String VACUUMED_DEVICE = "Messages.Main.vacuumed-device";

	public VacuumTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	public void run() throws InterruptedException {
		setUp();
		if (!openDiskSafe()) {
			return;
		}
		try {
			for (Device device : dsmd.getNonremovedDevices()) {
				// Checked before each device, so a cancel stops the run between devices.
				checkInterrupt();
				setRunningStatusAndLogInfo(VACUUMING_DEVICE, device.getUniqueID());
				try {
					VacuumHandle handle = dsmd.startVacuum(device.getUniqueID());
					// Passes checkInterrupt as a callback, so the vacuum itself can react to a
					// cancel while it works.
					handle.vacuum(this::checkInterrupt);
					info(VACUUMED_DEVICE, device.getUniqueID(), handle.getPagesVacuumed());
				} catch (MetaDataException e) {
					// Both failure types are reported alike with the device's id, and the loop
					// moves on to the next device.
					assureAlertErrorWithException(e, ERRORS_ENCOUNTERED_WHILE_VACUUMING, COULD_NOT_VACUUM_DEVICE, device.getUniqueID());
				} catch (BlockStoreException e) {
					assureAlertErrorWithException(e, ERRORS_ENCOUNTERED_WHILE_VACUUMING, COULD_NOT_VACUUM_DEVICE, device.getUniqueID());
				}
			}
		} finally {
			returnDiskSafe();
		}
	}
}
