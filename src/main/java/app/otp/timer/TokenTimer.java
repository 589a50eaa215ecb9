package app.otp.timer;

import android.os.Handler;
import android.os.Looper;

import app.motp.MotpGenerator;
import registration.Token;

/**
 * Shows a token's time-based code and counts down the period it is valid for. A code changes
 * every PERIOD seconds, at whole minutes; the timestamp, in seconds, names the moment a shown code
 * belongs to, so a timer started again with it shows the same code for the rest of its period.
 */
public class TokenTimer implements Runnable {
    public static final int PERIOD = 60;

    /** Hears each code the generator makes. */
    public interface OtpCallback {
        void onOtp(String otp);
    }

    private final MotpGenerator generator;
    private final int mode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StatusView statusView;
    private Token token;
    private TimerListener listener;
    private long timestamp;

    public TokenTimer(MotpGenerator generator, int mode) {
        this.generator = generator;
        this.mode = mode;
    }

    public void setStatusView(StatusView statusView) {
        this.statusView = statusView;
    }

    public void setToken(Token token) {
        this.token = token;
    }

    /** Starts from timestamp, or from now when it is 0 or its code has run out. */
    public void start(long timestamp, TimerListener listener) {
        stop();
        this.listener = listener;
        this.timestamp = timestamp;
        if (timestamp == 0 || getRemainingTime() <= 0) {
            if (timestamp != 0 && listener != null)
                listener.onExpired();
            this.timestamp = now();
        }
        show();
        handler.postDelayed(this, 1000);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Seconds the shown code stays valid. */
    public int getRemainingTime() {
        return (int) (timestamp - timestamp % PERIOD + PERIOD - now());
    }

    @Override
    public void run() {
        if (getRemainingTime() <= 0) {
            if (listener != null)
                listener.onExpired();
            timestamp = now();
            show();
        } else if (statusView != null) {
            statusView.setProgress(getRemainingTime(), PERIOD);
        }
        handler.postDelayed(this, 1000);
    }

    private void show() {
        // the same step MotpGenerator.generateOtpAt takes: 30-second windows rounded down to even
        int window = (int) (timestamp / 30);
        generator.generateOtp(window - window % 2, mode, new OtpCallback() {
            @Override
            public void onOtp(String otp) {
                if (token != null)
                    token.status = 1;
                if (statusView != null) {
                    statusView.setStatus(otp);
                    statusView.setProgress(getRemainingTime(), PERIOD);
                }
            }
        });
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
