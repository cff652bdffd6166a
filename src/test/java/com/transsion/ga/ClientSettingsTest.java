/*
 * Checks step reporting, the busy state during an upload, name hashing and test mode. The step
 * callback records every code and blocks on code 108 until the test releases it. This lets the
 * test see isFree() false mid-upload and true afterwards, and the first three codes must be 101,
 * 121 and 122. Name hashing follows the server's enmin setting per tid, and getPushDuring reads
 * the debug system property only after setTest(true).
 */
package com.transsion.ga;

import static org.junit.Assert.*;

import app.AppRun;
import app.athena.upload.FileUploader;

import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.entry.config.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class ClientSettingsTest {

    @Test
    public void stepsIdlenessHashingAndTestMode() throws Exception {
        JSONObject settings = AppRun.settings();
        // Only 1026 gets enmin 10; 10261001 keeps the served default, so the two tids treat names
        // differently below.
        settings.getJSONObject("apps").getJSONObject("1026").getJSONObject("1026").put("enmin", 10);
        CollectionServer server = new CollectionServer(0, settings, new PrintStream(new ByteArrayOutputStream()));
        AppRun.start(server);

        final List<Integer> codes = new CopyOnWriteArrayList<>();
        final CountDownLatch uploading = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        AthenaAnalytics.getInstance(1026).setStepCallback(new StepCallBack() {
            @Override
            public void step(long tid, int code, String message) {
                codes.add(code);
                if (code == 108) {
                    uploading.countDown();
                    try {
                        // The 10 second bound keeps the callback from blocking indefinitely if
                        // release is never counted down.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
        AthenaAnalytics.getInstance(1026).track("click", null, 1026);
        assertTrue(uploading.await(10, TimeUnit.SECONDS));
        // Checked while the callback is holding the upload at code 108.
        assertFalse(AthenaAnalytics.getInstance(1026).isFree());
        release.countDown();
        AppRun.idle();
        assertTrue(AthenaAnalytics.getInstance(1026).isFree());
        assertEquals(101, (int) codes.get(0));
        assertEquals(121, (int) codes.get(1));
        assertEquals(122, (int) codes.get(2));
        assertTrue(codes.containsAll(java.util.Arrays.asList(104, 105, 106, 107, 108)));

        // the server's range for 1026 (enmin 10) excludes this device's hash, so its names are hashed
        assertEquals(FileUploader.md5("com.example.app"), AthenaAnalytics.packageNameHash(1026, "com.example.app"));
        assertEquals("com.example.app", AthenaAnalytics.packageNameHash(10261001, "com.example.app"));

        ShadowSystemProperties.override("debug.athena.push_during", "5000");
        // Without test mode the property is ignored and the push duration reads 0.
        assertEquals(0, AppConfig.getInstance().getPushDuring(1026));
        AthenaAnalytics.setTest(true);
        assertEquals(5000, AppConfig.getInstance().getPushDuring(1026));
        server.stop();
    }
}
