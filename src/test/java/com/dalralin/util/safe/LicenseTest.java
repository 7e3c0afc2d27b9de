package com.dalralin.util.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalralin.GeneralServiceImpl;
import com.dalralin.GlobalUtil;
import com.dalralin.ServiceWrapper;
import com.dalralin.backup.server.om.uuid.UUID;

public class LicenseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void withoutLicenceTheGateStaysShutAndActivationWritesNothing() throws Exception {
		String savedConfigDir = GlobalUtil.configDir;
		File configDir = tmp.newFolder("conf");
		ServiceRegistry.register(new GeneralServiceImpl());
		ServiceWrapper services = ServiceWrapper.getInstance();
		services.setConfigDir(configDir.getPath() + File.separator);
		services.start();
		try {
			assertTrue(services.isStarted());
			assertEquals(0, LicenseStore.getInstance().getLicenseCount());
			FeatureGate gate = FeatureGate.getInstance();
			assertTrue(gate.isDisabled());
			assertNotNull(gate.getDisabledReason());
			assertFalse(gate.isLicenseValid());

			try {
				new LicenseActivator().activate(UUID.randomUUID().toString(), "admin@localhost", 1L);
				fail("activated without a licence server");
			} catch (Exception e) {
				// the activation host's property name is hidden: System.getProperty("") refuses it
			}
			assertEquals(0, configDir.list().length);
			assertEquals(0, LicenseStore.getInstance().getLicenseCount());
			assertTrue(gate.isDisabled());
		} finally {
			services.shutdown();
			GlobalUtil.configDir = savedConfigDir;
		}
	}
}
