/*
 * Tests the NFC writer two ways: through the IronNfc bridge with simulated Ntag215Chip tags held
 * to the phone, and through Ntag215Tag directly over a chip's exchange function. The bridge tests
 * need Phone.makeOwner, confirm the write dialog, hold the chip, then read the status message as
 * JSON. The direct tests corrupt single bytes of a chip's pages and check the exact IOException
 * message the writer gives before it changes anything.
 */
package com.selnotro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.selnotro.stubs.Ntag215Chip;
import com.selnotro.stubs.Phone;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /**
     * The four-byte password is passed to every direct Ntag215Tag write with protection on.
     */
    private static final byte[] PASSWORD = {1, 2, 3, 4};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NfcWriterBridge nfc;

    @Before
    public void start() throws Exception {
        controller = Phone.start();
        activity = controller.get();
        nfc = Phone.bridge(activity, "IronNfc");
    }

    /**
     * status() returns a JSON string, and only its message field is used here.
     */
    private String message() throws Exception { return new JSONObject(nfc.status()).getString("message"); }

    /**
     * Pending work is settled before the chip is presented, so the bridge is waiting for it, and
     * again afterwards, so the result is in the status.
     */
    private void hold(Ntag215Chip chip) throws Exception {
        Phone.settle();
        Phone.hold(activity, chip);
        Phone.settle();
    }

    /**
     * Passes only if a protected write throws an IOException with exactly this message; a write
     * that returns instead fails the test.
     */
    private static void expect(String message, Ntag215Tag.Transport transport, byte[] ndef) {
        try {
            new Ntag215Tag(transport).write(ndef, true, PASSWORD);
            fail("written");
        } catch (IOException refused) {
            assertEquals(message, refused.getMessage());
        }
    }

    @Test
    public void theOwnerWritesAProtectedLinkAndReadsItBack() throws Exception {
        Phone.makeOwner();
        Ntag215Chip chip = new Ntag215Chip();
        nfc.start("write", "poster", true);
        Phone.settle();
        // Starting a write shows a dialog, and the write goes ahead only once its positive button
        // is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hold(chip);
        assertTrue(message(), message().startsWith("Written and verified: Poster. Owner password protection is on."));
        nfc.start("read", "poster", false);
        hold(chip);
        assertEquals("NTAG215: https://gym.example/nfc/poster. Password-protected writing is enabled.", message());
        // Clearing the owner preferences drops the stored owner password, so the next write meets
        // a protected chip and refuses without trying any password.
        activity.getSharedPreferences("iron-nfc-owner", 0).edit().clear().commit();
        nfc.start("write", "business-card", false);
        Phone.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        hold(chip);
        assertEquals("This chip needs its original owner password. No password guesses were made.", message());
        nfc.start("read", "poster", false);
        Phone.settle();
        // Pausing the activity while a read waits ends it with the paused message.
        controller.pause();
        assertEquals("NFC paused. Choose write or read/check when you return.", message());
    }

    @Test
    public void chipsThatTheWriterMustNotChangeAreRefused() {
        byte[] link = {(byte) 0xd1, 1, 1, 0x55, 4, 'x'};
        expect("This writer supports NTAG215 chips only. No changes made.",
                command -> command[0] == 0x60 ? new byte[]{0, 4, 4, 2, 1, 0, 0x0f, 3} : new Ntag215Chip().exchange(command), link);
        Ntag215Chip locked = new Ntag215Chip();
        // A single changed byte in page 2 is enough for the writer to report locks.
        locked.pages[2][2] = 0x08;
        expect("Chip has permanent or configuration locks. It was not changed.", locked::exchange, link);
        Ntag215Chip small = new Ntag215Chip();
        // Changing one byte of page 3 makes the capacity check fail.
        small.pages[3][2] = 1;
        expect("Unexpected tag capacity. No changes made.", small::exchange, link);
        // A 255-byte message is larger than the writer will accept for this chip.
        expect("Link does not fit this chip.", new Ntag215Chip()::exchange, new byte[255]);
        Ntag215Chip foreign = new Ntag215Chip();
        // A changed byte in page 131 makes the protection check refuse the chip.
        foreign.pages[131][3] = 0x10;
        expect("This chip uses different protection settings. No changes made.", foreign::exchange, link);
    }

    @Test
    public void aChipWrittenWithoutProtectionStaysOpen() throws Exception {
        Ntag215Chip chip = new Ntag215Chip();
        byte[] link = {(byte) 0xd1, 1, 1, 0x55, 4, 'x'};
        // An unprotected write returns false, a fresh tag reads the same bytes back, and a later
        // protected write on the same chip returns true.
        assertFalse(new Ntag215Tag(chip::exchange).write(link, false, PASSWORD));
        Ntag215Tag again = new Ntag215Tag(chip::exchange);
        assertArrayEquals(link, again.readNdef(again.inspect()));
        assertTrue(new Ntag215Tag(chip::exchange).write(link, true, PASSWORD));
    }

    @Test
    public void theOwnerPasswordShowsAsEightHexDigitsAndRestoresOnlyThat() throws Exception {
        Phone.makeOwner();
        nfc.ownerPassword();
        Phone.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        assertTrue(field.getText().toString().matches("[0-9A-F]{8}"));
        // Mixed-case input is accepted and stored in uppercase, as the second dialog's field
        // shows.
        field.setText("0a0B0c0D");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals("Owner password stored securely on this phone.", message());
        nfc.ownerPassword();
        Phone.settle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("0A0B0C0D", ((EditText) shadowOf(dialog).getView()).getText().toString());
        ((EditText) shadowOf(dialog).getView()).setText("12345G78");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals("Password must contain exactly 8 hexadecimal characters (0-9 and A-F).", message());
    }

    @Test
    public void anotherPhoneSeesTheRestrictionAndStartsNothing() throws Exception {
        // Without makeOwner, the status reports not-owner with the restriction message.
        JSONObject status = new JSONObject(nfc.status());
        assertFalse(status.getBoolean("owner"));
        assertEquals("NFC programming is restricted to the registered owner phone.", status.getString("message"));
        // Counting dialogs before and after shows that neither start nor ownerPassword opens one
        // on a non-owner phone.
        int dialogs = ShadowDialog.getShownDialogs().size();
        nfc.start("write", "poster", true);
        nfc.ownerPassword();
        Phone.settle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
