/*
 * Checks the timing of ReportService's periodic report by idling the main looper in steps and
 * counting the calls that reach the Backend's report endpoint.
 */
package com.calrenor.tenchistv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import standin.Backend;

public class ReportServiceTest extends HostTest {

    @Test
    public void aReportGoesOutEveryFiftyMinutesAndOneSecond() throws Exception {
        host.app.startService(new Intent(host.app, ReportService.class));
        host.step(standin.Host.STEP_MS);
        // 3000 s plus a 500 ms host step stays short of the period, so no report has gone out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3000));
        host.step(500);
        assertTrue(Backend.calls("/api/auth/report").isEmpty());

        // One more second reaches 3001 s, or fifty minutes and one second, and the first report,
        // with status "0", arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.until(() -> Backend.calls("/api/auth/report").size() == 1, Duration.ofSeconds(5)));
        assertEquals("0", Backend.calls("/api/auth/report").get(0).get("status"));

        // Another 3001 s gives exactly the second report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3001));
        assertTrue(host.until(() -> Backend.calls("/api/auth/report").size() == 2, Duration.ofSeconds(5)));
    }
}
