package app.otp.timer;

public interface TimerListener {
    /** The code shown until now is no longer valid. */
    void onExpired();
}
