/*
 * Exercises the disk-safe lifecycle kept by the singleton DiskSafeManager. A disk safe is created
 * in a directory, used through its DiskSafeMetaData, handed back with returnDiskSafe and then
 * destroyed. One test checks that a Blowfish-encrypted safe accepts only its current password once
 * that password is changed. The other checks that a non-empty directory is refused for both
 * creation and opening, with no reference left counted and no metadata directory left behind.
 */
package com.dalralin.backup.server.disksafe.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;

public class DiskSafeManagerTest {
	@ClassRule
	public static TemporaryFolder logDir = new TemporaryFolder();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void keepDerbyLogInTemporaryFolder() {
		// Set before any disk safe boots its Derby database, so the error log is written into the
		// class-wide temporary folder.
		System.setProperty("derby.stream.error.file", new File(logDir.getRoot(), "derby.log").getPath());
	}

	/**
	 * Both tests share one manager instance, so every created or opened safe is paired with
	 * returnDiskSafe to bring its reference count back down.
	 */
	private final DiskSafeManager manager = DiskSafeManager.getInstance();

	@Test
	public void encryptedDiskSafeTakesOnlyItsPassword() throws Exception {
		File dir = new File(temp.getRoot(), "encrypted");
		DiskSafeMetaData meta = manager.createDiskSafe(dir, EncryptionType.BLOWFISH);
		try {
			// A 16-byte ASCII key and the first password set up encryption; every password check
			// below depends on this call having run first.
			meta.encryptionInit("0123456789abcdef".getBytes("US-ASCII"), "first");
			assertTrue(meta.checkPassword("first"));
			assertFalse(meta.checkPassword("wrong"));
			meta.changePassword("first", "second");
			assertFalse(meta.checkPassword("first"));
			meta.decryptUsingPassword("second");
			try {
				// "first" was replaced by "second", so this change has to be refused with the
				// INCORRECT_PASSWORD key.
				meta.changePassword("first", "third");
				fail("the password was changed with a wrong old password");
			} catch (MetaDataException e) {
				assertEquals(DiskSafeMetaData.INCORRECT_PASSWORD, e.getMsgKey());
			}
		} finally {
			// The reference is handed back even when an assertion fails, and destroyDiskSafe runs
			// only after that.
			manager.returnDiskSafe(dir, meta);
		}
		manager.destroyDiskSafe(dir);
	}

	@Test
	public void directoryThatIsNotEmptyIsNeitherMadeNorOpenedAsADiskSafe() throws Exception {
		File dir = temp.newFolder("full");
		new File(dir, "file").createNewFile();
		try {
			manager.createDiskSafe(dir, EncryptionType.NONE);
			fail("a disk safe was created in a directory that is not empty");
		} catch (MetaDataException e) {
			assertEquals(DiskSafeMetaData.DIRECTORY_IS_NOT_EMPTY, e.getMsgKey());
		}
		try {
			manager.openDiskSafe(dir);
			fail("a directory without metadata was opened as a disk safe");
		} catch (MetaDataException e) {
			// A failed open must not leave a reference counted against the directory.
			assertEquals(0, manager.getReferenceCount(dir));
		}
		assertFalse(new File(dir, DiskSafeMetaData.METADATA_DIR).exists());
	}
}
