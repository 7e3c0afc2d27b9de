/*
 * Integration tests that really start the server's service wrappers inside one JVM, where static
 * state lasts from test to test. Tomcat and Velocity keep their first configuration, so setUpClass
 * builds one shared web home and one template directory, and the tests run in name order. Each
 * test points ServiceWrapper at a fresh config directory and then writes property files into
 * GlobalUtil.configDir; this relies on setConfigDir updating that field, and restoreConfigDir puts
 * it back at the end. Helpers pick free ports, write files and persist sample entities between the
 * Hibernate start and the later starts.
 */
package com.dalralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.dalralin.backup.server.cache.NativeDiskCache;
import com.dalralin.backup.server.cache.NativeDiskCacheEntry;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.util.safe.ServiceRegistry;

/**
 * The wrappers that Main starts, in Main's order (without the task scheduler and the disk safes),
 * stopped in reverse. Velocity's runtime is static and ignores an init once one has succeeded, so
 * the failing starts run first (methods in name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
	/**
	 * Shared by all tests, since the web home and Velocity directory must outlive each test's own
	 * folder.
	 */
	@ClassRule
	public static TemporaryFolder classTemp = new TemporaryFolder();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Static so that a later test can add global-includes.vm to the directory Velocity was first
	 * initialised with.
	 */
	private static File velocityDir;

	/**
	 * Captured when the class loads, before any test changes it, so restoreConfigDir can put it
	 * back.
	 */
	private static String configDir = GlobalUtil.configDir;

	/**
	 * Derby's log goes to the temporary folder. Tomcat keeps the first web home of the JVM as its
	 * base, so both tests share one, with a web app of one page and the conf/web.xml that gives
	 * Tomcat its default servlet.
	 */
	@BeforeClass
	public static void setUpClass() throws Exception {
		System.setProperty("derby.stream.error.file", new File(classTemp.getRoot(), "derby.log").getPath());
		File home = classTemp.newFolder("web");
		new File(home, "webapps").mkdirs();
		// The web app is zk-web.war holding only index.html, whose body is the word served; the
		// HTTP and HTTPS tests fetch it.
		ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(home, "webapps/zk-web.war")));
		try {
			war.putNextEntry(new ZipEntry("index.html"));
			war.write("served".getBytes("UTF-8"));
			war.closeEntry();
		} finally {
			war.close();
		}
		new File(home, "conf").mkdirs();
		// Maps Tomcat's DefaultServlet to /, so index.html is served as a static file.
		write(new File(home, "conf/web.xml"), "<web-app><servlet><servlet-name>default</servlet-name>"
				+ "<servlet-class>org.apache.catalina.servlets.DefaultServlet</servlet-class></servlet>"
				+ "<servlet-mapping><servlet-name>default</servlet-name><url-pattern>/</url-pattern></servlet-mapping></web-app>");
		System.setProperty("web.home", home.getPath());

		// Velocity keeps the template path of its first init, so both tests share the directory,
		// which has no global-includes.vm until the second test copies in the one of conf.
		velocityDir = classTemp.newFolder("velocity");
		// The template renders Hello followed by the name in the context, for example Hello
		// server.
		write(new File(velocityDir, "greeting.vm"), "Hello $name");
		System.setProperty("velocity.dir", velocityDir.getPath());
	}

	@AfterClass
	public static void restoreConfigDir() {
		GlobalUtil.configDir = configDir;
	}

	/**
	 * Both failures must show up as StartupException and not as some other exception type.
	 */
	@Test
	public void aFailedStartEndsInStartupException() throws Exception {
		useConfigDir(temp.newFolder("conf"));
		try {
			// A new VelocityWrapper is built here and in the second test, unlike the singleton
			// wrappers.
			new VelocityWrapper().start();
			fail("Velocity started without global-includes.vm");
		} catch (StartupException expected) {
		}

		// Port 0 lets the OS pick a free port, and the socket stays bound so that Tomcat finds the
		// port taken.
		ServerSocket taken = new ServerSocket(0);
		try {
			writeWebProperties(taken.getLocalPort());
			TomcatWrapper tomcat = TomcatWrapper.getInstance();
			try {
				tomcat.start();
				fail("Tomcat started on a port already taken");
			} catch (StartupException expected) {
				// A failed start must leave the wrapper reporting that it has not started.
				assertFalse(tomcat.isStarted());
			} finally {
				// shutdown runs even after the failure, so the singleton is shut down before later
				// tests start it again.
				tomcat.shutdown();
			}
		} finally {
			// The blocking socket is closed only after Tomcat has given up on the port.
			taken.close();
		}
	}

	/**
	 * Starts the six wrappers one by one and asserts that each reports started. It then checks
	 * HTTP, Velocity templates and the native disk cache against the running services.
	 */
	@Test
	public void startsTheServicesInMainsOrderAndStopsThemInReverse() throws Exception {
		useConfigDir(temp.newFolder("conf"));
		// The port is released again before Tomcat binds it.
		int port = freePort();
		writeWebProperties(port);
		// Copies the real template from the project's conf directory, which works only when the
		// working directory is the project root; Files.copy throws if the target already exists.
		Files.copy(Paths.get("conf", "global-includes.vm"), new File(velocityDir, "global-includes.vm").toPath());
		File database = new File(temp.getRoot(), "server");
		File hibernateConfig = write(temp.newFile("hibernate.properties"),
				"hibernate.connection.url=jdbc:derby:" + database.getAbsolutePath().replace('\\', '/') + ";create=true\n");
		File storage = temp.newFolder("storage");

		DerbyWrapper.getInstance().setDataPath(temp.newFolder("derby").getPath());
		HibernateWrapper.getInstance().setConfigFilePath(hibernateConfig.getPath());
		// The registry is static and keeps its entries between tests, so a GeneralServiceImpl is
		// added at most once per JVM.
		if (!hasGeneralService()) {
			ServiceRegistry.register(new GeneralServiceImpl());
		}
		// The list follows Main's start order, and the finally block below stops them in reverse.
		List<Wrapper> wrappers = new ArrayList<Wrapper>();
		wrappers.add(DerbyWrapper.getInstance());
		wrappers.add(HibernateWrapper.getInstance());
		wrappers.add(ServiceWrapper.getInstance());
		wrappers.add(StorageCacheWrapper.getInstance());
		wrappers.add(TomcatWrapper.getInstance());
		wrappers.add(new VelocityWrapper());

		// Only wrappers whose start succeeded are collected, so the finally block shuts down just
		// those.
		List<Wrapper> started = new ArrayList<Wrapper>();
		try {
			for (Wrapper wrapper : wrappers) {
				wrapper.start();
				assertTrue(wrapper.getName(), wrapper.isStarted());
				started.add(wrapper);
				// Entities are persisted right after Hibernate starts, so the disk safe pointer
				// exists before the service and storage cache wrappers start; the cache check
				// below waits on that storage path.
				if (wrapper == HibernateWrapper.getInstance()) {
					persistAndReadBack(storage);
				}
			}

			// Plain HTTP to the shared web app on the port from web.properties, which must return
			// the war's single page.
			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
			assertEquals(200, http.getResponseCode());
			InputStream in = http.getInputStream();
			try {
				assertEquals("served", new String(in.readAllBytes(), "UTF-8"));
			} finally {
				in.close();
			}

			VelocityContext context = new VelocityContext();
			context.put("name", "server");
			StringWriter merged = new StringWriter();
			// Velocity's static runtime was initialised by VelocityWrapper, so the template is
			// resolved from velocityDir.
			Velocity.getTemplate("greeting.vm").merge(context, merged);
			assertEquals("Hello server", merged.toString());

			// The cache thread resolves the disk safe's path to its volume on one pass and reads
			// the volume on the next.
			NativeDiskCacheEntry entry = NativeDiskCache.getInstance().getCacheEntry(storage.getPath());
			// Waits at most about 15 seconds: 150 polls of 100 ms each.
			for (int i = 0; i < 150 && !entry.getLoaded(); i++) {
				Thread.sleep(100);
			}
			assertTrue(entry.getLoaded());
			long free = entry.getNativeDisk().getFreeBytes();
			// Free space must be positive and no larger than the capacity.
			assertTrue(free > 0 && free <= entry.getNativeDisk().getCapacityBytes());
		} finally {
			// Reversed, so the last one started is stopped first: Velocity first and Derby last.
			Collections.reverse(started);
			for (Wrapper wrapper : started) {
				wrapper.shutdown();
			}
		}
	}

	/**
	 * The cache thread resolves the paths of disk safes while DiskSafeFacade removes another, on
	 * another volume, so that its removal looks through every path.
	 */
	@Test
	public void theNativeDiskCacheTakesPathsFromTwoThreadsAtOnce() throws Exception {
		final NativeDiskCache cache = NativeDiskCache.getInstance();
		// A one-element array lets the anonymous thread hand back a throwable, which is checked
		// after join.
		final Throwable[] failure = new Throwable[1];
		Thread resolver = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 3000; i++) {
						// 3000 distinct paths under temp, each giving a new cache entry.
						cache.getCacheEntry(new File(temp.getRoot(), "safe " + i).getPath());
					}
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		resolver.start();
		try {
			// The main thread keeps adding and removing one path on /proc for as long as the
			// resolver runs, so both threads use the cache at the same time.
			while (resolver.isAlive()) {
				cache.getCacheEntry("/proc/safe");
				cache.removeCacheEntry("/proc/safe");
			}
		} finally {
			// join comes first so the cleanup does not overlap the resolver; the 3000 entries are
			// then removed so later tests see the cache without them.
			resolver.join();
			for (int i = 0; i < 3000; i++) {
				cache.removeCacheEntry(new File(temp.getRoot(), "safe " + i).getPath());
			}
		}
		assertNull(failure[0]);
	}

	/** The SSL connector opens its keystore with the password that web.properties gives. */
	@Test
	public void tomcatServesHttpsWithTheKeystorePasswordOfItsSettings() throws Exception {
		useConfigDir(temp.newFolder("conf"));
		File keystore = new File(temp.getRoot(), "keystore");
		// Runs the JDK's keytool to create a JKS keystore with a self-signed RSA key under the
		// alias tomcat; the store and the key share the password that web.properties passes on.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "web-secret", "-keypass", "web-secret")
				.inheritIO().start();
		// Exit code 0 means that keytool wrote the keystore.
		assertEquals(0, keytool.waitFor());
		int port = freePort();
		// HTTP is off and only the SSL connector listens, so a 200 can come only if the keystore
		// opened with that password.
		write(new File(GlobalUtil.configDir, "web.properties"), "http.enabled=false\nssl.enabled=true\nssl.port=" + port
				+ "\nssl.keystore.path=" + keystore.getPath() + "\nssl.keystore.password=web-secret\n");
		TomcatWrapper tomcat = TomcatWrapper.getInstance();
		try {
			tomcat.start();
			// A trust manager that accepts any chain, because the self-signed certificate has no
			// trusted issuer.
			SSLContext trustAll = SSLContext.getInstance("TLS");
			trustAll.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			HttpsURLConnection https = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/index.html").openConnection();
			https.setSSLSocketFactory(trustAll.getSocketFactory());
			https.setHostnameVerifier((host, session) -> true);
			assertEquals(200, https.getResponseCode());
		} finally {
			tomcat.shutdown();
		}
	}

	/**
	 * Checks entity round trips through the newly started Hibernate. An agent is found by id and
	 * equals the original, and a user with a hashed password and the ADMIN authority is found by
	 * user name. Finally a disk safe pointer tied to the agent is stored.
	 */
	private static void persistAndReadBack(File storage) throws Exception {
		Agent agent = new Agent("agent.example", 1167);
		agent.setDescription("agent");
		EntityManagerFacade.persist(agent);
		Agent readAgent = EntityManagerFacade.find(Agent.class, agent.getId());
		assertEquals("agent.example", readAgent.getHostname());
		// A set of the two holding one element shows that equals and hashCode treat the agent read
		// back as the same entity.
		assertEquals(1, new HashSet<Agent>(Arrays.asList(agent, readAgent)).size());

		User user = new User();
		user.setUsername("admin");
		user.setPassword(UserFacade.hashPassword("secret"));
		user.setEnabled(true);
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new Authority(user, Authority.AllowedAuthority.ADMIN.getRoleName()));
		user.setGrantedAuthorities(authorities);
		EntityManagerFacade.merge(user);
		User read = EntityManagerFacade.getSingleResultForQueryParameter(User.class,
				new QueryParameter<String>("username", "username", "admin", QueryComparisonOperator.EQUAL));
		assertNotNull(read);
		// This relies on hashPassword giving the same output for the same input.
		assertEquals(UserFacade.hashPassword("secret"), read.getPassword());
		// Only the first authority is checked, and the user was given just one.
		assertEquals(Authority.AllowedAuthority.ADMIN.getRoleName(), read.getGrantedAuthorities().iterator().next().getRoleName());

		// A closed disk safe on the test's directory, whose volume the native disk cache watches.
		DiskSafePointer pointer = new DiskSafePointer();
		pointer.setAgent(agent);
		pointer.setDescription("disk safe");
		pointer.setDiskSafePath(storage.getPath());
		pointer.setOpen(false);
		EntityManagerFacade.persist(pointer);
	}

	/**
	 * Scans a copy of the registry for any GeneralServiceImpl.
	 */
	private static boolean hasGeneralService() {
		for (Wrapper service : ServiceRegistry.getServices()) {
			if (service instanceof GeneralServiceImpl) {
				return true;
			}
		}
		return false;
	}

	private void useConfigDir(File conf) {
		// The path is passed with a trailing separator; after this the tests write into
		// GlobalUtil.configDir.
		ServiceWrapper.getInstance().setConfigDir(conf.getPath() + File.separator);
	}

	private void writeWebProperties(int port) throws Exception {
		// Enables only the plain HTTP connector, on the given port.
		write(new File(GlobalUtil.configDir, "web.properties"), "http.enabled=true\nhttp.port=" + port + "\n");
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS choose a port; the socket is closed before returning, so the port is
		// free but not reserved.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/**
	 * FileWriter writes with the platform's default charset; the file is returned so the call can
	 * be used as an argument.
	 */
	private static File write(File file, String text) throws Exception {
		Writer out = new FileWriter(file);
		try {
			out.write(text);
		} finally {
			out.close();
		}
		return file;
	}
}
