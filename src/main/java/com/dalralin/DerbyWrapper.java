/*
 * Boots Derby's embedded engine for the server and later shuts the whole engine down, tracking a
 * started flag. setDataPath must be called before start. Start copies the path into the
 * derby.system.home property before the driver loads, and the engine reads that home when it
 * boots. A null path leaves the property untouched.
 */
package com.dalralin;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

/**
 * Boots the embedded Derby engine that holds the server's database. The data path set by
 * setDataPath is Derby's system home, under which the database of the persistence unit lies.
 */
public class DerbyWrapper implements Wrapper {

	@I18NMessage("Could not start the database")
	public static final String COULD_NOT_START_DERBY = "Errors.Main.could-not-start-derby";

	@I18NMessage("Could not stop the database")
	public static final String COULD_NOT_STOP_DERBY = "Errors.Main.could-not-stop-derby";

	private static final String NAME = "Derby Wrapper";

	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	/** Derby answers a shut down of the whole engine with this SQL state. */
	private static final String SHUTDOWN_STATE = "XJ015";

	private static DerbyWrapper instance = null;

	private Boolean started = false;

	private String dataPath;

	private DerbyWrapper() {
	}

	public static DerbyWrapper getInstance() {
		if (instance == null) {
			instance = new DerbyWrapper();
		}
		return instance;
	}

	public String getName() {
		return NAME;
	}

	public Boolean isStarted() {
		return started;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public void start() throws StartupException {
		try {
			if (dataPath != null) {
				File home = new File(dataPath);
				// mkdirs needs no existence check first, since it does nothing when the directory
				// is already there.
				home.mkdirs();
				System.setProperty("derby.system.home", home.getAbsolutePath());
			}
			// A new driver boots the engine, also after an earlier shut down in this JVM.
			Class.forName(DRIVER).getDeclaredConstructor().newInstance();
			started = true;
		} catch (Exception e) {
			throw new StartupException(e, COULD_NOT_START_DERBY);
		}
	}

	/**
	 * Shuts the engine down; its driver stays registered, so a later connection boots it again.
	 */
	public void shutdown() throws ShutdownException {
		try {
			// Derby reports a successful engine shutdown by throwing, so the normal outcome is the
			// catch below with state XJ015. Any other state keeps started true.
			DriverManager.getConnection("jdbc:derby:;shutdown=true;deregister=false");
		} catch (SQLException e) {
			if (!SHUTDOWN_STATE.equals(e.getSQLState())) {
				throw new ShutdownException(e, COULD_NOT_STOP_DERBY);
			}
		}
		started = false;
	}
}
