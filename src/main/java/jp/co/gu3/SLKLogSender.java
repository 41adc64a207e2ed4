/*
 * Periodically moves stored log records for one tag pattern out of shared storage to a destination
 * that a subclass defines. A RetryableTaskRunner on the logger's executor calls flush, which
 * queues flushSync on the same executor. flushSync reads records, hands them to send, and moves
 * the runner on according to the outcome: continue after success, retry later after failure, reset
 * when storage is empty. The runner is replaced or stepped only while the sender's lock is held,
 * so restart and the send callbacks do not interleave.
 */
package jp.co.gu3;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import jp.co.gu3.async.AsyncResult;
import jp.co.gu3.internal.RetryableTaskRunner;
import jp.co.gu3.storage.Records;
import jp.co.gu3.storage.SLKStorage;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SLKLogSender {

    protected SLKLogger logger;
    protected String identifier;
    protected String tagPattern;
    protected RetryableTaskRunner flushTask;
    protected ScheduledExecutorService executor;
    protected double flushInterval;
    protected int maxRetryCount;
    protected SLKStorage logStore;

    public SLKLogSender() {
    }

    public SLKLogSender(SLKLogger logger, String tagPattern, double flushInterval, int maxRetryCount) {
        this.initialize(logger, tagPattern, flushInterval, maxRetryCount);
    }

    /**
     * Storage and executor come from the logger, so the sender and the writer built on the same
     * logger share one store and one thread pool.
     */
    public void initialize(SLKLogger logger, String tagPattern, double flushInterval, int maxRetryCount) {
        this.identifier = UUID.randomUUID().toString();
        this.tagPattern = tagPattern;
        this.logger = logger;
        this.flushInterval = flushInterval;
        this.maxRetryCount = maxRetryCount;
        this.logStore = logger.getLogStore();
        this.executor = logger.getExecutor();
    }

    public void start() {
        // The interval is given in seconds and the cast to int truncates, so 2.5 becomes 2500 ms.
        // Values are read only here, which is why restart is needed after they change.
        this.flushTask = new RetryableTaskRunner(
                new Runnable() {
                    public void run() {
                        flush();
                    }
                },
                1000,
                (int)(this.flushInterval * 1000),
                this.maxRetryCount,
                this.executor);

        this.flushTask.tryToStart();
    }

    /**
     * Reuses the runner made by start, so it fails if start has not run yet.
     */
    public void resume() {
        this.flushTask.tryToStart();
    }

    public void suspend() {
        this.flushTask.reset();
    }

    public void setInterval(double flushInterval) {
        this.flushInterval = flushInterval;
    }

    public void setRetryMax(int maxRetryCount) {
        // 再送数変更
        this.maxRetryCount = maxRetryCount;
    }

    /**
     * Builds a new runner so values from setInterval and setRetryMax take effect. Those setters
     * alone leave the running task unchanged. The runner is swapped under this sender's lock.
     */
    public synchronized void restart() {
        // 再送タイマーを再スタート
        this.suspend();
        this.flushTask = null;
        this.start();
    }

    public void flush() {
        // Runs the storage read and the send off the runner's thread, on the shared executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                flushSync();
            }
        });
    }

    public void flushSync() {
        // フラッシュ/DBから取得
        SLKDebug.d("Send");
        Records records = getRecordsFromStorage();
        // Resetting on an empty store stops the periodic flushing; the writer calls resume after
        // it buffers new rows.
        if (records.isEmpty()) {
            // データがなければ送信しない
            synchronized (this) {
                this.flushTask.reset();
            }
        } else {
            // 送信するログをセット
            long recordsCount = this.getRecordCountFromStorage();
            JSONArray logs = records.getJsonLogs();
            long remainSize = recordsCount - logs.length();
            SLKDebug.d("Records " + String.valueOf(recordsCount) + " JsonLogs " + String.valueOf(logs.length()) + " Remain Records: " + String.valueOf(remainSize));
            // ログを送信
            final String tag = this.tagPattern;
            // Subclasses must call success or fail on the result, because only those callbacks
            // advance the runner.
            this.send(logs, new AsyncResult() {
                @Override
                public void success() {
                    SLKDebug.d("success 1 " + tag);
                    // Only after a confirmed send are exactly the records read above deleted, so a
                    // failed send leaves them in storage to be sent again.
                    SLKLogSender.this.logStore.delete(records, tag);
                    synchronized (SLKLogSender.this) {
                        SLKLogSender.this.flushTask.continueProc();
                    }
                    SLKDebug.d("success 2 " + tag);
                }

                @Override
                public void fail() {
                    SLKDebug.d("Send Failed " + tag);
                    synchronized (SLKLogSender.this) {
                        SLKLogSender.this.flushTask.retryLater();
                    }
                }
            });
        }
    }

    private Records getRecordsFromStorage() {
        SLKDebug.d("getRecordsFromStorage " + this.tagPattern);
        // Passes 1 where the writer passes its logLimit.
        return this.logStore.select(this.tagPattern,1);
    }

    private long getRecordCountFromStorage() {
        return this.logStore.getCount(this.tagPattern);
    }

    /**
     * Does nothing by default.
     */
    public void send(JSONObject logs) {
    }

    public abstract void send(JSONArray logs, AsyncResult result);
}
