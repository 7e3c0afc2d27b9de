/*
 * Gives each test a new unencrypted disk safe in a temporary folder holding one finished, saved
 * recovery point, and returns and closes the safe afterwards. One test merges that point away, the
 * other restores its top directory through AgentRestoreFilesWorker to a StandInAgent, which writes
 * under the alternate location.
 */
package com.dalralin.backup.server.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import agent.StandInAgent;

import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointState;
import com.dalralin.backup.server.task.FileRestoreSpec;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workers that read a disk safe's recovery point: merging one away, restoring from one.
 */
public class DiskSafeWorkersTest {
	@ClassRule
	public static TemporaryFolder logDir = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;
	private DiskSafeMetaData dsmd;
	private Long rpID;

	@BeforeClass
	public static void keepDerbyLogInTemporaryFolder() {
		// Set once before any test opens a safe, so Derby writes its log into the class-wide
		// temporary folder.
		System.setProperty("derby.stream.error.file", new File(logDir.getRoot(), "derby.log").getPath());
	}

	@Before
	public void newRecoveryPoint() throws Exception {
		dir = new File(tmp.getRoot(), "safe");
		dsmd = DiskSafeManager.getInstance().createDiskSafe(dir, EncryptionType.NONE);
		RecoveryPoint rp = dsmd.newRecoveryPoint(RecoveryPoint.OSType.LINUX);
		rpID = rp.getId();
		// The point is finished, saved and closed here, keeping only its id; the restore test
		// reopens it for reading.
		rp.backupFinished();
		rp.save();
		rp.close();
	}

	@After
	public void closeDiskSafe() throws Exception {
		DiskSafeManager.getInstance().returnDiskSafe(dir, dsmd);
		DiskSafeManager.getInstance().closeDiskSafe(dir);
	}

	@Test
	public void mergedRecoveryPointIsGone() throws Exception {
		MergedRecoveryPoint merged = new MergedRecoveryPoint(null, rpID);
		new MergeRecoveryPointWorker(null, dsmd, merged).run();
		assertEquals(MergedRecoveryPointState.MERGED, merged.getState());
		assertFalse(dsmd.getRecoveryPointIDs().contains(rpID));
	}

	@Test
	public void restoreIsWrittenUnderTheAlternateLocation() throws Exception {
		// The image stays empty: the restore needs the agent only to write files, and an Agent
		// with no kept key accepts whatever key the agent presents.
		StandInAgent standIn = new StandInAgent(0, tmp.newFile("disk.img"), StandInAgent.newKeys());
		new Thread(standIn).start();
		RecoveryPoint rp = dsmd.openRecoveryPointForReading(rpID);
		try {
			File alternate = tmp.newFolder("alternate");
			FileRestoreSpec spec = new FileRestoreSpec();
			spec.setUseAlternateLocation(true);
			spec.setAlternateLocation(alternate.getPath());
			// The recovery point's top directory: the mount points of its devices.
			spec.setSourceToDestPaths(Collections.singletonMap(Collections.<String>emptyList(), Arrays.asList("restored")));
			AgentRestoreFilesWorker worker = new AgentRestoreFilesWorker(null, spec, null,
					new AgentSocketChannel(new Agent("127.0.0.1", standIn.getPort())), false, rp);
			worker.run();
			assertEquals(IAgentWorker.WorkerState.SUCCESS, worker.getWorkerState());
			// StandInAgent answers REQUEST_FINISHED only when every write succeeded, and creates
			// directory entries with mkdirs below the request's destination.
			assertTrue(new File(alternate, "restored").isDirectory());
		} finally {
			rp.close();
			standIn.close();
		}
	}
}
