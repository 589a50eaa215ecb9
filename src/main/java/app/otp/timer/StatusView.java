package app.otp.timer;

/**
 * Shows what TokenTimer produces: the current code and the countdown to its end.
 */
public interface StatusView {
    void setStatus(String status);

    void setProgress(long step, long max);
}
