/*
 * Integration test of DiskSafeWrapper's start and shutdown against a real Derby database, which
 * HibernateWrapper opens anew for each test. It creates a disk safe holding one recovery point and
 * closes it, then records the safe as open in the database. After that it checks that starting the
 * wrapper leaves no recovery points and that shutdown closes the safe's metadata.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.DiskSafePointer;

public class DiskSafeWrapperTest {
	/**
	 * A class-level folder, so the Derby log path set once before all tests stays valid
	 * throughout.
	 */
	@ClassRule
	public static TemporaryFolder logDir = new TemporaryFolder();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String serverDbUrl;

	@BeforeClass
	public static void keepDerbyLogInTemporaryFolder() {
		// Set before any test boots Derby, which reads this property when it starts.
		System.setProperty("derby.stream.error.file", new File(logDir.getRoot(), "derby.log").getPath());
	}

	@Before
	public void startServerDatabase() throws Exception {
		// A fresh database directory for each test, since temp is a new folder for every test.
		serverDbUrl = "jdbc:derby:" + new File(temp.getRoot(), "server").getAbsolutePath();
		File config = temp.newFile("hibernate.properties");
		Writer out = new FileWriter(config);
		try {
			// create=true makes Derby create the empty database on the first connection.
			out.write("hibernate.connection.url=" + serverDbUrl + ";create=true\n");
		} finally {
			out.close();
		}
		HibernateWrapper.getInstance().setConfigFilePath(config.getPath());
		HibernateWrapper.getInstance().start();
	}

	@After
	public void stopServerDatabase() throws Exception {
		HibernateWrapper.getInstance().shutdown();
		try {
			// Shutting the database down by URL releases its files before the temporary folder is
			// deleted.
			DriverManager.getConnection(serverDbUrl + ";shutdown=true");
		} catch (SQLException shutDown) {
			// Derby reports a database that shut down as an exception
		}
	}

	@Test
	public void startOpensTheOpenDiskSafesAndCleansUpUnfinishedRecoveryPoints() throws Exception {
		DiskSafeManager manager = DiskSafeManager.getInstance();
		File dir = new File(temp.getRoot(), "safe");
		DiskSafeMetaData meta = manager.createDiskSafe(dir, EncryptionType.NONE);
		// A recovery point that is closed at once; the count of 0 checked below expects start to
		// have removed it.
		meta.newRecoveryPoint(RecoveryPoint.OSType.LINUX).close();
		manager.returnDiskSafe(dir, meta);
		// Closed here so that wrapper.start has to open it again from the pointer persisted below.
		manager.closeDiskSafe(dir);

		DiskSafePointer pointer = new DiskSafePointer();
		pointer.setDiskSafePath(dir.getAbsolutePath());
		pointer.setDescription("safe");
		// Marked open in the database, as the test expects start to open open safes.
		pointer.setOpen(true);
		EntityManagerFacade.persist(pointer);

		DiskSafeWrapper wrapper = DiskSafeWrapper.getInstance();
		wrapper.start();
		assertTrue(wrapper.isStarted());
		// Borrowed through openDiskSafe and handed back with returnDiskSafe, the same pairing used
		// at creation.
		meta = manager.openDiskSafe(dir);
		try {
			assertEquals(Long.valueOf(0), meta.getRecoveryPointCount());
		} finally {
			manager.returnDiskSafe(dir, meta);
		}
		wrapper.shutdown();
		// meta still refers to the instance borrowed above, so this checks that shutdown closed
		// it.
		assertFalse(meta.isOpen());
	}
}
