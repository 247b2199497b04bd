/*
 * Tests OfflineLicence through the IronLicence object that a started MainActivity gives its
 * WebView. The tests cover the device code's shape, starting the trial once, moving its start
 * date, the trial running out, and activation refusing codes or tokens it cannot verify. One test
 * writes the stored "trial-last" time directly to show that a clock seen further ahead cannot be
 * wound back. TrialClock.remaining is also checked directly as a pure function.
 */
package com.selnotro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selnotro.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    private static final long DAY = 86_400_000L;
    private MainActivity activity;
    private OfflineLicence licence;

    @Before
    public void start() {
        activity = Phone.start().get();
        licence = Phone.bridge(activity, "IronLicence");
    }

    @Test
    public void trialRunsOnceAndActivationRefusesCodesWithoutTheirKey() {
        String code = licence.getDeviceCode();
        // The device code is IRON followed by eight groups of eight uppercase hex digits, and the
        // line after this checks that it stays the same between calls.
        assertTrue(code, code.matches("IRON(-[0-9A-F]{8}){8}"));
        assertEquals(code, licence.getDeviceCode());
        assertFalse(licence.canUseApp());
        assertTrue(licence.startTrial());
        assertFalse(licence.startTrial());
        assertEquals(TrialClock.LENGTH, licence.trialRemaining());
        // Backdating the start by three days leaves 11 days of the 14-day LENGTH. The second,
        // further backdating is refused, so the check below still sees 11 days, give or take a
        // minute.
        assertTrue(licence.setTrialDate(System.currentTimeMillis() - 3 * DAY));
        assertFalse(licence.setTrialDate(System.currentTimeMillis() - 10 * DAY));
        assertEquals(11 * DAY, licence.trialRemaining(), 60_000);
        assertTrue(licence.canUseApp());
        assertFalse(licence.activate("ABCDE-FGHJK-LMNPQ-RSTUV-WXYZ2"));
        assertFalse(licence.activate("IRON1.eyJ2ZXJzaW9uIjoxfQ.c2lnbmF0dXJl"));
        assertFalse(licence.isActivated());
        // resetActivation returns true even though nothing was activated, and the running trial
        // still allows use.
        assertTrue(licence.resetActivation());
        assertTrue(licence.canUseApp());
    }

    @Test
    public void trialDateMovesOnlyBackAndOnlyAfterTheTrialStarts() {
        assertFalse(licence.setTrialDate(System.currentTimeMillis() - DAY));
        licence.startTrial();
        // A start of 0 is refused. A future date is accepted, but the remaining time stays the
        // full LENGTH, so the start does not move forward.
        assertFalse(licence.setTrialDate(0));
        assertTrue(licence.setTrialDate(System.currentTimeMillis() + 5 * DAY));
        assertEquals(TrialClock.LENGTH, licence.trialRemaining(), 60_000);
    }

    @Test
    public void anEndedTrialStopsTheAppForGood() {
        licence.startTrial();
        // Fifteen days back is past the 14-day length, so the remaining time is clamped to 0 and
        // the trial cannot be started again.
        licence.setTrialDate(System.currentTimeMillis() - 15 * DAY);
        assertEquals(0, licence.trialRemaining());
        assertFalse(licence.canUseApp());
        assertTrue(licence.hasUsedTrial());
        assertFalse(licence.startTrial());
    }

    @Test
    public void aWallClockSetBackDoesNotRewindTheTrial() {
        licence.startTrial();
        licence.setTrialDate(System.currentTimeMillis() - DAY);
        // The clock was seen 20 days on before it was set back to now.
        activity.getSharedPreferences("iron-licence", Context.MODE_PRIVATE).edit()
                .putLong("trial-last", System.currentTimeMillis() + 20 * DAY).commit();
        // The start is a day back and the last time seen is 20 days ahead, so 21 days count as
        // elapsed, more than 14, and nothing remains.
        assertEquals(0, licence.trialRemaining());
        assertFalse(licence.canUseApp());
    }

    @Test
    public void trialClockCountsFourteenDaysFromAPositiveStart() {
        // remaining(start, now) is start + LENGTH − now, floored at 0, and a start of 0 gives 0.
        // For example, start 1 at now LENGTH leaves 1 ms, and one ms later it leaves 0.
        assertEquals(0, TrialClock.remaining(0, 1));
        assertEquals(1, TrialClock.remaining(1, TrialClock.LENGTH));
        assertEquals(0, TrialClock.remaining(1, TrialClock.LENGTH + 1));
    }

    @Test
    public void timedCodesAndOversizedTokensAreRefused() {
        // A code of the five-group form that begins with a digit is refused, and so is an IRON1
        // token whose middle part is 4096 characters long; neither sets an access expiry.
        assertFalse(licence.activate("3ABCD-FGHJK-LMNPQ-RSTUV-WXYZ2"));
        assertFalse(licence.activate("IRON1." + "A".repeat(4096) + ".B"));
        assertEquals(0, licence.accessExpiry());
    }
}
