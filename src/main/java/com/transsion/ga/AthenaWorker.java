package com.transsion.ga;

import android.os.Handler;
import android.os.HandlerThread;

import app.athena.upload.EventQueue;

import com.transsion.athena.data.store.TrackManager;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.ConfigManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The background thread that owns the TrackManager: tracks are saved and uploaded there, and
 * settings are fetched there when due.
 */
public class AthenaWorker {

    private static AthenaWorker instance;

    private final Handler handler;
    private final EventQueue eventQueue = new EventQueue();
    private final AtomicInteger pending = new AtomicInteger();
    private TrackManager trackManager;
    /**
     * Delay in ms, read each time scheduleFlush posts. 0 queues the task at once.
     */
    private int flushDelay = 0;

    public static synchronized AthenaWorker getInstance() {
        if (instance == null) {
            instance = new AthenaWorker();
        }
        return instance;
    }

    private AthenaWorker() {
        HandlerThread thread = new HandlerThread("athena-worker");
        thread.start();
        handler = new Handler(thread.getLooper());
        // This is the first task on the thread, and later tasks run behind it, so none of them
        // sees a null TrackManager.
        post(new Runnable() {
            @Override
            public void run() {
                trackManager = new TrackManager();
                trackManager.requestConfig();
            }
        }, 0);
    }

    private void post(final Runnable task, long delay) {
        // Counted up before posting and down in finally, so isIdle stays false until the task has
        // run, even when the task throws.
        pending.incrementAndGet();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            }
        }, delay);
    }

    /**
     * Saves the track, asks for settings when a push is due, then uploads its tid if due.
     */
    public void addTrack(final Track track) {
        post(new Runnable() {
            @Override
            public void run() {
                trackManager.addTrack(track);
                int pushState = ConfigManager.getInstance().getPushState();
                // Only push states 1 and 2 ask for settings.
                if (pushState == 1 || pushState == 2) {
                    trackManager.requestConfig();
                }
                // The long tid is cut to int here.
                trackManager.uploadForTid((int) track.getTid());
            }
        }, 0);
    }

    /**
     * Asks for settings when a push is due, then uploads every due tid, after the flush delay.
     */
    public void scheduleFlush() {
        post(new Runnable() {
            @Override
            public void run() {
                int pushState = ConfigManager.getInstance().getPushState();
                if (pushState == 1 || pushState == 2) {
                    trackManager.requestConfig();
                }
                // -1 stands for every tid.
                trackManager.uploadForTid(-1);
            }
        }, flushDelay);
    }

    public void setFlushDelay(int delay) {
        flushDelay = delay;
    }

    /**
     * Nothing queued or running.
     */
    public boolean isIdle() {
        // A task waiting out flushDelay already counts as pending.
        return pending.get() == 0;
    }

    public EventQueue getEventQueue() {
        return eventQueue;
    }
}
