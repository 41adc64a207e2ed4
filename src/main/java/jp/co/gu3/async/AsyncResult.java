package jp.co.gu3.async;

/**
 * Told once whether an asynchronous operation succeeded.
 */
public interface AsyncResult {
    void success();

    void fail();
}
