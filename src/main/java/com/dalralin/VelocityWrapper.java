/*
 * Configures the process-wide Velocity engine. The constructor reads the cache flag and the
 * default output encoding from the server properties and keeps the field defaults if that read
 * fails. start, or startTestPrep in tests, builds a Properties set and calls Velocity.init.
 * Templates load through a resource loader named web, from the velocity.dir directory (default
 * ./conf) or from ./templates in the test variant. The started flag turns repeated start calls
 * into no-ops.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.velocity.VelocityLogger;

import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * 
 * Implementation of the class that wraps Velocity 
 * 
 */
public class VelocityWrapper implements Wrapper {

	private static final String NAME = "Velocity Service";

	/**
	 * Created eagerly when the class loads, so its constructor reads the server properties the
	 * first time the class is used.
	 */
	private static final VelocityWrapper Instance = new VelocityWrapper();

	private Boolean started = false;

	public final String VELOCITY_LOGGER = VelocityLogger.class.getName();

	public String defaultVelocityOutputEncoding = "ISO-8859-1";

	public boolean VELOCITY_CACHE = true;

	public final String VELOCITY_LOADER_CLASS = "org.apache.velocity.runtime.resource.loader.FileResourceLoader";


	/**
	 * Read once, at construction, from the velocity.dir system property.
	 */
	public final String VELOCITY_TEMPLATES_PATH = System.getProperty("velocity.dir", "./conf");

	public final String VELOCITY_CHECK_INTERVAL = "2";

	public final String VELOCITY_TEMPLATE_LIBS = "global-includes.vm";

	/**
	 * Failures are swallowed, leaving caching on and ISO-8859-1 as the encoding. If the first
	 * getter succeeds and the second throws, only the cache flag changes.
	 */
	public VelocityWrapper() {
		try {
			this.VELOCITY_CACHE = ServerFacade.getServerProperties().isVelocityCacheEnabled();
			this.defaultVelocityOutputEncoding = ServerFacade.getServerProperties().getVelocityDefaultOutputEncoding();
		} catch (Exception e) {
		}
	}

	/**
	 * VelocityContext
	 */
	VelocityContext ctx = new VelocityContext();

	String encoding = null;

	/**
	 * Name of the template
	 */
	String templateName;


	public String getName() {
		return NAME;
	}


	public Boolean isStarted() {
		return this.started;
	}


	/**
	 * Nothing is released: Velocity stays initialized and started stays true.
	 */
	public void shutdown() throws ShutdownException {
	}

	public void start() throws StartupException {
		// start and startTestPrep share this flag, so whichever runs first configures Velocity and
		// the other returns without reinitializing it.
		if (started) return;
		Properties p = new Properties();
		// Registers a single loader named web; each web.resource.loader.* key below configures
		// that name.
		p.setProperty(Velocity.RESOURCE_LOADER, "web");
		p.setProperty("runtime.log.logsystem.class", VELOCITY_LOGGER);
		// The global macro library file is loaded through the web loader's path.
		p.setProperty(Velocity.VM_LIBRARY, VELOCITY_TEMPLATE_LIBS);
		p.setProperty("web.resource.loader.modificationCheckInterval", VELOCITY_CHECK_INTERVAL);
		p.setProperty("web.resource.loader.class", VELOCITY_LOADER_CLASS);
		p.setProperty("web.resource.loader.path", VELOCITY_TEMPLATES_PATH);
		// The foreach counter starts at 0 instead of Velocity's default of 1.
		p.setProperty("directive.foreach.counter.initial.value", "0");
		// Caching and macro autoreload are set as opposites: with caching on, loaded templates and
		// macros are kept; with it off, edits are picked up again.
		if (VELOCITY_CACHE) {
			p.setProperty("velocimacro.library.autoreload", "false");
			p.setProperty("web.resource.loader.cache", "true");
		} else {
			p.setProperty("velocimacro.library.autoreload", "true");
			p.setProperty("web.resource.loader.cache", "false");
		}
		try {
			Velocity.init(p);
		} catch (Exception e) {
			// Wrapped in an anonymous StartupException subclass; started stays false, so a later
			// call can try again.
			throw new StartupException(e) {
			};
		}
		this.started = true;
	}

	/**
	 * Same settings as start except that the template path is ./templates; keep the two property
	 * sets in step when changing either.
	 */
	public void startTestPrep() throws StartupException {
		if (started) return;
		Properties p = new Properties();
		p.setProperty(Velocity.RESOURCE_LOADER, "web");
		p.setProperty("runtime.log.logsystem.class", VELOCITY_LOGGER);
		p.setProperty(Velocity.VM_LIBRARY, VELOCITY_TEMPLATE_LIBS);
		p.setProperty("web.resource.loader.modificationCheckInterval", VELOCITY_CHECK_INTERVAL);
		p.setProperty("web.resource.loader.class", VELOCITY_LOADER_CLASS);
		p.setProperty("web.resource.loader.path", "./templates");
		p.setProperty("directive.foreach.counter.initial.value", "0");
		if (VELOCITY_CACHE) {
			p.setProperty("velocimacro.library.autoreload", "false");
			p.setProperty("web.resource.loader.cache", "true");
		} else {
			p.setProperty("velocimacro.library.autoreload", "true");
			p.setProperty("web.resource.loader.cache", "false");
		}
		try {
			Velocity.init(p);
		} catch (Exception e) {
			throw new StartupException(e) {
			};
		}
		this.started = true;
	}


	public static VelocityWrapper getInstance() {
		return Instance;
	}

	public String getDefaultVelocityOutputEncoding() {
		return defaultVelocityOutputEncoding;
	}
}
