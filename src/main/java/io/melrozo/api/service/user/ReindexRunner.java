/*
 * Rebuilds the search index under a distributed lock. It deletes the index, lengthens the index
 * refresh interval, and starts numberOfWorkerThreads plain threads that each page users out of the
 * database by limit and offset and send them to the search engine. The run joins every worker,
 * restores the refresh interval, forces a refresh and shuts down the executor service it was
 * given. batchSize and numberOfWorkerThreads are public and are read when run starts, so they must
 * be set before then.
 */
package io.melrozo.api.service.user;

import io.melrozo.api.domain.UserMapper;
import io.melrozo.api.service.lock.ReindexDistributedLock;
import io.melrozo.api.service.search.SearchEngine;
import io.melrozo.domain.Buildable;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rebuilds the search index from the users in the database using a set of worker threads.
 */
public class ReindexRunner implements Runnable, Buildable<ReindexRunner> {
  private static final Logger logger = LoggerFactory.getLogger(ReindexRunner.class);

  private final ExecutorService executorService;

  private final ReindexDistributedLock reindexDistributedLock;

  private final SearchEngine searchEngine;

  private final UserMapper userMapper;

  public int batchSize = 100;

  public int numberOfWorkerThreads = 10;

  public ReindexRunner(ExecutorService executorService, SearchEngine searchEngine, UserMapper userMapper, ReindexDistributedLock reindexDistributedLock) {
    this.executorService = executorService;
    this.searchEngine = searchEngine;
    this.userMapper = userMapper;
    this.reindexDistributedLock = reindexDistributedLock;
  }

  @Override
  public void run() {
    try (ReindexDistributedLock lock = reindexDistributedLock.lock()) {
      // A null lock means another indexer holds it. Try-with-resources does not call close on a
      // null resource, so nothing is closed on this path.
      if (lock == null) {
        logger.debug("Reindex attempted to start but another indexer already started");
        return;
      }

      logger.info("Start reindex. Batch size [{}] Thread Count [{}]", batchSize, numberOfWorkerThreads);

      Instant start = Instant.now();
      searchEngine.deleteIndex();

      String originalRefreshInterval = searchEngine.getIndexRefreshInterval();
      // The 60 second interval used during the bulk load is restored in the finally block, even if
      // joining a worker fails.
      searchEngine.setIndexRefreshInterval("60s");
      try {
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < numberOfWorkerThreads; i++) {
          // The threads are created directly, and the executor service is not used to run the
          // workers.
          threads.add(new Thread(new ReindexWorker(i)));
        }

        threads.forEach(Thread::start);

        try {
          for (Thread thread : threads) {
            thread.join();
          }
        } catch (Exception e) {
          logger.error("Unable to complete search engine reindex.", e);
        }
      } finally {
        searchEngine.setIndexRefreshInterval(originalRefreshInterval);
      }

      Duration duration = Duration.between(start, Instant.now());
      // Seconds are truncated, so 2500 ms is logged as 2 seconds.
      logger.info("Reindex completed in [{}] ms or [{}] seconds.", duration.toMillis(), TimeUnit.MILLISECONDS.toSeconds(duration.toMillis()));
      searchEngine.refresh();
      executorService.shutdown();
    }
  }

  private class ReindexWorker implements Runnable {
    public final int threadNumber;

    public ReindexWorker(int threadNumber) {
      this.threadNumber = threadNumber;
    }

    @Override
    public void run() {
      int iterationNumber = 0;
      while (true) {
        // Workers interleave their batches so each thread takes every numberOfWorkerThreads-th batch
        long offset = (threadNumber * batchSize) + (iterationNumber * batchSize * numberOfWorkerThreads);

        Instant start = Instant.now();
        List users = userMapper.retrieveLimitOffset(batchSize, offset);
        // A worker stops at its first empty page, and because its offsets only grow, every later
        // page would also lie past the last row.
        if (users.isEmpty()) {
          return;
        }

        Instant mid = Instant.now();
        searchEngine.index(users);
        if (logger.isDebugEnabled()) {
          logger.debug("   - Thread [{}] Index [{}] to [{}]. Retrieve from db took [{}] ms.", threadNumber, offset, offset + batchSize, Duration.between(start, mid).toMillis());
          logger.debug("     - Search index request took [{}] ms.", Duration.between(mid, Instant.now()).toMillis());
        }

        iterationNumber += 1;
      }
    }
  }
}
