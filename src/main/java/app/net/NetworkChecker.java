/*
 * Keeps a list of jobs and, on each runChecks, runs those that report ready. As the jobs' host, it
 * receives their results and passes each one to the step callback with the job's class name.
 */
package app.net;

import app.job.Job;
import app.job.JobHost;

import com.transsion.athena.data.DataStats;
import com.transsion.core.CoreUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the network checks that are due before an upload and reports their outcome.
 */
public class NetworkChecker implements JobHost {

    private final List<Job> jobs = new ArrayList<>();

    public NetworkChecker() {
        // The list holds only the route check.
        jobs.add(new RouteCheckJob(this, CoreUtil.getContext()));
    }

    public void runChecks() {
        for (Job job : jobs) {
            if (job.isReady()) {
                job.execute();
            }
        }
    }

    public void onCheckResult(Job job, boolean success) {
        DataStats.getStepCallBack().step(0, 170, job.getClass().getSimpleName() + " success:" + success);
    }
}
