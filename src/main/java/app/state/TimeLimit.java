/*
 * Holds a deadline in seconds on the SystemClock.elapsedRealtime clock, where -1 means no deadline
 * has been set.
 */
package app.state;

import android.os.SystemClock;

public class TimeLimit {
    public int level;
    public boolean active;
    public long endTime = -1;

    public static TimeLimit instance;

    public TimeLimit() {
    }

    public static TimeLimit getInstance() {
        if (instance == null)
            instance = new TimeLimit();
        return instance;
    }

    public int getRemainingSeconds() {
        if (endTime == -1)
            return -1;
        // For example, 60 set at second 1000 gives endTime 1060; at second 1030 this returns 30,
        // and past the deadline it returns 0.
        return (int) Math.max(0, endTime - (SystemClock.elapsedRealtime() / 1000));
    }

    public void setDurationSeconds(int seconds) {
        endTime = SystemClock.elapsedRealtime() / 1000 + seconds;
    }
}
