/*
 * A lazily created singleton. trackNetStatus reports through the step callback only when the
 * connection type differs from the last one seen, and then stores the new type. startDiagnostics
 * reports the current type.
 */
package app.net;

import com.transsion.athena.data.DataStats;
import com.transsion.core.utils.NetUtil;

/**
 * Keeps the current connection type and reports each change through the step callback.
 */
public class AthenaTracker {

    private static AthenaTracker instance;

    private String netStatus;

    public static synchronized AthenaTracker getInstance() {
        if (instance == null) {
            instance = new AthenaTracker();
        }
        return instance;
    }

    public void startDiagnostics() {
        DataStats.getStepCallBack().step(0, 173, "diagnostics start, network:" + NetUtil.getNetworkType());
    }

    public synchronized void trackNetStatus(String type) {
        // The comparison also handles null, so a change from null to a type, or back to null,
        // still counts.
        if (type == null ? netStatus != null : !type.equals(netStatus)) {
            DataStats.getStepCallBack().step(0, 172, "network " + netStatus + " -> " + type);
            netStatus = type;
        }
    }
}
