/*
 * Runs a job at most about once per interval, keeping its last successful run time in shared
 * preferences under a key built from the concrete class name. isReady compares the elapsed time
 * with the interval less a five-minute slack. onFinished reports to the host first, then stores
 * the new run time, but only on success.
 */
package app.job;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.util.MessageBuilder;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public abstract class TimedJob extends Job {

	private long lastRunTime = 0;
	private long minIntervalMs;
	private long intervalMs;
	private String prefKey;

	public TimedJob(JobHost host, Context context, long intervalMs) {
		super(host, context);
		this.intervalMs = intervalMs;
		prefKey = MessageBuilder.of("time_key_of_").append(this.getClass().getName()).toString();
		minIntervalMs = 5 * 60 * 1000L;
		lastRunTime = context.getSharedPreferences("athena_job", Context.MODE_PRIVATE).getLong(prefKey, 0);
	}

	@Override public boolean isReady() {
		// Ready once elapsed time exceeds interval minus slack: with a 60 min interval, 56 min
		// elapsed gives 56 + 5 > 60.
		return System.currentTimeMillis() - lastRunTime + minIntervalMs > intervalMs;
	}

	@Override public void onFinished(boolean success) {
		super.onFinished(success);

		if (success) {
			SharedPreferences SP = context.getSharedPreferences("athena_job", Context.MODE_PRIVATE);
			long nowMS = System.currentTimeMillis();
			long prev = SP.getLong(prefKey, 0);
			if (prev == 0) {
				SP.edit().putLong(prefKey, nowMS).apply();
				lastRunTime = nowMS;
				return;
			}
			// advance the stored run time by whole intervals
			long diff = nowMS + minIntervalMs - prev;
			// Moves forward by whole intervals: stored T, now T+57 min, slack 5 and interval 60
			// give 62 / 60 = 1, so T+60 min is stored.
			prev = (diff / intervalMs) * intervalMs + prev;
			SP.edit().putLong(prefKey, prev).apply();
			lastRunTime = prev;
		}
	}

}
