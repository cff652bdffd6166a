package com.transsion.athena.data.store;

import android.annotation.TargetApi;
import android.os.Build;

import app.athena.util.AthenaUtils;
import app.net.AthenaTracker;
import app.net.NetworkChecker;
import app.util.MessageBuilder;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.data.SampleFilter;
import com.transsion.athena.data.TrackBuffer;
import com.transsion.athena.data.submit.DiskSubmitter;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.athena.entry.config.TidConfig;
import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaWorker;

/**
 * Saves tracks and uploads them per tid
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class TrackManager {
    NetworkChecker monitor;
    private AppConfig config;
    private TrackSaver saver;
    private TrackBuffer buffer;
    private DiskSubmitter submitter;

    public TrackManager() {
        ConfigManager.getInstance();
        config = AppConfig.getInstance();
        saver = new TrackSaver();
        submitter = new DiskSubmitter(CoreUtil.getContext());
        buffer = new TrackBuffer(submitter);
        monitor = new NetworkChecker();
        DataStats.started = true;
        AthenaTracker.getInstance().startDiagnostics();
    }

    /**
     * Routes a track by its tid's push interval. A negative value means the track is never saved.
     * Otherwise, JSON containing "&add" or "&append" is merged, and all other JSON is saved to
     * file. The tid's data flag is 1 while merged data waits, else 0.
     */
    public void addTrack(Track track) {
        long pushDuring = config.getPushDuring(track.getTid());
        buffer.setTid(track.getTid());
        buffer.setUploadMode(config.queryOrGenConfigByTid(track.getTid()).getConfig().getStreamFlag());
        if (pushDuring >= 0) {
            String jsonStr = track.getJsonData().toString();
            if (jsonStr.contains("&add") || jsonStr.contains("&append")) {
                track.setFlag(Track.SAVE_FLAG_TO_DB);
                config.changeDataFlag(track.getTid(), 1);
                AthenaUtils.logger.i(MessageBuilder.of("SaveData succeed  tid:").append(track.getTid()).toString());
                saver.mergeTrack(track);
            } else {
                track.setFlag(Track.SAVE_FLAG_TO_FILE);
                // Merged files still waiting keep the tid's flag at 1 until they are uploaded.
                config.changeDataFlag(track.getTid(), config.queryOrGenConfigByTid(track.getTid()).getConfig().getDataFlag() == 1 ? 1 : 0);
                saver.save(buffer, track);
            }
        } else {
            track.setFlag(Track.SAVE_FLAG_NONE);
            AthenaUtils.logger.w(MessageBuilder.of("SaveData error tid:").append(track.getTid()).toString());
        }
    }

    public void requestConfig() {
        boolean network = AthenaUtils.getNetworkState(CoreUtil.getContext());
        if (network) {
            ConfigManager dm = ConfigManager.getInstance();
            //More than a day since the last reset: reset the number of configuration requests
            if ((System.currentTimeMillis() - dm.getFetchTime()) > 24 * 60 * 60 * 1000) {
                dm.setRetryCount(1);
                dm.setFetchTime(System.currentTimeMillis());
            } else {
                // The request that resets the count is the first, so 64 pass in a window.
                if (dm.getRetryCount() >= 64) {
                    network = false;
                    AthenaUtils.logger.i("Stop request config, because times is more than 64");
                } else {
                    dm.setRetryCount(dm.getRetryCount() + 1);
                    AthenaUtils.logger.i(MessageBuilder.of("config request time ").append(dm.getRetryCount()).toString());
                }
            }
        }
        if (!network) {
            return;
        }

        for (Integer id : SampleFilter.getTids()) {
            // Network state is rechecked before each post because it may drop during the loop.
            if (AthenaUtils.getNetworkState(CoreUtil.getContext())) {
                AthenaWorker.getInstance().getEventQueue().postConfigRequest(id);
            }
        }
        if (AthenaUtils.getNetworkState(CoreUtil.getContext()))
            AthenaWorker.getInstance().getEventQueue().postGlobalConfigRequest();
    }

    /**
     * Uploads buffered data for one tid, or for every configured tid when tid is -1. It returns
     * early without network or while DataStats reports a network error.
     */
    public void uploadForTid(final int tid) {
        if (!AthenaUtils.getNetworkState(CoreUtil.getContext())
                || DataStats.isNetworkError()) {
            return;
        }

        monitor.runChecks();

        boolean checked = config.checkConfig(new ConfigCallback() {
            @Override
            public void onConfig(TidConfig tidConfig) {
                int mode = config.checkTimeMode(tidConfig.getTid());
                boolean cached = config.checkCachedItems(tidConfig.getTid());

                if (cached) {
                    AthenaUtils.logger.i("Over Cached");
                }

                // A tid uploads when its time mode is PUSH_TIME_OUT or its cache is over the limit.
                if (mode == AppConfig.PUSH_TIME_OUT || cached) {
                    buffer.setTid(tidConfig.getTid());
                    buffer.setUploadMode(tidConfig.getConfig().getStreamFlag());
                    if (tid == -1 || tid == tidConfig.getTid()) {
                        // Data flag 1 means merged event files exist, so they are flushed into the
                        // buffer before submitting. The flag is reset only when submit succeeds.
                        if (tidConfig.getConfig().getDataFlag() == 1) {
                            saver.flushFiles(buffer);
                        }
                        if (buffer.submit()) {
                            config.resetDataFlag(tidConfig.getTid());
                        }
                    }
                } else {
                    AthenaUtils.logger.i(MessageBuilder.of("The upload condition is not met  tid:").append(tidConfig.getTid()).append("  timeMode:").append(mode).append(" push during:").append(tidConfig.getConfig().getPushDuration()).toString());
                }
            }
        });

        if (!checked) {
            AthenaUtils.logger.i("If there is no matching value, insist that your tid exists in the cloud");
        }

    }
}
