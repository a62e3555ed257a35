/*
 * Throttles actions per integer key: each key gets a sliding window that lets at most three
 * recorded actions through in 60 seconds, and the last string recorded for that key is kept.
 * Callers check isAllowed, or matches, and then call record; checking alone never counts an
 * action.
 */
package app.util;

import android.util.SparseArray;

import java.util.LinkedList;

public class RateLimiter {

	public static RateLimiter instance;
	/**
	 * Created on the first call and shared afterwards.
	 */
	public static RateLimiter getInstance() {
		if (instance == null) {
			instance = new RateLimiter();
		}
		return instance;
	}

	// Keeps the last three timestamps (in seconds) and allows at most three within 60 seconds
	public class SlidingWindow {
		public LinkedList<Long> timestamps = new LinkedList<>();
		/**
		 * Example: timestamps 100, 130 and 150 with now at 161 drop 100, because 100 + 60 < 161,
		 * leave two and return true.
		 */
		public boolean canProceed() {
			long now = System.currentTimeMillis() / 1000;
			while(timestamps.size() > 0) {
				long first = timestamps.getFirst();
				if (first + 60 >= now) break;
				timestamps.removeFirst();
			}
			return timestamps.size() < 3;
		}
		public void addTimestamp() {
			long now = System.currentTimeMillis() / 1000;
			timestamps.add(now);
			if (timestamps.size() > 3) {
				timestamps.removeFirst();
			}
		}
	}

	public SparseArray<String> valuesByKey = new SparseArray<>();
	public SparseArray<SlidingWindow> windows = new SparseArray<>();

	/**
	 * A key that was never recorded has no window and is always allowed.
	 */
	public boolean isAllowed(int key) {
		SlidingWindow window = windows.get(key);
		return window != null ? window.canProceed() : true;
	}

	public boolean matches(int key, String value) {
		String storedValue = valuesByKey.get(key, "");
		return storedValue.equals(value);
	}

	public void record(int key, String value) {
		valuesByKey.put(key, value);
		SlidingWindow window = windows.get(key);
		if (window == null) {
			window = new SlidingWindow();
			windows.put(key, window);
		}
		window.addTimestamp();
	}
}
