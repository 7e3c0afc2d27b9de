/*
 * Provides the base for task workers: it holds a TaskExecutionContext and the TaskSignal taken
 * from it, and routes status, logging, context data and alerts through them. A null context lets a
 * worker run outside a task. In that case interrupt checks, status updates and context data do
 * nothing, and the alert methods return null. Logging goes through static BaseTask helpers. Each
 * alert method logs, creates a TaskLogMessage through the context, attaches it to a TaskAlert,
 * persists the message, merges the alert and registers the merged alert on the context.
 * Persistence failures are logged instead of thrown. The assure* methods reuse an alert found by
 * key or create one, and report only the messages added by that call.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.util.LocalizedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;

public abstract class BaseWorker {
	private static final Logger logger = LoggerFactory.getLogger(BaseWorker.class);
	
	/**
	 * May be null for non-task use; saveTaskExecutionContext replaces it with the merged instance.
	 */
	protected TaskExecutionContext ctx = null;
	/**
	 * Captured once from the context at construction and reattached to the merged context after
	 * each save.
	 */
	protected TaskSignal signal = null;
	
	public BaseWorker(TaskExecutionContext ctx) {
		this.ctx = ctx;
		if (null != ctx)
			this.signal = ctx.getTaskSignal();
	}
	
	public abstract void run() throws WorkerException, InterruptedException;
	
	/**
	 * With no context or signal this returns at once. Otherwise the signal decides whether to
	 * throw InterruptedException.
	 */
	public void checkInterrupt() throws InterruptedException {
		// Allow worker to be used by non-tasks 
		if (null == this.ctx || null == this.signal)
			return;
		signal.checkInterrupt();
	}
	
	public void setVerboseRunningStatus(String key, Serializable... args) {
		// Allow workers to be used by non-tasks
		if (null == this.ctx)
			return;
		ctx.setVerboseRunningStatus(key, args);
	}
	
	public void setRunningStatus(String key, Serializable... args) {
		// Allow workers to be used by non-tasks
		if (null == this.ctx)
			return;
		ctx.setRunningStatus(key, args);
	}
	
	/**
	 * Applies the status first, then logs the same key and arguments at info level.
	 */
	public void setRunningStatusAndLogInfo(String key,
			Serializable... args) {
		setRunningStatus(key, args);
		info(key, args);
	}
	
	protected EntityManagerFacade getEntityManagerFacade() {
		return new EntityManagerFacade();
	}
	
	public TaskExecutionContext getTaskExecutionContext() {
		return ctx;
	}
	
	/**
	 * Expects a non-null context; setContextData checks this before calling. The stored copy is
	 * loaded first, and a task instance or schedule missing from it is cleared on ctx, so the
	 * merge does not write those links back. Data and both status key/parameter pairs are captured
	 * before the merge and reapplied to the returned instance, so in-memory values survive even if
	 * the merged copy differs. If persistence fails, the error is logged and ctx stays the
	 * unmerged object.
	 */
	public void saveTaskExecutionContext() {
		TaskExecutionContext existingCtx = EntityManagerFacade.find(TaskExecutionContext.class, ctx.getId());
		if (null == existingCtx.getTaskInstance())
			ctx.setTaskInstance(null);
		if (null == existingCtx.getTaskSchedule())
			ctx.setTaskSchedule(null);
		try {
			final Map<String, Serializable> data = ctx.getData();
			final String rsKey = ctx.getRunningStatusKey();
			final ArrayList<Serializable> rsParams = ctx.getRunningStatusParameters();
			final String vrsKey = ctx.getVerboseRunningStatusKey();
			final ArrayList<Serializable> vrsParams = ctx.getVerboseRunningStatusParameters();
			ctx = EntityManagerFacade.merge(ctx);
			ctx.setData(data);
			ctx.setRunningStatusFromList(rsKey, rsParams);
			ctx.setVerboseRunningStatusFromList(vrsKey, vrsParams);
			if (null != signal)
				ctx.setTaskSignal(signal);
		} catch (PersistenceException e) {
			logErrorException(e, BaseTask.COULD_NOT_SAVE_TASK_EXECUTION_CONTEXT);
		}		
	}
	
	/**
	 * These four return the TaskLogMessage built by BaseTask for this context; the log* helpers
	 * below return nothing.
	 */
	public TaskLogMessage error(String key, Serializable... args) {
		return BaseTask.error(ctx, key, args);
	}
	
	public TaskLogMessage info(String key, Serializable... args) {
		return BaseTask.info(ctx, key, args);
	}
	
	public TaskLogMessage trace(String key, Serializable... args) {
		return BaseTask.trace(ctx, key, args);
	}
	
	public TaskLogMessage warn(String key, Serializable... args) {
		return BaseTask.warn(ctx, key, args);
	}
	
	/**
	 * Saves after every single entry; the map overload adds all entries and then saves once.
	 */
	public void setContextData(String name, Serializable value) {
		if (null != ctx) {
			ctx.addContextData(name, value);
			saveTaskExecutionContext();
		}
	}
	
	public void setContextData(Map<String,Serializable> contextData) {
		if (null != ctx) {
			for (String name : contextData.keySet())
				ctx.addContextData(name, contextData.get(name));
			saveTaskExecutionContext();
		}
	}

	
	protected void logInfo(String key, Serializable... args) {
		BaseTask.logInfo(getTaskExecutionContext(), key, args);
	}
	
	protected void logWarn(String key, Serializable... args) {
		BaseTask.logWarn(getTaskExecutionContext(), key, args);
	}
	
	protected void logError(String key, Serializable... args) {
		BaseTask.logError(getTaskExecutionContext(), key, args);
	}
	
	protected void logErrorException(Throwable ex, String key, Serializable... args) {
		BaseTask.logErrorException(getTaskExecutionContext(),
				ex, key, args);
	}
	
	protected void logWarnException(Throwable ex, String key, Serializable... args) {
		BaseTask.logWarnException(getTaskExecutionContext(),
				ex, key, args);
	}
	
	/**
	 * The context creates the named TaskAlert, and the work is done by the TaskAlert overload;
	 * returns null without a context.
	 */
	public TaskAlert alertError(String alert, String key, Serializable... args) {
		TaskAlert ret = null;
		if (null != ctx) 
			ret = alertError(ctx.alert(alert), key, args);
		return ret;
	}
	
	/**
	 * The error is logged even without a context. The message is persisted before the alert is
	 * merged, so the merged alert refers to a stored message. Returns the merged alert that was
	 * added to the context, or null if there is no context or persistence failed.
	 */
	public TaskAlert alertError(TaskAlert alert, String key, Serializable... args) {
		TaskAlert ret = null;
		logError(key, args);
		if (null != ctx) {
			TaskLogMessage m = ctx.error(key, args);
			alert.addTaskLogMessage(m);
			try {
				EntityManagerFacade.persist(m);
				ret = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(ret);
			} catch (PersistenceException ex) {
				logErrorException(ex, BaseTask.COULD_NOT_SAVE_ALERT_TO_OM);
			}
			
		}
		return ret;
	}
	
	public TaskAlert alertWarn(String alert, String key, Serializable... args) {
		TaskAlert ret = null;
		if (null != ctx) 
			ret = alertWarn(ctx.alert(alert), key, args);
		return ret;
	}
	
	/**
	 * Same flow as alertError at warn level; a persistence failure is still logged as an error.
	 */
	public TaskAlert alertWarn(TaskAlert alert, String key, Serializable... args) {
		TaskAlert ret = null;
		logWarn(key, args);
		if (null != ctx) {
			TaskLogMessage m = ctx.warn(key, args);
			alert.addTaskLogMessage(m);
			try {
				EntityManagerFacade.persist(m);
				ret = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(ret);
			} catch (PersistenceException ex) {
				logErrorException(ex, BaseTask.COULD_NOT_SAVE_ALERT_TO_OM);
			}
			
		}
		return ret;
	}
	
	public TaskAlert alertErrorWithException(LocalizedException e, String alert, String key, Serializable... args) {
		TaskAlert ret = null;
		if (null != ctx)
			ret = alertErrorWithException(e, ctx.alert(alert), key, args);
		return ret;
	}
	
	/**
	 * Attaches two messages: one for the caller's key and one built from the exception's own key
	 * and arguments. Both are persisted before the alert is merged.
	 */
	public TaskAlert alertErrorWithException(LocalizedException e, TaskAlert alert, String key, Serializable... args) {
		TaskAlert ret = null;
		logErrorException(e, key, args);
		if (null != ctx) {
			TaskLogMessage m0 = ctx.error(key, args);
			alert.addTaskLogMessage(m0);
			TaskLogMessage m1 = ctx.error(e.getMsgKey(), e.getVarArgs());
			alert.addTaskLogMessage(m1);
			try {
				EntityManagerFacade.persist(m0);
				EntityManagerFacade.persist(m1);
				ret = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(ret);
			} catch (PersistenceException ex) {
				logErrorException(ex, BaseTask.COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return ret;
	}

	/**
	 * Before appending to an existing alert, its messages are copied, and that copy is removed
	 * from the result afterward. For example, 3 existing messages plus 2 new ones leave the 2 new
	 * ones. A newly created alert contributes all of its messages. Returns null only without a
	 * context; if persistence fails, the returned data holds a null alert and no messages.
	 */
	public BaseTask.AppendedAlertData assureAlertErrorWithException(LocalizedException e, String alertName, String msg, Serializable... args) {
		BaseTask.AppendedAlertData ret = null;
		if (null != ctx) {
			TaskAlert a = ctx.containsAlertWithKey(alertName);
			final Collection<TaskLogMessage> messages = new ArrayList<TaskLogMessage>();
			TaskAlert alert = null;
			if (null != a) {
				final ArrayList<TaskLogMessage> messagesBefore = new ArrayList<TaskLogMessage>(a.getTaskLogMessageCollection());
				alert = alertErrorWithException(e, a, msg, args);
				if (null != alert)
					messages.addAll(alert.getTaskLogMessageCollection());
				messages.removeAll(messagesBefore);
			} else {
				alert = alertErrorWithException(e, alertName, msg, args);
				if (null != alert)
					messages.addAll(alert.getTaskLogMessageCollection());
				
			}			
			ret = new BaseTask.AppendedAlertData(alert, messages);
			
		}
		return ret;
	}
	
	/**
	 * Same reuse-or-create logic as assureAlertErrorWithException, with a single error message and
	 * no exception.
	 */
	public BaseTask.AppendedAlertData assureAlertError(String alertName, String msg, Serializable... args) {
		BaseTask.AppendedAlertData ret = null;
		if (null != ctx) {
			TaskAlert a = ctx.containsAlertWithKey(alertName);
			final Collection<TaskLogMessage> messages = new ArrayList<TaskLogMessage>();
			TaskAlert alert = null;
			if (null != a) {
				final ArrayList<TaskLogMessage> messagesBefore = new ArrayList<TaskLogMessage>(a.getTaskLogMessageCollection());
				alert = alertError(a, msg, args);
				if (null != alert)
					messages.addAll(alert.getTaskLogMessageCollection());
				messages.removeAll(messagesBefore);
			} else {
				alert = alertError(alertName, msg, args);
				if (null != alert)
					messages.addAll(alert.getTaskLogMessageCollection());
				
			}			
			ret = new BaseTask.AppendedAlertData(alert, messages);
			
		}
		return ret;
	}
	
	public TaskAlert alertWarnWithException(LocalizedException e, String alert, String key, Serializable... args) {
		TaskAlert ret = null;
		if (null != ctx)
			ret = alertWarnWithException(e, ctx.alert(alert), key, args);
		return ret;
	}
	
	/**
	 * Warn counterpart of alertErrorWithException; both messages are logged at warn level.
	 */
	public TaskAlert alertWarnWithException(LocalizedException e, TaskAlert alert, String key, Serializable... args) {
		TaskAlert ret = null;
		logWarnException(e, key, args);
		if (null != ctx) {
			TaskLogMessage m0 = ctx.warn(key, args);
			alert.addTaskLogMessage(m0);
			TaskLogMessage m1 = ctx.warn(e.getMsgKey(), e.getVarArgs());
			alert.addTaskLogMessage(m1);
			try {
				EntityManagerFacade.persist(m0);
				EntityManagerFacade.persist(m1);
				ret = EntityManagerFacade.merge(alert);
				ctx.addTaskAlert(ret);
			} catch (PersistenceException ex) {
				logErrorException(ex, BaseTask.COULD_NOT_SAVE_ALERT_TO_OM);
			}
		}
		return ret;
	}
	
	/**
	 * Same reuse-or-create logic as assureAlertErrorWithException, using the warn alerts.
	 */
	public BaseTask.AppendedAlertData assureAlertWarnWithException(LocalizedException e, String alertName, String msg, Serializable... args) {
		BaseTask.AppendedAlertData ret = null;
		if (null != ctx) {
			TaskAlert a = ctx.containsAlertWithKey(alertName);
			final Collection<TaskLogMessage> messages = new ArrayList<TaskLogMessage>();
			TaskAlert alert = null;
			if (null != a) {
				final ArrayList<TaskLogMessage> messagesBefore = new ArrayList<TaskLogMessage>(a.getTaskLogMessageCollection());
				alert = alertWarnWithException(e, a, msg, args);
				if (null != alert)
					messages.addAll(alert.getTaskLogMessageCollection());
				messages.removeAll(messagesBefore);
			} else {
				alert = alertWarnWithException(e, alertName, msg, args);
				if (null != alert)
					messages.addAll(alert.getTaskLogMessageCollection());
				
			}			
			ret = new BaseTask.AppendedAlertData(alert, messages);
			
		}
		return ret;
	}
	
	/**
	 * Same reuse-or-create logic as assureAlertError, using alertWarn.
	 */
	public BaseTask.AppendedAlertData assureAlertWarn(String alertName, String msg, Serializable... args) {
		BaseTask.AppendedAlertData ret = null;
		if (null != ctx) {
			TaskAlert a = ctx.containsAlertWithKey(alertName);
			final Collection<TaskLogMessage> messages = new ArrayList<TaskLogMessage>();
			TaskAlert alert = null;
			if (null != a) {
				final ArrayList<TaskLogMessage> messagesBefore = new ArrayList<TaskLogMessage>(a.getTaskLogMessageCollection());
				alert = alertWarn(a, msg, args);
				if (null != alert)
					messages.addAll(alert.getTaskLogMessageCollection());
				messages.removeAll(messagesBefore);
			} else {
				alert = alertWarn(alertName, msg, args);
				if (null != alert)
					messages.addAll(alert.getTaskLogMessageCollection());
				
			}			
			ret = new BaseTask.AppendedAlertData(alert, messages);
			
		}
		return ret;
	}
}
