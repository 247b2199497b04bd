/*
 * Stand-in for an NTAG215 NFC chip (a device): its 135 pages, factory-fresh to start with, and the
 * commands GET_VERSION, READ (four pages), WRITE (one page, ACK 0x0A), PWD_AUTH (answers PACK),
 * with AUTH0 write or read protection, the static and dynamic lock bits and the configuration
 * lock. A refused command answers the NAK 0x00. Its nested shadows are the phone's NFC: the tag
 * technology that NfcA.get hands the app reaches the chip that tag() names.
 */
package com.selnotro.stubs;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class Ntag215Chip {
    static final byte[] VERSION = {0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03};
    static final int PAGES = 135, AUTH0 = 131, ACCESS = 132, PWD = 133, PACK = 134;
    private static final Map<String, Ntag215Chip> CHIPS = new ConcurrentHashMap<>();
    private static final byte[] NAK = {0x00};

    public final byte[][] pages = new byte[PAGES][4];
    private final byte[] uid;
    private boolean authenticated;

    public Ntag215Chip() {
        uid = new byte[7];
        new Random().nextBytes(uid);
        uid[0] = 0x04;
        pages[0] = new byte[]{uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2])};
        pages[1] = Arrays.copyOfRange(uid, 3, 7);
        pages[2] = new byte[]{(byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]), 0x48, 0x00, 0x00};
        pages[3] = new byte[]{(byte) 0xe1, 0x10, 0x3e, 0x00};
        pages[4] = new byte[]{0x03, 0x00, (byte) 0xfe, 0x00};
        pages[130] = new byte[]{0x00, 0x00, 0x00, (byte) 0xbd};
        pages[AUTH0] = new byte[]{0x04, 0x00, 0x00, (byte) 0xff};
        pages[ACCESS] = new byte[]{0x00, 0x05, 0x00, 0x00};
        pages[PWD] = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        CHIPS.put(Arrays.toString(uid), this);
    }

    /** The tag that the phone's reader reports while this chip is held to it. */
    public Tag tag() {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) 0x00);
        extras.putByteArray("atqa", new byte[]{0x44, 0x00});
        return Tag.createMockTag(uid, new int[]{TagTechnology.NFC_A}, new Bundle[]{extras}, 0L);
    }

    private boolean locked(int page) {
        byte[] lock = pages[2], dynamic = pages[130];
        if (page >= 3 && page <= 15) return page < 8 ? (lock[2] & (1 << page)) != 0 : (lock[3] & (1 << (page - 8))) != 0;
        if (page >= 16 && page <= 129) return (dynamic[0] & (1 << Math.min(7, (page - 16) / 16))) != 0;
        return (page == AUTH0 || page == ACCESS) && (pages[ACCESS][0] & 0x40) != 0;
    }

    private boolean guarded(int page, boolean read) {
        return !authenticated && page >= (pages[AUTH0][3] & 255) && (!read || (pages[ACCESS][0] & 0x80) != 0);
    }

    public synchronized byte[] exchange(byte[] command) {
        int code = command[0] & 255;
        if (code == 0x60 && command.length == 1) return VERSION.clone();
        if (code == 0x30 && command.length == 2) {
            int start = command[1] & 255;
            if (start >= PAGES || guarded(start, true)) return NAK;
            byte[] out = new byte[16];
            for (int i = 0; i < 4; i++) {
                int page = (start + i) % PAGES;
                if (page != PWD && page != PACK && !guarded(page, true)) System.arraycopy(pages[page], 0, out, i * 4, 4);
            }
            return out;
        }
        if (code == 0xa2 && command.length == 6) {
            int page = command[1] & 255;
            if (page < 2 || page >= PAGES || guarded(page, false) || locked(page)) return NAK;
            byte[] data = Arrays.copyOfRange(command, 2, 6);
            // Lock bytes and the capability container are one-time programmable: bits only add.
            if (page == 2) { pages[2][2] |= data[2]; pages[2][3] |= data[3]; }
            else if (page == 3 || page == 130) for (int i = 0; i < 4; i++) pages[page][i] |= data[i];
            else pages[page] = data;
            return new byte[]{0x0a};
        }
        if (code == 0x1b && command.length == 5) {
            if (!Arrays.equals(Arrays.copyOfRange(command, 1, 5), pages[PWD])) return NAK;
            authenticated = true;
            return Arrays.copyOfRange(pages[PACK], 0, 2);
        }
        return NAK;
    }

    /** The phone's NFC-A link to the chip held to it: a new connection starts unauthenticated. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Link {
        @RealObject private Object real;
        private Ntag215Chip chip;

        @Implementation
        protected void connect() throws IOException {
            chip = CHIPS.get(Arrays.toString(((TagTechnology) real).getTag().getId()));
            if (chip == null) throw new IOException("Tag was lost.");
            synchronized (chip) { chip.authenticated = false; }
        }

        @Implementation
        protected void close() { chip = null; }

        @Implementation
        protected byte[] transceive(byte[] data, boolean raw) throws IOException {
            if (chip == null) throw new IOException("Not connected");
            return chip.exchange(data);
        }
    }

    /** The same link as NfcA, whose timeout the phone's NFC service would keep. */
    @Implements(NfcA.class)
    public static class NfcALink extends Link {
        @Implementation
        protected void setTimeout(int timeout) { }
    }
}
