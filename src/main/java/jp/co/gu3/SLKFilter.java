/*
 * Groups one log writer and one log sender and drives them as a unit: start, suspend and resume
 * are passed to both in the same order, writer first. setEnable turns the enabled flag into a
 * suspend or resume of that pair. logWithObject builds an SLKLog whose tag is prefixed with the
 * logger's app, environment and device names. start must run before suspend, resume or setEnable,
 * because those act on the task runners that each component's start creates.
 */
package jp.co.gu3;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import jp.co.gu3.storage.SLKStorage;

public class SLKFilter {

    private String identifier;
    private SLKStorage storage;
    private SLKLogger logger;
    private SLKLogWriter writer;
    private SLKLogSender sender;
    private String tagPattern;
    private int logLevelThreshold;
    private boolean enable;

    public SLKLogWriter getWriter() {
        return writer;
    }

    public SLKLogSender getSender() {
        return sender;
    }

    public String getTagPattern() {
        return tagPattern;
    }

    public int getLogLevelThreshold() {
        return logLevelThreshold;
    }

    public boolean getEnable() {
        return enable;
    }

    /**
     * The filter starts out enabled, but nothing runs until start is called.
     */
    public SLKFilter(SLKLogger logger, String tagPattern, SLKLogWriter writer, SLKLogSender sender, int logLevelThreshold) {

        this.identifier = UUID.randomUUID().toString();
        this.tagPattern = tagPattern;
        this.logger = logger;
        this.writer = writer;
        this.sender = sender;
        this.logLevelThreshold = logLevelThreshold;
        this.enable = true;
    }

    public SLKLog logWithObject(Map<String, String> payload, String tag, String subTag, int level, String message) {
        // Joins four parts with dots. For example, app "A", env "dev", device "D" and tag "x" give
        // "A.dev.D.x". The timestamp comes from the logger's clock, not from the system clock.
        String tagTemplate = "%s.%s.%s.%s";
        String tagString = String.format(tagTemplate, logger.getAppName(), logger.getEnvName(), logger.getDeviceName(), tag);
        Date now = logger.getCurrentDate();
        return new SLKLog(tagString, now, level, message, payload);
    }

    public void setLogLevelThreshold(int logLevelThreshold) {
        this.logLevelThreshold = logLevelThreshold;
    }

    public void start() {
        this.writer.start();
        this.sender.start();
    }

    public void suspend() {
        this.writer.suspend();
        this.sender.suspend();
    }

    public void resume() {
        this.writer.resume();
        this.sender.resume();
    }

    /**
     * The flag is stored before the components are paused or restarted, so getEnable already
     * reports the new state while that happens.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
        if(!enable) {
            this.suspend();
        } else {
            this.resume();
        }
    }
}
