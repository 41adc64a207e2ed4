/*
 * Immutable outcome of a tag match: a flag plus the text a wildcard matched. The captured text is
 * null when the pattern had no wildcard or the match failed. Instances come only from the three
 * factories.
 */
package jp.co.gu3;

/**
 * The outcome of SLKLogger.matchesTag: whether the tag matched, and what a wildcard captured.
 */
public class SLKTagCheckingResult {
    private final boolean matched;
    private final String capturedString;

    private SLKTagCheckingResult(boolean matched, String capturedString) {
        this.matched = matched;
        this.capturedString = capturedString;
    }

    public static SLKTagCheckingResult successResult() {
        return new SLKTagCheckingResult(true, null);
    }

    /**
     * The capture may be empty, as when app matches app.**.
     */
    public static SLKTagCheckingResult successResultWithCapturedString(String capturedString) {
        return new SLKTagCheckingResult(true, capturedString);
    }

    public static SLKTagCheckingResult failureResult() {
        return new SLKTagCheckingResult(false, null);
    }

    public boolean getMatched() {
        return matched;
    }

    public String getCapturedString() {
        return capturedString;
    }
}
