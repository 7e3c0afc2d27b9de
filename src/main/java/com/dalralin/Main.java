/*
 * Starts a server process: a Main thread parses the command line, then runServer configures log4j,
 * sets up messaging, the native library, the BouncyCastle provider, database drivers and a private
 * key file, and starts a fixed list of component wrappers in order. After the wrappers are running
 * it makes sure a default agent and an admin user exist, attaches the default agent to certain
 * task contexts, and then blocks for good. Most steps copy the static stateFlag into a local
 * first: zero selects the full configuration path, and a nonzero value skips or shortens many
 * branches. The shared static wrappers list fixes the start order, and a shutdown hook stops the
 * started wrappers in reverse.
 */
package com.dalralin;

import com.dalralin.backup.server.ServerControl;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.DatabaseFacade;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.facade.UserFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.User;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;
import com.dalralin.nat.NativeLibManager;
import com.dalralin.util.ClassPathUtil;
import com.dalralin.util.LocalizedException;
import com.dalralin.util.NonLocalizedByteSizeFormatter;
import com.dalralin.util.safe.CryptoException;
import com.dalralin.util.safe.FeatureGate;
import com.dalralin.util.safe.ServiceRegistry;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Runs startup on its own thread: main builds an instance with the arguments and calls start, so
 * run performs the whole sequence off the main thread.
 */
public class Main extends Thread {

	/**
	 * Handed to ServerOptions.processOptions as the name it reports the options under.
	 */
	private static final String serverOptionsName;
	/**
	 * Wrapper singletons fetched in the static initializer; initialize appends them to the
	 * wrappers list, and that order becomes the start order.
	 */
	private static final DerbyWrapper derbyWrapper;
	private static final HibernateWrapper hibernateWrapper;
	private static final TomcatWrapper tomcatWrapper;
	private static final TaskSchedulerWrapper taskSchedulerWrapper;
	private static final DiskSafeWrapper diskSafeWrapper;
	private static final ServiceWrapper serviceWrapper;
	private static final StorageCacheWrapper storageCacheWrapper;
	private static final VelocityWrapper velocityWrapper;
	/**
	 * Built by initOptions on each parseCommandLine call, together with the required and optional
	 * option name arrays.
	 */
	private Options cliOptions;
	private String[] requiredOptionNames;
	private String[] optionalOptionNames;

	/**
	 * Filled by initialize and walked in insertion order by startWrappers; the shutdown hook holds
	 * this same list object and reverses it in place.
	 */
	private static final List<Wrapper> wrappers = new ArrayList();

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	/**
	 * Each annotation supplies the default message text, while the field value itself is assigned
	 * in the static initializer and passed to the logger or to exceptions as the message key.
	 */
	@I18NMessage("Creating default agent")
	public static final String creatingDefaultAgentMsg;
	@I18NMessage("{0} started")
	public static final String startedMsg;
	@I18NMessage("{0} shut down")
	public static final String shutDownMsg;
	@I18NMessage("Shutting down server")
	public static final String shuttingDownServerMsg;
	@I18NMessage("Error shutting down {0}")
	public static final String errorShuttingDownMsg;
	@I18NMessage("Error starting up server")
	public static final String errorStartingUpMsg;
	@I18NMessage("Could not initialize private key")
	public static final String privateKeyInitErrorMsg;
	@I18NMessage("Main server interrupted")
	public static final String serverInterruptedMsg;
	@I18NMessage("Database drivers path not found ''{0}''")
	public static final String driversPathNotFoundMsg;
	@I18NMessage("Error loading database drivers")
	public static final String driversLoadErrorMsg;
	@I18NMessage("Could not open properties file")
	public static final String propertiesOpenErrorMsg;
	@I18NMessage("Generic failure opening or reading properties file")
	public static final String propertiesReadErrorMsg;
	@I18NMessage("Could not find any users.  Please set a username and password.")
	public static final String noUsersFoundMsg;
	@I18NMessage("Resetting agent's public key")
	public static final String resettingAgentKeyMsg;
	@I18NMessage("Could not read log4j properties file")
	public static final String log4jReadErrorMsg;
	@I18NMessage("Log4j properties file not found")
	public static final String log4jNotFoundMsg;
	@I18NMessage("Specified path for logs is not a directory")
	public static final String logPathNotDirMsg;
	@I18NMessage("Could not initialize logging")
	public static final String loggingInitErrorMsg;
	@I18NMessage("Specified path for logs does not exist")
	public static final String logPathMissingMsg;
	@I18NMessage("Could not create default agent")
	public static final String defaultAgentCreateErrorMsg;
	@I18NMessage("Could not create user")
	public static final String userCreateErrorMsg;
	@I18NMessage("Could not reset admin password")
	public static final String adminResetErrorMsg;
	@I18NMessage("Starting CDP Server {0}")
	public static final String startingServerMsg;
	@I18NMessage("CDP Server {0} Started")
	public static final String serverStartedMsg;
	@I18NMessage("Could not load native library")
	public static final String nativeLibLoadErrorMsg;
	@I18NMessage("Operating System: {0}")
	public static final String osInfoMsg;
	@I18NMessage("Architecture: {0}")
	public static final String archInfoMsg;
	@I18NMessage("OS Version: {0}")
	public static final String osVersionMsg;
	@I18NMessage("Max Configured Heap Memory: {0}")
	public static final String maxHeapMsg;
	@I18NMessage("Processors Detected: {0}")
	public static final String processorCountMsg;
	@I18NMessage("Total Physical Memory: {0}")
	public static final String totalMemoryMsg;
	@I18NMessage("Free Physical Memory: {0}")
	public static final String freeMemoryMsg;
	@I18NMessage("Could not set default agent description")
	public static final String agentDescriptionErrorMsg;
	@I18NMessage("Default agent does not exist")
	public static final String defaultAgentMissingMsg;
	@I18NMessage("Could not set agent on existing task contexts")
	public static final String taskAgentErrorMsg;
	/**
	 * Keys and values used while building log4j properties and when reading the admin credentials
	 * file; all are assigned in the static initializer.
	 */
	public static final String usernamePropertyKey;
	public static final String passwordPropertyKey;
	public static final String consoleAppenderSuffix;
	public static final String consoleAppenderKey;
	public static final String consoleLayoutKey;
	public static final String consoleLevelKey;
	public static final String genericConfigKey;
	public static final String fileAppenderSuffix;
	public static final String rollingAppenderKey;
	public static final String logFileKey;
	public static final String logLevelKey;
	public static final String logFormatKey;
	public static final String rollingLayoutKey;
	public static final String rollingLevelKey;
	public static final String logPatternValue;
	public static final String logLevelProperty;
	public static final String logFormatProperty;

	/**
	 * Set only by the String[] constructor; if only the no-argument constructor ran, run passes
	 * whatever was stored before, null if nothing was.
	 */
	private static String[] commandArgs;
	/**
	 * Always the most recently constructed Main, since both constructors overwrite it; runServer
	 * hands it to Monitor.monitor.
	 */
	private static Main instance = null;
	/**
	 * Zero selects the full startup path everywhere. run raises it after runServer returns when
	 * CryptoException.statusCode is nonzero.
	 */
	public static int stateFlag;
	/**
	 * Read by fixed index throughout the class; the initializer fills 27 entries, indexes 0
	 * through 26.
	 */
	private static final String[] strings;

	/**
	 * Creates an instance lazily only while stateFlag is zero; with a nonzero flag it returns the
	 * current instance, which may be null.
	 */
	public static Main getInstance() {
		if ((instance == null) && (stateFlag == 0))
			instance = new Main();
		return instance;
	}

	public Main() {
		instance = this;
	}

	public Main(String[] args) {
		commandArgs = args;
		instance = this;
	}

	/**
	 * start runs run on a new non-daemon thread, so main returns at once while that thread keeps
	 * the JVM alive.
	 */
	public static void main(String[] args) {
		new Main(args).start();
	}

	public void shutdown() {
	}

	@Override
	public void run() {
		// Copied before startup because runServer normally blocks until interrupted; afterwards
		// the flag is written as this copy plus one, e.g. 0 becomes 1, discarding any change made
		// in between.
		int i = stateFlag;
		parseCommandLine(commandArgs);
		runServer(commandArgs);

		if (CryptoException.statusCode != 0) {
			i++;
			stateFlag = i;
		}
	}

	/**
	 * Body of the JVM shutdown hook registered by startWrappers.
	 */
	private static class ShutDownService implements Runnable {
		List<Wrapper> wrappers;

		public void setWrappers(List<Wrapper> wrappers) {
			this.wrappers = wrappers;
		}

		@Override
		public void run() {
			Main.logger.info("", new Object[0]);
			// Reversal gives stop order opposite to start order: the database wrapper, started
			// first, is stopped last. It also reverses Main's static list, since both refer to the
			// same object.
			Collections.reverse(this.wrappers);
			// Wrappers that never started are skipped, and a ShutdownException from one is logged
			// so the loop still reaches the rest.
			for (Wrapper w : this.wrappers)
				if (w.isStarted())
					try {
						w.shutdown();

						Main.logger.info("", new Object[] { w.getName() });
					} catch (ShutdownException e) {
						Main.logger.error(e, "", new Object[] { w.getName() });
					}
		}
	}

	private static void initialize() throws StartupException {
		// The bundle and logger type are set before the first info call so that message goes
		// through log4j with the right bundle.
		Msg.setBundleBaseNameDefault(GlobalConstants.bundleBaseName);

		Logger.setDumpLogKeys(false);

		Logger.setDumpStackTraces(true);

		LoggerFactory.resetLoggerType(LoggerFactory.LoggerType.LOG4J);

		logger.info(startingServerMsg, new Object[] { strings[4] });

		// A failure loading the native library aborts startup as a StartupException carrying the
		// native-library message.
		ServiceRegistry.register(new GeneralServiceImpl());
		try {
			NativeLibManager.load();
		} catch (Exception e) {
			throw new StartupException(e, nativeLibLoadErrorMsg);
		}

		// The provider is registered before the private key file under the config directory is
		// initialized, and every failure there maps to the same private-key message.
		Security.addProvider(new BouncyCastleProvider());

		loadDatabaseDrivers();
		try {
			ServerControl.initializePrivateKeyFile(new File(GlobalUtil.configDir));
		} catch (CryptoException ce) {
			throw new StartupException(ce, privateKeyInitErrorMsg);
		} catch (SecurityException e) {
			throw new StartupException(e, privateKeyInitErrorMsg);
		} catch (Exception e) {
			throw new StartupException(e, privateKeyInitErrorMsg);
		}

		int i = stateFlag;

		String dataPath = System.getProperty(strings[2]);
		// With a zero flag the data path comes from the system property at strings[2], falling
		// back to strings[6], and is given to the Derby wrapper before it starts.
		if (i == 0) {
			if (dataPath == null) {
				dataPath = strings[6];
			}
			derbyWrapper.setDataPath(dataPath);
			dataPath = System.getProperty(strings[5]);
		}

		serviceWrapper.setConfigDir(GlobalUtil.configDir);
		hibernateWrapper.setConfigFilePath(strings[3]);

		// These appends run on every call, so calling initialize twice would list each wrapper
		// twice and start it twice.
		wrappers.add(derbyWrapper);
		wrappers.add(hibernateWrapper);
		wrappers.add(serviceWrapper);
		wrappers.add(storageCacheWrapper);
		wrappers.add(taskSchedulerWrapper);
		wrappers.add(tomcatWrapper);
		wrappers.add(diskSafeWrapper);
		wrappers.add(velocityWrapper);
	}

	/**
	 * Builds one Properties set from the file plus overrides and applies it at the end, so nothing
	 * half-configured reaches log4j. With a zero flag the file path is the system property at
	 * strings[5] (or strings[19] when unset) with strings[17] appended.
	 */
	private static void loadLogConfig() throws LocalizedException {
		int i = stateFlag;

		String value = System.getProperty(strings[5]);

		if (i == 0) {
			if (value == null) {
				value = strings[19];
			}
			value = value + "" + strings[17];
		}
		String log4jPropertiesFilepath = value;

		Properties log4jProperties = new Properties();
		// The stream is closed by try-with-resources; FileNotFoundException must be caught before
		// its parent IOException so a missing file gets its own message.
		try (FileInputStream log4jStream = new FileInputStream(log4jPropertiesFilepath)) {
			log4jProperties.load(log4jStream);
		} catch (FileNotFoundException e) {
			throw new LocalizedException(e, log4jNotFoundMsg);
		} catch (IOException e) {
			throw new LocalizedException(e, log4jReadErrorMsg);
		}

		// The root appender value starts as strings[12], gains the console suffix only when
		// console logging is enabled, always gains the file suffix on the zero-flag path, and is
		// stored under strings[20].
		String rootAppenders = strings[12];

		Boolean enableConsole = ServerConstants.ENABLE_CONSOLE_LOGGING;
		if (i == 0) {
			if (enableConsole.booleanValue()) {
				log4jProperties.setProperty(consoleAppenderKey, ConsoleAppender.class.getName());
				log4jProperties.setProperty(consoleLayoutKey, PatternLayout.class.getName());
				log4jProperties.setProperty(consoleLevelKey, logPatternValue);

				rootAppenders = rootAppenders + consoleAppenderSuffix;
			}

			log4jProperties.setProperty(rollingAppenderKey, RollingFileAppender.class.getName());
			log4jProperties.setProperty(rollingLayoutKey, PatternLayout.class.getName());
			log4jProperties.setProperty(rollingLevelKey, logPatternValue);
			rootAppenders = rootAppenders + fileAppenderSuffix;
			log4jProperties.setProperty(strings[20], rootAppenders);
		}

		value = System.getProperty(strings[15]);

		if (i == 0) {
			if (value == null) {
				value = strings[16];
			}
		}
		String logPath = value;

		// With a zero flag the log path must exist and be a directory, each failure with its own
		// message; otherwise only existence is checked.
		File logFile = new File(logPath);
		if (i == 0) {
			if (!logFile.exists()) {
				throw new LocalizedException(logPathMissingMsg);
			}
			if (i == 0) {
				if (!logFile.isDirectory()) {
					throw new LocalizedException(logPathNotDirMsg);
				}
			}
		} else if (!logFile.exists()) {
			throw new LocalizedException(logPathNotDirMsg);
		}

		// Plain concatenation: no separator is inserted between the log directory and strings[14].
		String rollingFileLocation = logPath + "" + strings[14];
		log4jProperties.setProperty(logFileKey, rollingFileLocation);

		value = System.getProperty(logLevelProperty);

		// Level and format come from system properties when set, else from defaults, and are
		// written only on the zero-flag path.
		if (i == 0) {
			if (value == null) {
				value = strings[13];
			}

			log4jProperties.setProperty(logLevelKey, value);
		}

		value = System.getProperty(logFormatProperty);

		if (i == 0) {
			if (value == null) {
				value = strings[18];
			}
			log4jProperties.setProperty(logFormatKey, value);
		}

		PropertyConfigurator.configure(log4jProperties);
	}

	/**
	 * Runs only after all wrappers have started. The secondary gate is consulted only when the
	 * primary one is off and the flag is zero.
	 */
	private static void ensureDefaultAgent() throws StartupException {
		int i = stateFlag;

		boolean enabled = FeatureGate.getInstance().isEnabled();
		if ((i == 0) && (!enabled)) {
			enabled = FeatureGate.getInstance().isSecondaryEnabled();
		}

		if (enabled) {
			Agent defaultAgent = EntityManagerFacade.getDefaultAgent();
			if (i == 0) {
				if (defaultAgent == null) {
					logger.info(creatingDefaultAgentMsg, new Object[0]);

					defaultAgent = new Agent(strings[10], GlobalConstants.defaultAgentKey);

					defaultAgent.setDescription(strings[8]);

					// String.matches tests the whole property value against the pattern in
					// strings[9]: a match gives WINDOWS, anything else LINUX.
					defaultAgent.setAgentOSType(System.getProperty(strings[7]).matches(strings[9]) ? Agent.AgentOSType.WINDOWS
							: Agent.AgentOSType.LINUX);
					try {
						EntityManagerFacade.persist(defaultAgent);
					} catch (PersistenceException e) {
						throw new StartupException(e, defaultAgentCreateErrorMsg);
					}
				} else if (defaultAgent.getDescription() == null) {
					defaultAgent.setDescription(strings[8]);
					try {
						EntityManagerFacade.merge(defaultAgent);
					} catch (PersistenceException e) {
						throw new StartupException(e, agentDescriptionErrorMsg);
					}
				}
			}
		}

		// Runs whatever the gate says; the user count is checked afterwards, so a user created
		// from the credentials file satisfies the requirement.
		ensureAdminUser();

		List users = EntityManagerFacade.findAll(User.class);
		if (users.size() == 0)
			throw new StartupException(noUsersFoundMsg);
	}

	/**
	 * Applies a credentials file at most once. With a zero flag the path is the strings[5] system
	 * property plus strings[22], or strings[23] when that property is unset; a missing file means
	 * there is nothing to do.
	 */
	private static void ensureAdminUser() throws StartupException {
		int i = stateFlag;

		Properties properties = new Properties();

		String propertiesPath = System.getProperty(strings[5]);
		if (i == 0) {
			if (propertiesPath == null) {
				propertiesPath = strings[23];
			} else {
				propertiesPath = propertiesPath + "" + strings[22];
			}
		}

		File propertyFile = new File(propertiesPath);
		if (!propertyFile.exists()) {
			return;
		}

		try {
			// The stream is closed in finally, and a FileNotFoundException here, after the exists
			// check passed, is treated like a missing file rather than an error.
			FileInputStream stream = new FileInputStream(propertyFile);
			try {
				properties.load(stream);
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
			return;
		} catch (IOException e) {
			throw new StartupException(e, propertiesOpenErrorMsg);
		} catch (Exception e) {
			throw new StartupException(e, propertiesReadErrorMsg);
		}

		String username = properties.getProperty(usernamePropertyKey);
		String password = properties.getProperty(passwordPropertyKey);

		if ((i == 0) && (username == null)) {
			return;
		}

		// Normally both values are required; otherwise only the username is checked
		if (((i == 0) ? password : username) != null) {
			// The lookup matches the username against the field named by strings[21]; with a zero
			// flag, no match creates a new User that is filled and stored by the merge below.
			User user = EntityManagerFacade.getSingleResultForQueryParameter(User.class, new QueryParameter(
					strings[21], strings[21], username, QueryComparisonOperator.EQUAL));
			if (i == 0) {
				if (user == null) {
					user = new User();
				}

				user.setUsername(username);
				// Only the hash from UserFacade.hashPassword is stored on the entity.
				user.setPassword(UserFacade.hashPassword(password));
			}
			user.setEnabled(true);

			// This replaces the user's whole authority list, so any roles other than ADMIN are
			// dropped.
			List authorities = new ArrayList();
			authorities.add(new Authority(user, Authority.AllowedAuthority.ADMIN.getRoleName()));
			user.setGrantedAuthorities(authorities);
			try {
				EntityManagerFacade.merge(user);
			} catch (PersistenceException e) {
				throw new StartupException(e, adminResetErrorMsg);
			}

			// Deletion happens only after a successful merge; a PersistenceException leaves the
			// file in place for the next start.
			propertyFile.delete();
		}
	}

	/**
	 * Diagnostics only: nothing here changes state. Memory values go through
	 * NonLocalizedByteSizeFormatter before logging.
	 */
	private static void logSystemInfo() {
		logger.info(osInfoMsg, new Object[] { System.getProperty(strings[7]) });
		logger.info(archInfoMsg, new Object[] { System.getProperty(strings[26]) });
		logger.info(osVersionMsg, new Object[] { System.getProperty(strings[25]) });

		Runtime runtime = Runtime.getRuntime();

		logger.info(processorCountMsg, new Object[] { Integer.toString(runtime.availableProcessors()) });

		logger.info(maxHeapMsg, new Object[] { NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(runtime.maxMemory())) });

		// The cast to the com.sun.management interface is needed for the physical memory getters
		// and fails with ClassCastException on a JVM whose bean does not implement it.
		OperatingSystemMXBean osbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		logger.info(totalMemoryMsg, new Object[] { NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(osbean.getTotalPhysicalMemorySize())) });

		logger.info(freeMemoryMsg, new Object[] { NonLocalizedByteSizeFormatter.getFriendlyString(Long.valueOf(osbean.getFreePhysicalMemorySize())) });
	}

	/**
	 * Checks only the primary gate, so with just the secondary gate on, a default agent may be
	 * created but no tasks are assigned to it.
	 */
	private static void assignAgentIfEnabled() throws StartupException {
		if (FeatureGate.getInstance().isEnabled())
			assignAgentToTasks();
	}

	/**
	 * A missing default agent is fatal here. Contexts of the three task classes are fetched with
	 * one IN query on the field named by strings[11]; those without an agent get the default one,
	 * and the rest keep theirs.
	 */
	private static void assignAgentToTasks() throws StartupException {
		int i = stateFlag;

		Agent defaultAgent = EntityManagerFacade.getDefaultAgent();

		if (defaultAgent == null) {
			throw new StartupException(defaultAgentMissingMsg);
		}

		List classes = new ArrayList();
		classes.add(DataProtectionPolicyTask.class);
		classes.add(FileRestoreTask.class);
		classes.add(MergeRecoveryPointsTask.class);

		QueryParameter qp = new QueryParameter(strings[11], strings[11], classes, QueryComparisonOperator.IN);

		List tasks = EntityManagerFacade.findByQueryParameter(TaskExecutionContext.class, qp);

		List tasksNeedingMerged = new ArrayList();
		for (Object o : tasks) {
			// With a nonzero flag the loop exits before looking at any task, so nothing is changed
			// or merged.
			if (i != 0) {
				break;
			}
			TaskExecutionContext task = (TaskExecutionContext) o;
			if ((i == 0) && (task.getAgent() == null)) {
				task.setAgent(defaultAgent);
				tasksNeedingMerged.add(task);
			}
			if (i != 0)
				break;
		}
		// All changed contexts are written in one mergeAll call, which is skipped when none needed
		// an agent.
		if ((i == 0) && (!tasksNeedingMerged.isEmpty()))
			try {
				EntityManagerFacade.mergeAll(tasksNeedingMerged);
			} catch (PersistenceException e) {
				throw new StartupException(e, taskAgentErrorMsg);
			}
	}

	public static void runServer(String[] args) {
		int i = stateFlag;

		try {
			try {
				// Logging is configured first so every later failure can be logged; a logging
				// failure becomes a StartupException like the other steps.
				loadLogConfig();
			} catch (LocalizedException e) {
				throw new StartupException(e, loggingInitErrorMsg);
			}

			initialize();
			logSystemInfo();

			// The agent and user steps below run only after every wrapper has started
			// successfully.
			startWrappers();

			ensureDefaultAgent();

			assignAgentIfEnabled();

			logger.info(serverStartedMsg, new Object[] { strings[4] });
			try {
				// Monitor.monitor receives the current instance; any exception it throws skips the
				// sleep and is logged like an interrupt.
				Monitor.monitor(instance);
				// Sleeping keeps this thread, and so the process, alive indefinitely; only an
				// interrupt ends the wait and lets runServer return.
				while (true) {
				    Thread.sleep(Long.MAX_VALUE);
				}
			} catch (InterruptedException e) {
				logger.error(serverInterruptedMsg, new Object[] { e });
			} catch (Exception e) {
				logger.error(serverInterruptedMsg, new Object[] { e });
			}
		} catch (StartupException e) {
			// A startup failure is logged and the method returns without waiting; the shutdown
			// hook, if registered, still stops whatever had started.
			logger.error(e, errorStartingUpMsg, new Object[0]);
		}

		// Uses the flag value read on entry, not its current value.
		if (i != 0) {
			CryptoException.statusCode += 1;
		}
	}

	/**
	 * Starts wrappers in list order and logs each one. A StartupException from start leaves the
	 * later wrappers unstarted. With a nonzero flag only the first wrapper is started.
	 */
	private static void startWrappers() throws StartupException {
		int i = stateFlag;
		try {
			for (Wrapper wrapper : wrappers) {
				wrapper.start();
				logger.info(startedMsg, new Object[] { wrapper.getName() });
				if (i != 0) {
					break;
				}
			}
		} finally {
			// Registered even when a wrapper fails to start, so that those already started are
			// shut down; the hook skips the ones that are not started.
			ShutDownService sds = new ShutDownService();
			sds.setWrappers(wrappers);
			Runtime.getRuntime().addShutdownHook(new Thread(sds));
		}
	}

	/**
	 * A missing drivers directory only logs a warning and startup continues without extra drivers;
	 * any other failure is fatal.
	 */
	private static void loadDatabaseDrivers() throws StartupException {
		int i = stateFlag;
		try {
			File path = new File(ServerFacade.getDatabaseDriversPath());
			if (i == 0) {
				if ((!path.exists()) || (!path.isDirectory())) {
					logger.warn(driversPathNotFoundMsg, new Object[] { path.getAbsolutePath() });
					return;
				}

				// listFiles returns null on an I/O error, treated here as an empty directory.
				File[] files = path.listFiles();
				if (files == null) {
					return;
				}
				// Only regular files directly inside the directory whose names pass
				// validDatabaseDriverName are added to the class path; subdirectories are not
				// searched.
				for (File file : files) {
					String name = file.getName();
					if (DatabaseFacade.validDatabaseDriverName(name) && file.isFile()) {
						ClassPathUtil.addFile(file);
					}
				}
			}
		} catch (Exception ex) {
			throw new StartupException(ex, driversLoadErrorMsg);
		}
	}

	/**
	 * Declares a single option with long name strings[0], no argument and description strings[1],
	 * and marks it as the one required option.
	 */
	private void initOptions() {
		requiredOptionNames = new String[] { strings[0] };
		optionalOptionNames = new String[0];

		Option optServerOptions = new Option("", strings[0], false, strings[1]);

		cliOptions = new Options();
		cliOptions.addOption(optServerOptions);
	}

	/**
	 * A parse error is printed to standard error with the prefix in strings[24] and rethrown; the
	 * outer catch exits with status 1 on that or on any failure in processOptions. run ignores the
	 * returned CommandLine.
	 */
	private CommandLine parseCommandLine(String[] args) {
		CommandLine cmd = null;
		initOptions();
		try {
			CommandLineParser parser = new PosixParser();
			try {
				cmd = parser.parse(cliOptions, args);
			} catch (ParseException e) {
				System.err.println(strings[24] + e.getMessage());
				throw e;
			}

			ServerOptions.processOptions(cmd, cliOptions, requiredOptionNames, optionalOptionNames, serverOptionsName);
		} catch (Exception pe) {
			System.exit(1);
		}
		return cmd;
	}

	// Reverses the XOR scrambling applied to the embedded string constants
	private static String decode(String encoded) {
		char[] ch = encoded.toCharArray();
		for (int j = 0; j < ch.length; j++) {
			int key;
			switch (j % 5) {
				case 0:
					key = 118;
					break;
				case 1:
					key = 36;
					break;
				case 2:
					key = 91;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 126;
					break;
			}
			ch[j] = (char) (ch[j] ^ key);
		}
		return new String(ch).intern();
	}

	static {
		// Each static final field must be assigned exactly once in this block; messages and keys
		// are set first, and the strings array is built before anything reads it.
		osVersionMsg = decode("");
		propertiesOpenErrorMsg = decode("");
		logPatternValue = decode("");
		startedMsg = decode("");
		shuttingDownServerMsg = decode("");
		privateKeyInitErrorMsg = decode("");
		rollingAppenderKey = decode("");
		consoleAppenderSuffix = decode("");
		logFileKey = decode("");
		totalMemoryMsg = decode("");
		nativeLibLoadErrorMsg = decode("");
		osInfoMsg = decode("");
		logPathMissingMsg = decode("");
		log4jNotFoundMsg = decode("");
		archInfoMsg = decode("");
		genericConfigKey = decode("");
		serverOptionsName = decode("");
		logFormatKey = decode("");
		processorCountMsg = decode("");
		consoleLayoutKey = decode("");
		logFormatProperty = decode("");
		taskAgentErrorMsg = decode("");
		defaultAgentMissingMsg = decode("");
		shutDownMsg = decode("");
		fileAppenderSuffix = decode("");
		logLevelKey = decode("");
		passwordPropertyKey = decode("");
		noUsersFoundMsg = decode("");
		serverStartedMsg = decode("");
		driversLoadErrorMsg = decode("");
		propertiesReadErrorMsg = decode("");
		freeMemoryMsg = decode("");
		consoleAppenderKey = decode("");
		rollingLayoutKey = decode("");
		maxHeapMsg = decode("");
		userCreateErrorMsg = decode("");
		startingServerMsg = decode("");
		errorStartingUpMsg = decode("");
		logLevelProperty = decode("");
		rollingLevelKey = decode("");
		adminResetErrorMsg = decode("");
		consoleLevelKey = decode("");
		logPathNotDirMsg = decode("");
		loggingInitErrorMsg = decode("");
		defaultAgentCreateErrorMsg = decode("");
		log4jReadErrorMsg = decode("");
		driversPathNotFoundMsg = decode("");
		resettingAgentKeyMsg = decode("");
		agentDescriptionErrorMsg = decode("");
		creatingDefaultAgentMsg = decode("");
		errorShuttingDownMsg = decode("");
		serverInterruptedMsg = decode("");
		usernamePropertyKey = decode("");

		strings = new String[] {
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("") };

		// These getInstance calls run while Main's class is being initialized, before main
		// executes.
		derbyWrapper = DerbyWrapper.getInstance();
		hibernateWrapper = HibernateWrapper.getInstance();
		tomcatWrapper = TomcatWrapper.getInstance();
		taskSchedulerWrapper = TaskSchedulerWrapper.getInstance();
		diskSafeWrapper = DiskSafeWrapper.getInstance();
		serviceWrapper = ServiceWrapper.getInstance();
		storageCacheWrapper = StorageCacheWrapper.getInstance();
		velocityWrapper = VelocityWrapper.getInstance();
	}
}
