/*
 * Runs a set of injected service descriptions as periodic jobs on a ten-thread daemon pool. The
 * constructor first runs each task flagged to run at start on the calling thread, then schedules
 * every task at a fixed rate. It records each task's future and description by service type, and
 * updateTask uses both maps to cancel one task and reschedule it. close shuts the pool, waits up
 * to ten seconds, then closes a new wrapper for each recorded description.
 */
package com.zalvono.scheduler;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default scheduler that runs the scheduled services periodically on a pool of daemon threads.
 */
@Singleton
public class DefaultScheduler implements Scheduler {
  private final static Logger logger = LoggerFactory.getLogger(DefaultScheduler.class);

  private final ScheduledThreadPoolExecutor executor;

  private final Map<Class<? extends Runnable>, ScheduledServiceInfo> infos = new HashMap<>();

  private final Injector injector;

  private final Map<Class<? extends Runnable>, ScheduledFuture<?>> tasks = new HashMap<>();

  @Inject
  public DefaultScheduler(Injector injector, Set<ScheduledServiceInfo> infos) {
    logger.info("Starting up scheduler");

    this.injector = injector;

    // Daemon threads keep pending jobs from blocking JVM exit, and AbortPolicy makes any
    // submission after shutdown throw RejectedExecutionException.
    executor = new ScheduledThreadPoolExecutor(10, r -> {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    }, new ThreadPoolExecutor.AbortPolicy());
    // With both policies false, shutdown drops queued delayed and periodic runs instead of letting
    // them fire.
    executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);

    if (executor.isShutdown() || executor.isTerminated() || executor.isTerminating()) {
      logger.error("Scheduler startup failed");
    } else {
      logger.info("Scheduler is running");
    }

    // Debug the list of tasks
    logger.debug("Scheduling tasks " + infos);

    // Run any of the tasks that need to run before the periodic part is scheduled
    for (ScheduledServiceInfo info : infos) {
      InjectableRunnable task = new InjectableRunnable(injector, info);
      if (info.runAtStart) {
        // A start-up run that throws propagates out of the constructor before any task is
        // scheduled.
        task.run();
      }
    }

    // Schedule each task
    for (ScheduledServiceInfo info : infos) {
      InjectableRunnable task = new InjectableRunnable(injector, info);
      long initialDelay = info.initialDelayMillis();
      long periodicDelay = info.periodicDelayMillis();
      // With an initial delay of 1000 and a period of 5000, runs start at 1 s, 6 s, 11 s and so
      // on; a run that throws suppresses all later runs of that task.
      ScheduledFuture<?> future = executor.scheduleAtFixedRate(task, initialDelay, periodicDelay, TimeUnit.MILLISECONDS);
      // Both maps are keyed by service type, so a duplicate type overwrites the earlier entry
      // while its job stays scheduled.
      tasks.put(info.serviceType, future);

      this.infos.put(info.serviceType, info);
    }
  }

  /**
   * Shuts down the executor and closes any resources that were running in the scheduled tasks.
   */
  @Override
  public void close() {
    logger.info("Shutting down the scheduler and cleaning up scheduled tasks");

    executor.shutdown();

    boolean shutdown = false;
    Exception exception = null;
    try {
      shutdown = executor.awaitTermination(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      exception = e;
    }

    // An interruption is recorded rather than rethrown, and cleanup below runs even after a
    // timeout.
    if (!shutdown && exception != null) {
      logger.error("Unable to cleanly shutdown the scheduler due to an exception", exception);
    } else if (!shutdown) {
      logger.error("Unable to cleanly shutdown the scheduler after waiting 10 seconds");
    }

    infos.forEach((type, info) -> {
      logger.info("Closing scheduled task [" + type + "]");

      InjectableRunnable task = new InjectableRunnable(injector, info);
      try {
        task.close();
      } catch (Exception e) {
        logger.error("Failed to close scheduled task due to an exception", e);
      }
    });
  }

  @Override
  public void updateTask(Class<? extends Runnable> serviceType, long interval, TimeUnit unit) {
    ScheduledFuture<?> future = tasks.get(serviceType);
    if (future == null) {
      throw new RuntimeException("Invalid task [" + serviceType + "]");
    }

    // cancel(false) lets a run in progress finish; it returns false once the task is done or
    // cancelled, for example after close.
    if (!future.cancel(false)) {
      throw new RuntimeException("Unable to update task [" + serviceType + "] because it couldn't be cancelled");
    }

    ScheduledServiceInfo info = infos.get(serviceType);
    InjectableRunnable task = new InjectableRunnable(injector, info);
    // The interval serves as both initial delay and period, so an update to 30 SECONDS first runs
    // 30 s later.
    future = executor.scheduleAtFixedRate(task, interval, interval, unit);
    tasks.put(serviceType, future);
  }
}
