package com.transsion.athena.data.submit;

import android.content.Context;

import app.athena.upload.CacheManager;
import app.athena.util.AthenaUtils;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.core.utils.NetUtil;

/**
 * upload manager
 */
public abstract class Submitter implements Submittable, CacheManager.UploadCallback {
    protected Context context;

    public Submitter(Context context) {
        this.context = context;
    }

    /**
     * Stores one record for the tid; a non-zero persistence makes it a foreground (f_) record.
     */
    public abstract boolean submitFile(String record, long tid, int persistence);

    /**
     * Uploads the cache twice, first as non-persistent (0) and then as persistent (1). The result
     * is true only if every upload attempted returns true, and true when the cache is empty.
     */
    public boolean submitRecords(long tid) {
        DataStats.getStepCallBack().step(0, 104, "submitRecorder");
        boolean flag = true;
        for (int persistence = 0; persistence < 2; persistence++) {
            if (CacheManager.getTotalSize() > 0) {
                AthenaUtils.logger.i("submitRecords streamFlag:" + persistence);
                flag &= CacheManager.upload(tid, persistence != 0, this);
            }
        }
        return flag;
    }

    /**
     * Network flag 1 requires Wi-Fi. Flag 0 accepts any connection while DataStats reports no
     * network error. Any other flag, or a failed condition, returns false and records step 165. The
     * tid must be a decimal integer, or Integer.valueOf throws.
     */
    public boolean checkNetwork(String tid, int lineNumber) {
        int networkFlag = AppConfig.getInstance().queryNetWorkFlag(Integer.valueOf(tid));
        AthenaUtils.logger.i("networkFlag :" + networkFlag + " tid:" + tid);
        if (networkFlag == 1 && AthenaUtils.isWifiConnected(context)) {
            return true;
        } else if (networkFlag == 0 && AthenaUtils.getNetworkState(context) && !DataStats.isNetworkError()) {
            return true;
        }
        AthenaUtils.logger.i("TEST Network Flag:" + networkFlag + " NetState:" + NetUtil.getNetworkType() + " lineNumber:" + lineNumber);
        DataStats.getStepCallBack().step(Integer.parseInt(tid), 165, "Network Flag:" + networkFlag + " NetState:" + NetUtil.getNetworkType() + " lineNumber:" + lineNumber);
        return false;
    }

}
