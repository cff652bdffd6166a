/*
 * Checks that a device already marked as reported is not reported again when isOnce() holds. The
 * flag is set through ConfigManager before AppRun.start. The main looper is then advanced 9
 * seconds, past the point where the device record otherwise appears, and no record may exist.
 */
package com.transsion.ga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.AppRun;

import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.core.CoreUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceReportOnceTest {

    @Test
    public void withOnceOnADeviceReportedBeforeIsNotReportedAgain() throws Exception {
        // what an earlier run leaves in global.cfg after its report
        CoreUtil.init(RuntimeEnvironment.getApplication());
        // isOnce() must hold by default for the reported flag to matter.
        assertTrue(ConfigManager.getInstance().isOnce());
        ConfigManager.getInstance().setDeviceReported(true);

        AppRun.start(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        AppRun.idle();
        assertTrue(AppRun.records().isEmpty());
    }
}
