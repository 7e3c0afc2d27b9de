/*
 * Base class for tasks that run against a TaskExecutionContext and report on themselves. Static
 * helpers write localized messages to the logger and, when a context is present, persist them as
 * TaskLogMessage entities; the instance methods forward to them with the task's own context.
 * Alerts gather error or warning messages, are merged through EntityManagerFacade and attached to
 * the context, and the error variants set the errorDuringExecution_ flag that finish() reads to
 * choose FINISHED or ERROR. The TaskSignal taken from the context at construction drives interrupt
 * checks, cancel/stop/kill, and whether finish() records CANCELLED. setUp() must run before any
 * helper that describes the task, because getTaskLogDescription reads the TaskInstance that
 * setUp() stores.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.util.LocalizedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BaseTask implements Task {

	/**
	 * Pattern behind every static log helper: {0} is the description from getTaskLogDescription
	 * and {1} is the message already localized from its key, so description "Nightly" and key
	 * TASK_FINISHED give "TASK(Nightly): Task Finished".
	 */
	@I18NMessage("TASK({0}): {1}")
	public static final String TASK_LOG_MESSAGE = "Messages.Main.task-log-message";
	
	/**
	 * Used by finish() both as the running status key and as the persisted info message of a
	 * normal end.
	 */
	@I18NMessage("Task Finished")
	public static final String TASK_FINISHED = "Errors.Main.task-finished";
	@I18NMessage("Task Canceled")
	public static final String TASK_CANCELED = "Errors.Main.task-canceled";
	/**
	 * Running status key set by finish() when the signal reports an interrupt.
	 */
	@I18NMessage("Task Interrupted")
	public static final String TASK_INTERRUPTED = "Errors.Main.task-interrupted";
	/**
	 * Alert key under which finish() files the interruption; TASK_INTERRUPTED_LOG_MESSAGE below
	 * takes the signal's message as {0}.
	 */
	@I18NMessage("Task Interrupted")
	public static final String TASK_INTERRUPTED_ALERT = "Alerts.Main.task-interrupted";
	@I18NMessage("Task Interrupted: cause ({0})")
	public static final String TASK_INTERRUPTED_LOG_MESSAGE = "Errors.Main.task-interrupted-log-message";
	/**
	 * Logged, not thrown, when saveTaskExecutionContext cannot merge the context.
	 */
	@I18NMessage("Could not save task execution context")
	public static final String COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT = "Messages.Main.could-not-save-task-execution-context";

	/**
	 * Logged by info/warn/error/trace when persisting their TaskLogMessage fails; those helpers
	 * then return null.
	 */
	@I18NMessage("Could not save log message to OM")
	public static final String COULD_NOT_SAVE_LOG_MESSAGE_TO_OM = "Messages.Main.could-not-save-log-message-to-om";

	@I18NMessage("Could not save alert to OM")
	public static final String COULD_NOT_SAVE_ALERT_TO_OM = "Messages.Main.could-not-save-alert-to-om";

	@I18NMessage("Could not set running status")
	public static final String COULD_NOT_SET_RUNNING_STATUS = "Messages.Main.could-not-set-running-status";
	
	/**
	 * Display-name keys for the task classes registered in classMap; getTaskLogDescription
	 * localizes one when a TaskInstance has no description.
	 */
	@I18NMessage("Restore Files")
	public static final String RESTORE_FILES_TASK = "Messages.Main.restore-files-task";
	@I18NMessage("Merge Recovery Points")
	public static final String MERGE_RECOVERY_POINTS_TASK = "Messages.Main.merge-recovery-points-task";
	@I18NMessage("Data Protection Policy")
	public static final String DATA_PROTECTION_POLICY_TASK = "Messages.Main.data-protection-policy-task";
	@I18NMessage("Restore Databases")
	public static final String RESTORE_DATABASES_TASK = "Messages.Main.restore-databases-task";
	@I18NMessage("Vacuum")
	public static final String VACUUM_TASK = "Messages.Main.vacuum-task";
	@I18NMessage("Email")
	public static final String EMAIL_TASK = "Messages.Main.email-task";
	
	/**
	 * Fallback key from getTaskClassNameMsgKey for any class that classMap does not hold.
	 */
	@I18NMessage("Unrecognized Task Class")
	public static final String UNRECOGNIZED_TASK_CLASS = "Messages.Main.unrecognized-task";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Result of the assureAlert* methods: alert is the merged alert, or null when saving failed,
	 * and newLogMessages holds only the messages that one call appended.
	 */
	public static class AppendedAlertData {
		protected TaskAlert alert;
		protected Collection<TaskLogMessage> newLogMessages;
		
		
		public AppendedAlertData(TaskAlert alert,
				Collection<TaskLogMessage> newLogMessages) {
			super();
			this.alert = alert;
			this.newLogMessages = newLogMessages;
		}


		public TaskAlert getAlert() {
			return alert;
		}


		public void setAlert(TaskAlert alert) {
			this.alert = alert;
		}


		public Collection<TaskLogMessage> getNewLogMessages() {
			return newLogMessages;
		}


		public void setNewLogMessages(Collection<TaskLogMessage> newLogMessages) {
			this.newLogMessages = newLogMessages;
		}
		
	}
	
	/**
	 * Serves both to localize keys via getMsgString and to write output; every static log helper
	 * checks it for null first.
	 */
	private final static Logger logger = LoggerFactory.getLogger(BaseTask.class);
	/**
	 * Context-data key where setUp() stores the TaskInstance and getTaskLogDescription reads it
	 * back.
	 */
	public final static String TASK_INSTANCE_DETAILS_KEY = "taskInstanceDetails";
	
	/**
	 * Returns a message key, not localized text. Lookup is by exact Class in a HashMap, so a
	 * subclass of a mapped task, or any class not listed, gets UNRECOGNIZED_TASK_CLASS.
	 */
	public static String getTaskClassNameMsgKey(Class<? extends Task> clazz) {
		if(!classMap.containsKey(clazz)) {
			return UNRECOGNIZED_TASK_CLASS;
		}
		return classMap.get(clazz);
	}
	
	/**
	 * Filled once by the static block below and read-only in the shown code; it is package-visible
	 * and mutable.
	 */
	static final Map<Class<? extends Task>, String> classMap = new HashMap<Class<? extends Task>, String>();
	static {
		classMap.put(DataProtectionPolicyTask.class, DATA_PROTECTION_POLICY_TASK);
		classMap.put(FileRestoreTask.class, RESTORE_FILES_TASK);
		classMap.put(MergeRecoveryPointsTask.class, MERGE_RECOVERY_POINTS_TASK);
		classMap.put(VacuumTask.class, VACUUM_TASK);
		classMap.put(EmailTask.class, EMAIL_TASK);
		classMap.put(DatabaseRestoreTask.class, RESTORE_DATABASES_TASK);
	}
	/**
	 * Copies the context's own TaskInstance into its data map so getTaskLogDescription can find it
	 * by key.
	 */
	protected void setUp(){
		this.ctx.addContextData(TASK_INSTANCE_DETAILS_KEY, ctx.getTaskInstance());
	}
	
	/**
	 * Expects setUp() to have stored the TaskInstance under TASK_INSTANCE_DETAILS_KEY. Its
	 * description wins, and the localized task class name is used only when the description is
	 * null. Without a context there is no description: null.
	 */
	public static String getTaskLogDescription(TaskExecutionContext context) {
		if(context == null) {
			return null;
		}
		if(((TaskInstance)context.getContextData(TASK_INSTANCE_DETAILS_KEY)).getDescription() != null) {
			return ((TaskInstance)context.getContextData(TASK_INSTANCE_DETAILS_KEY)).getDescription();
		} else {
			// With no description, the name comes from the context's task class: VacuumTask maps
			// to VACUUM_TASK, which localizes to "Vacuum".
			return logger.getMsgString(BaseTask.getTaskClassNameMsgKey(context.getTaskClass()));
		}
	}
	
	/**
	 * Each log* helper localizes messageKey with varArgs first and then wraps it in
	 * TASK_LOG_MESSAGE with the description; a null context only yields a null description.
	 * Nothing is persisted here.
	 */
	public static void logTrace(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		if(logger != null) {
			logger.trace(TASK_LOG_MESSAGE, BaseTask.getTaskLogDescription(context), logger.getMsgString(messageKey, varArgs));
		}
	}
	public static void logInfo(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		if(logger != null) {
			logger.info(TASK_LOG_MESSAGE, BaseTask.getTaskLogDescription(context), logger.getMsgString(messageKey, varArgs));
		}
	}
	
	public static void logWarn(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		if(logger != null) {
			logger.warn(TASK_LOG_MESSAGE, BaseTask.getTaskLogDescription(context), logger.getMsgString(messageKey, varArgs));
		}
	}
	
	public static void logError(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		if(logger != null) {
			logger.error(TASK_LOG_MESSAGE, BaseTask.getTaskLogDescription(context), logger.getMsgString(messageKey, varArgs));
		}
	}
	/**
	 * Exception variants pass the throwable to the logger ahead of the pattern so its stack trace
	 * goes with the line.
	 */
	public static void logErrorException(TaskExecutionContext context, Throwable e, String messageKey, Serializable ...varArgs) {
		if(logger != null) {
			logger.error(e, TASK_LOG_MESSAGE, BaseTask.getTaskLogDescription(context), logger.getMsgString(messageKey, varArgs));
		}
	}
	public static void logWarnException(TaskExecutionContext context, Throwable e, String messageKey, Serializable ...varArgs) {
		if(logger != null) {
			logger.warn(e, TASK_LOG_MESSAGE, BaseTask.getTaskLogDescription(context), logger.getMsgString(messageKey, varArgs));
		}
	}
	/**
	 * Logs first, then, when a context exists, has the context build the TaskLogMessage and
	 * persists it at once. Returns null for a null context or a failed persist; the failure is
	 * logged rather than thrown.
	 */
	public static TaskLogMessage info(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		BaseTask.logInfo(context, messageKey, varArgs);
		TaskLogMessage message = null;
		if(context != null) {
			message = context.info(messageKey, varArgs);
			try {
				EntityManagerFacade.persist(message);
			} catch (PersistenceException e) {
				BaseTask.logErrorException(context, e, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
				return null;
			}
		}
		return message;
	}
	/**
	 * Same flow as info, with the context building a warning-level message.
	 */
	public static TaskLogMessage warn(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		BaseTask.logWarn(context, messageKey, varArgs);
		TaskLogMessage message = null;
		if(context != null) {
			message = context.warn(messageKey, varArgs);
			try {
				EntityManagerFacade.persist(message);
			} catch (PersistenceException e) {
				BaseTask.logErrorException(context, e, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
				return null;
			}
		}
		return message;
	}
	/**
	 * Same flow as info, with an error-level message; this does not set errorDuringExecution_,
	 * only the alertError* methods do.
	 */
	public static TaskLogMessage error(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		BaseTask.logError(context, messageKey, varArgs);
		TaskLogMessage message = null;
		if(context != null) {
			message = context.error(messageKey, varArgs);
			try {
				EntityManagerFacade.persist(message);
			} catch (PersistenceException e) {
				BaseTask.logErrorException(context, e, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
				return null;
			}
		}
		
		return message;
	}
	/**
	 * The logger writes at trace level, but the persisted message is built by context.config, so
	 * stored entries carry the config level.
	 */
	public static TaskLogMessage trace(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		BaseTask.logTrace(context, messageKey, varArgs);
		TaskLogMessage message = null;
		if(context != null) {
			message = context.config(messageKey, varArgs);
			try {
				EntityManagerFacade.persist(message);
			} catch (PersistenceException e) {
				BaseTask.logErrorException(context, e, COULD_NOT_SAVE_LOG_MESSAGE_TO_OM);
				return null;
			}
		}
		return message;
	}
	
	/**
	 * Only changes the context in memory; nothing is stored until saveTaskExecutionContext runs.
	 */
	public static void setVerboseRunningStatus(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		
		if(context != null) {
			context.setVerboseRunningStatus(messageKey, varArgs);
		}
	}
	
	public static void setRunningStatus(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		
		if(context != null) {
			context.setRunningStatus(messageKey, varArgs);
		}
	}
	/**
	 * Status is set first, then the same key and arguments are logged and persisted as an info
	 * message, so the status text and the log entry match.
	 */
	public static void setRunningStatusAndLogInfo(TaskExecutionContext context, String messageKey, Serializable ...varArgs) {
		BaseTask.setRunningStatus(context, messageKey, varArgs);
		BaseTask.info(context, messageKey, varArgs);
	}
	
	/**
	 * Set true by alertError and alertErrorWithException and read by finish(); within this class
	 * only the setter can clear it.
	 */
	protected boolean errorDuringExecution_ = false;
	/**
	 * The signal is taken once, here; setTaskExecutionContext later replaces ctx but leaves this
	 * signal in place.
	 */
	public BaseTask(TaskExecutionContext ctx) {		
		this.ctx = ctx;
		if(ctx != null) {
			this.signal = ctx.getTaskSignal();
		}	
	}
	@Override
	public TaskExecutionContext getTaskExecutionContext(){
		return ctx;
	}
	@Override
	public void setTaskExecutionContext(TaskExecutionContext ctx){
		this.ctx = ctx;
	}
	/**
	 * Instance shortcuts go through getTaskExecutionContext, so a subclass that overrides the
	 * getter changes the context used for logging.
	 */
	protected void logInfo(String messageKey, Serializable ...varArgs) {
		logInfo(getTaskExecutionContext(), messageKey, varArgs);
	}
	protected void logWarn(String messageKey, Serializable ...varArgs) {
		logWarn(getTaskExecutionContext(), messageKey, varArgs);
	}
	protected void logError(String messageKey, Serializable ...varArgs) {
		logError(getTaskExecutionContext(), messageKey, varArgs);
	}
	/**
	 * Instance exception variants accept only LocalizedException, narrower than the static
	 * Throwable form.
	 */
	protected void logErrorException(LocalizedException e, String messageKey, Serializable ...varArgs) {
		logErrorException(getTaskExecutionContext(), e, messageKey, varArgs);
	}
	protected void logWarnException(LocalizedException e, String messageKey, Serializable ...varArgs) {
		logWarnException(getTaskExecutionContext(), e, messageKey, varArgs);
	}
	
	
	protected TaskExecutionContext ctx = null;
	protected TaskSignal signal = null;


	/**
	 * Without a signal the task never reports an interrupt, and cancel, kill and stop do nothing.
	 */
	@Override
	public Boolean hasInterruptSignal() {
		if(signal != null) {
			return signal.hasInterrupt();
		}
		return false;
	}

	/**
	 * Cancel is a stop whose reason is the localized TASK_CANCELED text.
	 */
	@Override
	public void cancel() {
		if(signal != null) {
			signal.stop(logger.getMsgString(TASK_CANCELED));
		}
	}

	@Override
	public void kill(String reason) {
		if(signal != null) {
			signal.kill(reason);
		}
	}

	@Override
	public void stop(String reason) {
		if(signal != null) {
			signal.stop(reason);
		}
	}

	/**
	 * Lets the signal throw InterruptedException when an interrupt is pending; without a signal it
	 * returns quietly.
	 */
	public void checkInterrupt() throws InterruptedException {
		if(signal != null) {
			signal.checkInterrupt();
		}
	}

	@Override
	public Integer getPriority() {
		// Null rather than a default when there is no context.
		return ctx != null ? ctx.getTaskPriority() : null;
	}
	/**
	 * Requires a non-null ctx, which is used without a check. The completion time is set before
	 * either branch so both outcomes record it.
	 */
	@Override
	public void finish() {
		ctx.setCompletionTime(new Date());
		
		if(signal != null && signal.hasInterrupt()) {
			ctx.setRunningStatus(TASK_INTERRUPTED);
			ctx.setState(TaskState.CANCELLED);
			// alertError also sets errorDuringExecution_, so after an interrupt the flag is true
			// even if the run had no other error.
			alertError(TASK_INTERRUPTED_ALERT, TASK_INTERRUPTED_LOG_MESSAGE, signal.getMessage());
		} else {
			ctx.setRunningStatus(TASK_FINISHED);
			// An earlier error alert turns a normal end into ERROR; warnings alone leave FINISHED.
			ctx.setState(!isErrorDuringExecution() ? TaskState.FINISHED : TaskState.ERROR);
			info(TASK_FINISHED);
		}
		// Saved last so completion time, state, status and the new alert or message reach the
		// store in one merge.
		saveTaskExecutionContext();
	}
	/**
	 * Save task execution context.
	 */
	public void saveTaskExecutionContext() {
		
		// Loads the stored copy by id; ctx must already be stored, since the result is used
		// without a null check. Links missing on the stored row are cleared on ctx so the merge
		// does not add them.
		TaskExecutionContext existingCtx = EntityManagerFacade.find(TaskExecutionContext.class, ctx.getId());
		if(existingCtx.getTaskInstance() == null) {
			ctx.setTaskInstance(null); 
		}
		if(existingCtx.getTaskSchedule() == null) {
			ctx.setTaskSchedule(null);
		}
		
		try {
			// Data and both status keys with parameters are read before the merge and set again on
			// the returned instance, so the object this task keeps holds them whatever the merge
			// copies.
			Map<String, Serializable> map = ctx.getData();
			String shortDesc = ctx.getRunningStatusKey();
			
			ArrayList<Serializable> shortDescParams = ctx.getRunningStatusParameters();
			
			String longDesc = ctx.getVerboseRunningStatusKey();
			
			ArrayList<Serializable> longDescParams = ctx.getVerboseRunningStatusParameters();
			
			// ctx now points at the instance merge returned; all later calls on this task use it.
			ctx = EntityManagerFacade.merge(ctx);
			ctx.setData(map);
			ctx.setRunningStatusFromList(shortDesc, shortDescParams);
			ctx.setVerboseRunningStatusFromList(longDesc, longDescParams);
			// The signal is put back on the merged instance so interrupt checks keep working
			// through it.
			if(signal != null) { ctx.setTaskSignal(signal); }
		} catch (PersistenceException e) {
			// On failure ctx keeps the unmerged instance and the error is only logged.
			logErrorException(e, COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT);
		}
	}
	

	
	public TaskLogMessage info(String messageKey, Serializable ...varArgs) {
		return BaseTask.info(getTaskExecutionContext(), messageKey, varArgs);
	}
	public TaskLogMessage warn(String messageKey, Serializable ...varArgs) {
		return BaseTask.warn(getTaskExecutionContext(), messageKey, varArgs);
	}
	public void setVerboseRunningStatus(String messageKey, Serializable ...varArgs) {
		BaseTask.setVerboseRunningStatus(getTaskExecutionContext(), messageKey, varArgs);
	}
	public void setRunningStatus(String messageKey, Serializable ...varArgs) {
		BaseTask.setRunningStatus(getTaskExecutionContext(), messageKey, varArgs);
	}
	public void setRunningStatusAndLogInfo(String messageKey, Serializable ...varArgs) {
		BaseTask.setRunningStatusAndLogInfo(getTaskExecutionContext(), messageKey, varArgs);
	}
	/**
	 * The context creates the alert for alertKey; with no context nothing is created and null is
	 * returned.
	 */
	public TaskAlert alertError(String alertKey, String messageKey, Serializable ...varArgs) {
		TaskAlert alert = null;
		if(ctx != null) {
			alert = alertError(ctx.alert(alertKey), messageKey, varArgs);
		}
		return alert;
	}
	/**
	 * Flags the error even with no context. Adds one error message to the alert, merges it and
	 * attaches the merged alert to the context; a failed merge returns null but leaves the flag
	 * set.
	 */
	public TaskAlert alertError(TaskAlert alert, String messageKey, Serializable ...varArgs) {
		TaskAlert result = null;
		setErrorDuringExecution(true);
		logError(messageKey, varArgs);
		if(ctx != null) {
			alert.addTaskLogMessage(ctx.error(messageKey, varArgs));
			try {
				result = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(result);
				
			} catch (PersistenceException e) {
				logErrorException(e, COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return result;
	}
	public TaskAlert alertWarn(String alertKey, String messageKey, Serializable ...varArgs) {
		TaskAlert alert = null;
		if(ctx != null) {
			alert = alertWarn(ctx.alert(alertKey), messageKey, varArgs);
		}
		return alert;
	}
	/**
	 * Unlike alertError, this leaves errorDuringExecution_ untouched, so warnings never turn
	 * FINISHED into ERROR.
	 */
	public TaskAlert alertWarn(TaskAlert alert, String messageKey, Serializable ...varArgs) {
		TaskAlert result = null;

		logWarn(messageKey, varArgs);
		if(ctx != null) {
			alert.addTaskLogMessage(ctx.warn(messageKey, varArgs));
			try {
				result = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(result);
			} catch (PersistenceException e) {
				logErrorException(e, COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return result;
	}
	
	public TaskAlert alertErrorWithException(LocalizedException e,String alertKey, String messageKey, Serializable ...varArgs) {
		TaskAlert alert = null;
		if(ctx != null) {
			alert = alertErrorWithException(e, ctx.alert(alertKey), messageKey, varArgs);
		}
		return alert;
	}
	

	/**
	 * Adds the top message, then one per LocalizedException in the cause chain, starting with e
	 * itself, stopping at the first cause of another type. Example: key M, e with key A caused by
	 * LocalizedException B caused by IOException gives M, A, B.
	 */
	public TaskAlert alertErrorWithException(LocalizedException e, TaskAlert alert, String messageKey, Serializable ...varArgs) {
		TaskAlert result = null;
		setErrorDuringExecution(true);
		logErrorException(e, messageKey, varArgs);
		if(ctx != null) {
			alert.addTaskLogMessage(ctx.error(messageKey, varArgs));
			Throwable cause = e;
			while(cause != null && cause instanceof LocalizedException) {
				LocalizedException le = (LocalizedException) cause;
				alert.addTaskLogMessage(ctx.error(le.getMsgKey(), le.getVarArgs()));
				cause = le.getCause();
			}
			try {
				result = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(result);
			} catch (PersistenceException e1) {
				logErrorException(e1, COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return result;
	}
	
	
	/**
	 * Appends to the alert already on ctx under alertKey, or creates one if there is none. The
	 * returned data pairs the saved alert with only the messages this call added. It is null when
	 * ctx is null; when the alert cannot be saved, it holds no alert and no messages.
	 */
	public AppendedAlertData assureAlertErrorWithException(LocalizedException e,String alertKey, String messageKey, Serializable ...varArgs) {
		AppendedAlertData data = null;
		if(ctx != null) {
			TaskAlert existingAlert = ctx.containsAlertWithKey(alertKey);
			TaskAlert savedAlert = null;
			Collection<TaskLogMessage> newLogMessages = new ArrayList<TaskLogMessage>();
			if(existingAlert != null) {
				// Record the current log messages.
				Collection<TaskLogMessage> originalMessages = new ArrayList<TaskLogMessage>(existingAlert.getTaskLogMessageCollection());
				savedAlert = alertErrorWithException(e, existingAlert, messageKey, varArgs);
				if(savedAlert != null) {
					newLogMessages.addAll(savedAlert.getTaskLogMessageCollection());
				}
				// removeAll matches with TaskLogMessage equality. Example: 3 messages before, 2
				// appended, so the saved alert holds 5 and 2 remain.
				newLogMessages.removeAll(originalMessages); // Remove the old messages.
			} else {
				savedAlert = alertErrorWithException(e, alertKey, messageKey, varArgs);
				if(savedAlert != null) {
					// A new alert holds only this call's messages, so no subtraction is needed.
					newLogMessages.addAll(savedAlert.getTaskLogMessageCollection());
				}
			}
			data = new AppendedAlertData(savedAlert, newLogMessages);
		}
		return data;
	}
	
	/**
	 * Same pattern as assureAlertErrorWithException without the cause chain; it also sets
	 * errorDuringExecution_ through alertError.
	 */
	public AppendedAlertData assureAlertError(String alertKey, String messageKey, Serializable ...varArgs) {
		AppendedAlertData data = null;
		if(ctx != null) {
			TaskAlert existingAlert = ctx.containsAlertWithKey(alertKey);
			TaskAlert savedAlert = null;
			Collection<TaskLogMessage> newLogMessages = new ArrayList<TaskLogMessage>();
			if(existingAlert != null) {
				// Record the current log messages.
				Collection<TaskLogMessage> originalMessages = new ArrayList<TaskLogMessage>(existingAlert.getTaskLogMessageCollection());
				
				savedAlert = alertError(existingAlert, messageKey, varArgs);
				if(savedAlert != null) {
					newLogMessages.addAll(savedAlert.getTaskLogMessageCollection());
				}
				newLogMessages.removeAll(originalMessages); // Remove the old messages.
			} else {
				savedAlert = alertError(alertKey, messageKey, varArgs);
				if(savedAlert != null) {
					newLogMessages.addAll(savedAlert.getTaskLogMessageCollection());
				}
			}
			data = new AppendedAlertData(savedAlert, newLogMessages);
		}
		return data;		
	}

	
	
	public TaskAlert alertWarnWithException(LocalizedException e, String alertKey, String messageKey, Serializable ...varArgs) {
		TaskAlert alert = null;
		if(ctx != null) {
			alert = alertWarnWithException(e, ctx.alert(alertKey), messageKey, varArgs);
		}
		return alert;
	}
	
	
	
	/**
	 * Same cause walk as the error variant, with warning-level messages; the flag is not set, and
	 * a failed merge is logged as a warning.
	 */
	public TaskAlert alertWarnWithException(LocalizedException e, TaskAlert alert, String messageKey, Serializable ...varArgs) {
		TaskAlert result = null;
		
		logWarnException(e, messageKey, varArgs);
		
		if(ctx != null) {
			alert.addTaskLogMessage(ctx.warn(messageKey, varArgs));
			Throwable cause = e;
			while(cause != null && cause instanceof LocalizedException) {
				LocalizedException le = (LocalizedException) cause;
				alert.addTaskLogMessage(ctx.warn(le.getMsgKey(), le.getVarArgs()));
				cause = le.getCause();
			}
			
			try {
				result = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(result);
				
			} catch (PersistenceException e1) {
				logWarnException(e1, COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return result;
	}
	
	/**
	 * Warning counterpart of assureAlertErrorWithException; the returned data follows the same
	 * rules.
	 */
	public AppendedAlertData assureAlertWarnWithException(LocalizedException e,String alertKey, String messageKey, Serializable ...varArgs) {
		AppendedAlertData data = null;
		if(ctx != null) {
			TaskAlert existingAlert = ctx.containsAlertWithKey(alertKey);
			TaskAlert savedAlert = null;
			Collection<TaskLogMessage> newLogMessages = new ArrayList<TaskLogMessage>();
			if(existingAlert != null) {
				// Record the current log messages.
				Collection<TaskLogMessage> originalMessages = new ArrayList<TaskLogMessage>(existingAlert.getTaskLogMessageCollection());
				savedAlert = alertWarnWithException(e, existingAlert, messageKey, varArgs);
				if(savedAlert != null) {
					newLogMessages.addAll(savedAlert.getTaskLogMessageCollection());
				}
				newLogMessages.removeAll(originalMessages); // Remove the old messages.
			} else {
				savedAlert = alertWarnWithException(e, alertKey, messageKey, varArgs);
				if(savedAlert != null) {
					newLogMessages.addAll(savedAlert.getTaskLogMessageCollection());
				}
			}
			data = new AppendedAlertData(savedAlert, newLogMessages);
		}
		return data;
	}
	
	/**
	 * Warning counterpart of assureAlertError; only the newly added warning messages are returned.
	 */
	public AppendedAlertData assureAlertWarn(String alertKey, String messageKey, Serializable ...varArgs) {
		AppendedAlertData data = null;
		if(ctx != null) {
			TaskAlert existingAlert = ctx.containsAlertWithKey(alertKey);
			TaskAlert savedAlert = null;
			Collection<TaskLogMessage> newLogMessages = new ArrayList<TaskLogMessage>();
			if(existingAlert != null) {
				// Record the current log messages.
				Collection<TaskLogMessage> originalMessages = new ArrayList<TaskLogMessage>(existingAlert.getTaskLogMessageCollection());
				
				savedAlert = alertWarn(existingAlert, messageKey, varArgs);
				if(savedAlert != null) {
					newLogMessages.addAll(savedAlert.getTaskLogMessageCollection());
				}
				newLogMessages.removeAll(originalMessages); // Remove the old messages.
			} else {
				savedAlert = alertWarn(alertKey, messageKey, varArgs);
				if(savedAlert != null) {
					newLogMessages.addAll(savedAlert.getTaskLogMessageCollection());
				}
			}

			data = new AppendedAlertData(savedAlert, newLogMessages);
		}
		return data;		
	}
	
	/**
	 * Each call saves the whole context at once, so setting several keys this way costs one merge
	 * per key.
	 */
	public void setContextData(String key, Serializable value){
		if(ctx != null) {
			ctx.addContextData(key, value);
			saveTaskExecutionContext();
		}
	}
	

	/**
	 * Adds every entry first and saves once at the end; with no context nothing is added or saved.
	 */
	public void setContextData(Map<String, Serializable> contextData){
		if(ctx != null) {
			for(String key : contextData.keySet()){
				Serializable data = contextData.get(key);
				ctx.addContextData(key, data);
			}
			saveTaskExecutionContext();
		}
	}

	@Override
	public boolean isErrorDuringExecution() {
		return errorDuringExecution_;
	}
	@Override
	public void setErrorDuringExecution(boolean errorDuringExecution) {
		this.errorDuringExecution_ = errorDuringExecution;
	}

}
