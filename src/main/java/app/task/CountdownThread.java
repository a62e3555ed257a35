/*
 * A thread that counts down to midnight on 1 January and reports once a second. The constructor
 * fixes targetTime and both header texts. run loops while running: it turns the gap to the target
 * into seconds, builds an hh:mm:ss string, calls the listener and sleeps one second. stopCountdown
 * or an interrupt ends the loop, and a final onRunningChanged(false) follows.
 */
package app.task;

import java.util.Calendar;

public class CountdownThread extends Thread {
	public interface CountdownListener {
		public void onRunningChanged(CountdownThread thread, boolean isRunning);
		public void onTimeUpdated(CountdownThread thread, String header, String time, boolean afterTerm);
	}


	public volatile boolean running;
	public long targetTime;
	public String afterText;
	public String beforeText;
	public CountdownListener listener;

	public CountdownThread(CountdownListener listener) {
		this.listener = listener;

		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// On 1 January itself the target stays at this year's midnight, which has just passed, so
		// the greeting is shown. Any other day targets next year.
		if (month != 0 || 1 != day) {
			year++;
		}
		// clear resets hour, minute, second and millisecond, so the target is exactly midnight.
		calendar.clear();
		calendar.set(year, 0, 1);
		targetTime = calendar.getTimeInMillis();

		beforeText = String.format("%d年まであと...", year);
		afterText = "あけましておめでとー!!!";
	}

	public void stopCountdown() {
		running = false;
	}

	public void run() {
		if (listener == null) {
			running = false;
			return;
		}

		// Set here, so a stopCountdown call only takes effect once run has begun.
		running = true;

		while (running) {
			boolean afterTerm = false;
			String header = null;
			long diff = System.currentTimeMillis() - targetTime;

			if (0 != diff)
				diff /= 1000;

			// 一日以内ならカウントダウン
			if (24 * 60 * 60 > Math.abs(diff)) {
				// Example: 3725 seconds before midnight, diff is -3725; abs gives 3725 and the
				// text 01:02:05. After midnight the same steps show elapsed time under the
				// greeting header.
				if (0 > diff) {
					header = beforeText;
					diff = Math.abs(diff);
					afterTerm = false;
				} else {
					header = afterText;
					afterTerm = true;
				}
			}
			// 一日以上離れていれば表示しない
			else {
				afterTerm = true;
			}
			StringBuilder builder = new StringBuilder();

			//時間
			if (0 < diff) {
				builder.append(String.format("%02d:", diff / (60 * 60)));
				diff %= 60 * 60;
			}
			else {
				builder.append("00:");
			}

			//分
			if (0 < diff) {
				builder.append(String.format("%02d:", diff / 60));
				diff %= 60;
			}
			else {
				builder.append("00:");
			}

			//秒
			builder.append(String.format("%02d", diff));

			// Outside the one-day window header stays null. Then only onRunningChanged(false)
			// fires each second, and the thread keeps looping.
			if (header != null) {
				listener.onTimeUpdated(this, header, builder.toString(), afterTerm);
				listener.onRunningChanged(this, true);
			}
			else {
				listener.onRunningChanged(this, false);
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				running = false;
			}
		}

		listener.onRunningChanged(this, false);
	}
}
