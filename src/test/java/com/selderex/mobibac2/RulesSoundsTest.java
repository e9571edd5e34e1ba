/*
 * Checks the seek bar's conversion between a play position and a percentage, and that the
 * expansion downloader's retry alarm starts the download service again.
 */
package com.selderex.mobibac2;

import android.content.Intent;

import com.selderex.mobibac2.apkhelper.ExpansionAlarmReceiver;
import com.selderex.mobibac2.apkhelper.ExpansionDownloaderService;
import com.selderex.mobibac2.audio.SoundsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the sound players: the seek bar's percentage and back, and the download of the sound files
 * resumed on the downloader's retry alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesSoundsTest {

    @Test
    public void seekBarPercentageMapsToThePositionInTheSound() {
        // 30000 of 120000 ms is 25 %, and 25 % of 120000 ms maps back to 30000, so the two
        // conversions invert each other for exact values.
        assertEquals(25, SoundsUtils.getProgressPercentage(30000, 120000));
        assertEquals(30000, SoundsUtils.progressToTimer(25, 120000));
        // a player that does not know the length yet
        assertEquals(0, SoundsUtils.getProgressPercentage(500, 0));
    }

    @Test
    public void retryAlarmStartsTheDownloadServiceAgain() {
        // An empty intent is enough; the effect checked is the next service started on the
        // application.
        new ExpansionAlarmReceiver().onReceive(AppRunner.context(), new Intent());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExpansionDownloaderService.class.getName(), started.getComponent().getClassName());
    }
}
