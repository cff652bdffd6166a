package app.job;

import android.content.Context;

import app.net.NetworkChecker;

/**
 * Base unit of work; subclasses implement execute() and report completion through onFinished.
 */
public abstract class Job {

	protected Context context;
	private JobHost host;

	public Job(JobHost host, Context context) {
		this.context = context;
		this.host = host;
	}

	/**
	 * The host must be a NetworkChecker, otherwise this cast throws ClassCastException.
	 */
	public void onFinished(boolean success) {
		((NetworkChecker) host).onCheckResult(this, success);
	}

	/**
	 * decide when a job is ready to do, default is true
	 */
	public boolean isReady() {
		return true;
	}

	public abstract void execute();

}
