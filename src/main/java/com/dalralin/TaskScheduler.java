/*
 * Drives the server's tasks from one scheduler thread. Each pass of the run loop drains the queue
 * filled by queueTask, adds the enabled database schedules that are due, and launches them all,
 * highest priority first. launch persists an execution context, builds the task and gives it its
 * own thread. Three concurrent maps index the running tasks by instance id, by context id and by
 * thread. The maps are filled on the scheduler thread, emptied by runTask on task threads, and
 * read by other threads through contains and getTask.
 */
package com.dalralin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.DatabaseRestoreTaskExecutionContext;
import com.dalralin.backup.server.om.entity.EmailTaskExecutionContext;
import com.dalralin.backup.server.om.entity.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.entity.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.task.Task;
import com.dalralin.backup.server.om.task.TaskSignal;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.DataProtectionPolicyTask;
import com.dalralin.backup.server.task.DatabaseRestoreTask;
import com.dalralin.backup.server.task.EmailTask;
import com.dalralin.backup.server.task.FileRestoreTask;
import com.dalralin.backup.server.task.MergeRecoveryPointsTask;

/**
 * Runs the server's tasks. A queued schedule runs at once; an enabled schedule of the database
 * runs when its next execution time has come, and gets its next time. Schedules that are due
 * together start in the order of their priority (highest first). Each run gets an execution
 * context of its task's kind, persisted before the task runs, and a signal to stop it; the task
 * is built through its (TaskExecutionContext) constructor, runs in a thread of its own and is
 * finished, which records its end state. One task instance runs at most once at a time.
 */
public class TaskScheduler implements Runnable {

	@I18NMessage("Could not start task {0}")
	public static final String COULD_NOT_START_TASK = "Errors.TaskScheduler.could-not-start-task";

	@I18NMessage("Task {0} ended with an error")
	public static final String TASK_FAILED = "Errors.TaskScheduler.task-failed";

	@I18NMessage("Could not record the end of task {0}")
	public static final String COULD_NOT_FINISH_TASK = "Errors.TaskScheduler.could-not-finish-task";

	@I18NMessage("Could not save the next execution time of schedule {0}")
	public static final String COULD_NOT_SAVE_SCHEDULE = "Errors.TaskScheduler.could-not-save-schedule";

	@I18NMessage("Task {0} is already running")
	public static final String TASK_ALREADY_RUNNING = "Messages.TaskScheduler.task-already-running";

	@I18NMessage("Server shutting down")
	public static final String SERVER_SHUTTING_DOWN = "Messages.TaskScheduler.server-shutting-down";

	private static final Logger logger = LoggerFactory.getLogger(TaskScheduler.class);

	/** How long the scheduler waits between looks at the due schedules. */
	private static final long TICK_MILLIS = 1000L;

	/** How long a shut down waits for the running tasks to end. */
	private static final long SHUTDOWN_WAIT_MILLIS = 10000L;

	/**
	 * Keyed by the exact task class: a class not listed here, even a subclass of a listed one,
	 * gets a plain TaskExecutionContext.
	 */
	private static final Map<Class<? extends Task>, Class<? extends TaskExecutionContext>> contextClasses = new HashMap<Class<? extends Task>, Class<? extends TaskExecutionContext>>();
	static {
		contextClasses.put(DataProtectionPolicyTask.class, PolicyTaskExecutionContext.class);
		contextClasses.put(FileRestoreTask.class, RestoreFilesTaskExecutionContext.class);
		contextClasses.put(MergeRecoveryPointsTask.class, MergeRecoveryPointsTaskExecutionContext.class);
		contextClasses.put(DatabaseRestoreTask.class, DatabaseRestoreTaskExecutionContext.class);
		contextClasses.put(EmailTask.class, EmailTaskExecutionContext.class);
	}

	/**
	 * Reverses the natural order so the highest priority polls first. For priorities 5 and 2,
	 * compare(5, 2) = Integer.compare(2, 5) = -1, so 5 leaves first. Equal priorities have no
	 * fixed order.
	 */
	private static final Comparator<TaskSchedule> byPriority = new Comparator<TaskSchedule>() {
		public int compare(TaskSchedule a, TaskSchedule b) {
			return Integer.compare(b.getPriority(), a.getPriority());
		}
	};

	/**
	 * Shared by queueTask callers and the scheduler thread. Every access holds its monitor, which
	 * also carries the wake-up signal.
	 */
	private final PriorityQueue<TaskSchedule> queue = new PriorityQueue<TaskSchedule>(11, byPriority);

	private final Map<UUID, Task> tasksByInstance = new ConcurrentHashMap<UUID, Task>();

	private final Map<UUID, Task> tasksByContext = new ConcurrentHashMap<UUID, Task>();

	/**
	 * Concurrent maps, because task threads remove their own entries while the scheduler thread
	 * adds entries and other threads read them.
	 */
	private final Map<Task, Thread> threads = new ConcurrentHashMap<Task, Thread>();

	private volatile boolean running = false;

	private Thread thread;

	public synchronized void start() {
		running = true;
		thread = new Thread(this, "Task Scheduler");
		// A daemon, so the scheduler alone never keeps the JVM running. Each start makes a fresh
		// thread, so start may follow shutdown.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops looking for schedules, kills the running tasks and waits a while for them to end.
	 */
	public synchronized void shutdown() {
		running = false;
		if (thread != null) {
			// The interrupt breaks the wait in run at once, instead of after the tick.
			thread.interrupt();
			try {
				thread.join(SHUTDOWN_WAIT_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
		// Copies are taken because runTask removes finished tasks concurrently. Every task is
		// killed before any join, so they wind down in parallel. The total wait is up to 10 s for
		// the scheduler plus up to 10 s per task thread, e.g. 40 s with three tasks.
		for (Task task : new ArrayList<Task>(threads.keySet())) {
			task.kill(logger.getMsgString(SERVER_SHUTTING_DOWN));
		}
		for (Thread taskThread : new ArrayList<Thread>(threads.values())) {
			try {
				taskThread.join(SHUTDOWN_WAIT_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (queue) {
			queue.clear();
		}
	}

	/**
	 * Runs the schedule's task at once (when the scheduler runs).
	 */
	public void queueTask(TaskSchedule schedule) {
		synchronized (queue) {
			queue.add(schedule);
			// Wakes run if it is waiting, so the schedule launches without waiting out the tick.
			queue.notifyAll();
		}
	}

	public boolean contains(TaskInstance instance) {
		return instance != null && tasksByInstance.containsKey(instance.getId());
	}

	public Task getTask(TaskInstance instance) {
		return instance == null ? null : tasksByInstance.get(instance.getId());
	}

	public Task getTask(TaskExecutionContext context) {
		return context == null ? null : tasksByContext.get(context.getId());
	}

	public void run() {
		while (running) {
			// Draining into a local queue keeps the lock short, so queueTask never blocks on the
			// database work and the launches below.
			PriorityQueue<TaskSchedule> toRun = new PriorityQueue<TaskSchedule>(11, byPriority);
			synchronized (queue) {
				toRun.addAll(queue);
				queue.clear();
			}
			try {
				toRun.addAll(takeDueSchedules());
			} catch (RuntimeException e) {
				// A failing database lookup is logged, and the schedules queued for this pass
				// still launch.
				logger.error(e, COULD_NOT_START_TASK, "");
			}
			while (!toRun.isEmpty()) {
				launch(toRun.poll());
			}
			synchronized (queue) {
				// Skips the wait when queueTask added work during the launches, so that work runs
				// on the next pass at once.
				if (running && queue.isEmpty()) {
					try {
						queue.wait(TICK_MILLIS);
					} catch (InterruptedException e) {
						// shut down
					}
				}
			}
		}
	}

	/**
	 * The enabled schedules whose time has come; each gets its next execution time at once, so
	 * that it is not taken twice.
	 */
	private List<TaskSchedule> takeDueSchedules() {
		List<TaskSchedule> due = new ArrayList<TaskSchedule>();
		Date now = new Date();
		List<TaskSchedule> schedules = EntityManagerFacade.findByQueryParameter(TaskSchedule.class,
				new QueryParameter<Boolean>("enabled", "enabled", Boolean.TRUE, QueryComparisonOperator.EQUAL));
		for (TaskSchedule schedule : schedules) {
			// Schedules of frequency NOW are never taken here; in this class they run only through
			// queueTask.
			if (schedule.getFrequencyType() == FrequencyType.NOW || !schedule.isDue(now)) {
				continue;
			}
			// Called on the schedule before the merge; the returned time itself is not used. A
			// schedule whose merge fails is logged and skipped.
			schedule.getNextExecutionTime();
			try {
				schedule = EntityManagerFacade.merge(schedule);
			} catch (PersistenceException e) {
				logger.error(e, COULD_NOT_SAVE_SCHEDULE, schedule.getName());
				continue;
			}
			TaskInstance instance = schedule.getTaskInstance();
			// A due schedule whose task instance is missing or not enabled is still merged above,
			// but nothing is launched for it.
			if (instance != null && Boolean.TRUE.equals(instance.getEnabled())) {
				due.add(schedule);
			}
		}
		return due;
	}

	private void launch(TaskSchedule schedule) {
		// Reloads the schedule so launch works on the stored version; a schedule not found in the
		// database is used as given.
		TaskSchedule stored = EntityManagerFacade.find(TaskSchedule.class, schedule.getId());
		if (stored != null) {
			schedule = stored;
		}
		final TaskInstance instance = schedule.getTaskInstance();
		if (instance == null || instance.getTaskClass() == null) {
			return;
		}
		final String name = instance.getName() != null ? instance.getName() : instance.getTaskClass().getSimpleName();
		// Only the scheduler thread adds to the maps, so no second launch of this instance can
		// slip in between this check and the puts below.
		if (contains(instance)) {
			logger.info(TASK_ALREADY_RUNNING, name);
			return;
		}
		final Task task;
		final TaskExecutionContext ctx;
		try {
			Class<? extends TaskExecutionContext> contextClass = contextClasses.get(instance.getTaskClass());
			if (contextClass == null) {
				contextClass = TaskExecutionContext.class;
			}
			// The context class needs a public (TaskInstance, TaskSchedule) constructor, and the
			// task class a public (TaskExecutionContext) one. Any failure here, including the
			// persist, is logged and nothing is launched.
			ctx = contextClass.getConstructor(TaskInstance.class, TaskSchedule.class).newInstance(instance, schedule);
			ctx.setTaskSignal(new TaskSignal());
			ctx.setState(TaskState.RUNNING);
			ctx.setStartTime(new Date());
			EntityManagerFacade.persist(ctx);
			task = instance.getTaskClass().getConstructor(TaskExecutionContext.class).newInstance(ctx);
		} catch (Exception e) {
			logger.error(e, COULD_NOT_START_TASK, name);
			return;
		}
		Thread taskThread = new Thread(new Runnable() {
			public void run() {
				runTask(task, name);
			}
		}, "Task " + name);
		// The signal learns its thread, and the maps are filled, before start. If the thread
		// started first, a quick task could run runTask's removals before the puts and leave its
		// instance marked running for good.
		ctx.getTaskSignal().setThread(taskThread);
		tasksByInstance.put(instance.getId(), task);
		tasksByContext.put(ctx.getId(), task);
		threads.put(task, taskThread);
		taskThread.start();
	}

	private void runTask(Task task, String name) {
		TaskExecutionContext ctx = task.getTaskExecutionContext();
		try {
			task.run();
		} catch (InterruptedException e) {
			// When the task has no interrupt signal, the interrupt is recorded through stop with
			// the exception's message; otherwise it is left as it is.
			if (!task.hasInterruptSignal()) {
				task.stop(e.getMessage());
			}
		} catch (Throwable e) {
			// Any other failure, Errors included, is logged and flagged on the task, and finish
			// still runs.
			logger.error(e, TASK_FAILED, name);
			task.setErrorDuringExecution(true);
		} finally {
			try {
				task.finish();
			} catch (Throwable e) {
				logger.error(e, COULD_NOT_FINISH_TASK, name);
			} finally {
				// The removals sit in an inner finally so a failing finish cannot leave the task
				// listed, which would keep its instance from ever running again.
				tasksByInstance.remove(ctx.getTaskInstance().getId());
				tasksByContext.remove(ctx.getId());
				threads.remove(task);
			}
		}
	}
}
