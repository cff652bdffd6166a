package app.net;

import android.content.Context;
import android.net.Uri;

import app.job.JobHost;
import app.job.TimedJob;
import app.net.trace.TraceRoute;

import com.transsion.athena.data.DataStats;

/**
 * Once a day, traces the route to the upload server's host and hands it to the step callback.
 */
class RouteCheckJob extends TimedJob {

    private volatile boolean running;

    RouteCheckJob(JobHost host, Context context) {
        super(host, context, 24 * 60 * 60 * 1000L);
    }

    @Override
    public boolean isReady() {
        // Refuses a second trace while one is still running, even if the timer says it is due.
        return !running && super.isReady();
    }

    @Override
    public void execute() {
        // Set before the trace starts and cleared in the listener, which may run on another
        // thread; volatile keeps this flag visible to that thread.
        running = true;
        final String host = Uri.parse(DataStats.getUploadUrl(0)).getHost();
        new TraceRoute().trace(host, new TraceRoute.TraceListener() {
            @Override
            public void onResult(String route) {
                DataStats.getStepCallBack().step(0, 171, "route to " + host + ": " + route);
                // onFinished comes before running is cleared, so the job cannot look ready again
                // before its finish is recorded.
                onFinished(true);
                running = false;
            }
        });
    }
}
