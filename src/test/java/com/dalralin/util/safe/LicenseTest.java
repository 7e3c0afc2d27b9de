/*
 * Starts ServiceWrapper with a registered GeneralServiceImpl over an empty temporary config
 * directory and checks that, without a licence, FeatureGate stays disabled and a failed activation
 * writes nothing there; it also checks SessionKey's refusal of a small key and the activation
 * proxy's handling of Object methods.
 */
package com.dalralin.util.safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalralin.GeneralServiceImpl;
import com.dalralin.GlobalUtil;
import com.dalralin.ServiceWrapper;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.key.Activation;

public class LicenseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void withoutLicenceTheGateStaysShutAndActivationWritesNothing() throws Exception {
		// GlobalUtil.configDir is static state shared across tests, so the old value is put back
		// in finally.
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
			// An empty directory shows the failed activation left no licence or other file behind.
			assertEquals(0, configDir.list().length);
			assertEquals(0, LicenseStore.getInstance().getLicenseCount());
			assertTrue(gate.isDisabled());
		} finally {
			services.shutdown();
			GlobalUtil.configDir = savedConfigDir;
		}
	}

	@Test
	public void aSessionKeyShorterThan128BitsIsRefusedForItsSize() throws Exception {
		try {
			new SessionKey(1, 64);
			fail("a 64-bit session key was made");
		} catch (CryptoException e) {
			// The exception's only variable argument is the refused size in bits.
			assertArrayEquals(new Object[] { 64 }, e.getVarArgs());
		}
	}

	/** The activation client's proxy answers Object's methods itself once its factory is set up. */
	@Test
	public void anInitializedProxyAnswersObjectMethodsItself() {
		XmlRpcProxyFactory factory = new XmlRpcProxyFactory(new XmlRpcClient());
		factory.setInitialized(true);
		Activation activation = (Activation) factory.createProxy(Activation.class);
		assertNotNull(activation.toString());
		assertEquals(activation.hashCode(), activation.hashCode());
	}
}
