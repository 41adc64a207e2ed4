/*
 * Collects JSON log objects in memory and writes them to shared storage in batches, then wakes the
 * sender. emitLog adds to a lock-free queue and starts the write runner. On each period the runner
 * calls write, which queues writeSync on the executor. writeSync drains the queue into batches,
 * inserts each batch asynchronously and resumes the sender. Draining, resetting and replacing the
 * runner all happen while holding the buffer queue's lock, so a restart cannot swap the runner
 * mid-drain.
 */
package jp.co.gu3;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;

import jp.co.gu3.internal.RetryableTaskRunner;
import jp.co.gu3.storage.Records;
import jp.co.gu3.storage.SLKStorage;

import org.json.JSONArray;
import org.json.JSONObject;

public class SLKLogWriter {

    protected SLKLogger logger;
    protected String identifier;
    protected String tagPattern;
    /**
     * Producers add without locking. Only the drain in writeSync, and runner changes, take this
     * object's lock.
     */
    protected ConcurrentLinkedQueue<JSONObject> buffer = new ConcurrentLinkedQueue<JSONObject>();
    protected RetryableTaskRunner writeTask;
    protected ScheduledExecutorService executor;
    protected int logLimit;
    protected double writeInterval;
    protected int maxRetryCount;
    protected SLKStorage logStore;
    protected SLKLogSender sender;

    public SLKLogWriter() {
    }

    public SLKLogWriter(SLKLogger logger, String tagPattern, int logLimit, double writeInterval, int maxRetryCount, SLKLogSender sender) {
        this.initialize(logger, tagPattern, logLimit, writeInterval, maxRetryCount, sender);
    }

    public void initialize(SLKLogger logger, String tagPattern, int logLimit, double writeInterval, int maxRetryCount, SLKLogSender sender) {
        this.identifier = UUID.randomUUID().toString();
        this.tagPattern = tagPattern;
        this.logger = logger;
        this.logLimit = logLimit;
        this.writeInterval = writeInterval;
        this.maxRetryCount = maxRetryCount;
        this.logStore = logger.getLogStore();
        this.sender = sender;
        this.executor = logger.getExecutor();
    }

    public void start() {
        // Seconds are converted to milliseconds, with truncation. For example, 0.5 gives 500. The
        // same value is passed twice, so the first run and each later run use the same delay.
        int timerPeriod = (int)(this.writeInterval * 1000);
        this.writeTask = new RetryableTaskRunner(
                new Runnable() {
                    public void run() {
                        write();
                    }
                },
                timerPeriod,
                timerPeriod,
                this.maxRetryCount,
                this.executor);

        this.writeTask.tryToStart();
    }

    public void resume() {
        this.writeTask.tryToStart();
    }

    public void suspend() {
        this.writeTask.reset();
    }

    /**
     * Requires start to have run, since it uses the runner that start creates. Each new log
     * restarts the runner if an empty buffer had reset it.
     */
    public void emitLog(JSONObject logObject) {
        this.buffer.add(logObject);
        this.writeTask.tryToStart();
    }

    protected void reloadLogStore() {
    }

    public void write() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writeSync();
            }
        });
    }

    public void writeSync() {
        SLKDebug.d("Write");
        // A reset on empty stops the periodic timer until the next emitLog.
        if (this.buffer.isEmpty()) {
            // データがなければ書き込まない
            synchronized (buffer) {
                this.writeTask.reset();
            }
        } else {
            Iterator<JSONObject> iterator;
            synchronized (buffer) {
                iterator = buffer.iterator();
                while (iterator.hasNext()) {
                    // logLimit件ずつまとめてストレージに書き込む
                    final long logCount = Math.min(buffer.size(), logLimit);
                    SLKDebug.d("write buffer count " + String.valueOf(buffer.size()) + " logCount " + String.valueOf(logCount));
                    final JSONArray jsonLogs = new JSONArray();
                    for (int i = 0; i < logCount; i++) {
                        jsonLogs.put(iterator.next());
                        iterator.remove();
                    }
                    final String pattern = tagPattern;
                    // Each insert runs as its own executor task, so writeSync returns before the
                    // rows are stored.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            SLKLogWriter.this.logStore.insert(pattern, jsonLogs);
                        }
                    });
                }
                // Wakes the sender after any nonempty drain, so stored rows get sent even if the
                // sender had reset itself for an empty store.
                this.sender.resume();
            }
        }
    }

    public void setLogLimit(int logLimit) {
        this.logLimit = logLimit;
    }

    /**
     * Unlike the sender's setter, this one rebuilds the runner immediately, so the new interval
     * applies at once.
     */
    public void setInterval(double writeInterval) {
        this.writeInterval = writeInterval;
        synchronized (this.buffer) {
            this.suspend();
            // 書き込みタイマーを再スタート
            this.writeTask = null;
            this.start();
        }
    }

    public void restart() {
        synchronized (this.buffer) {
            // 書き込みタイマーを再スタート
            this.suspend();
            this.writeTask = null;
            this.start();
        }
    }

    private Records getRecordsFromStorage() {
        SLKDebug.d("getRecordsFromStorage " + this.tagPattern + " " + String.valueOf(this.logLimit));
        return this.logStore.select(this.tagPattern,this.logLimit);
    }

    private long getRecordCountFromStorage() {
        return this.logStore.getCount(this.tagPattern);
    }
}
