/*
 * Drives an NTAG215 chip through raw command frames sent over a Transport, reading 16 bytes and
 * writing 4-byte pages at a time. inspect checks the chip model, format, capacity, locks and
 * protection configuration, and its Info drives both readNdef and write. write stores one message
 * as a type-length-value block from page 4, reads it back to verify it, can set up password
 * protection, then inspects again to confirm the final state.
 */
package com.selnotro.app;

import java.io.IOException;
import java.util.Arrays;

/** Minimal NTAG215 writer for one validated NDEF URI record. */
final class Ntag215Tag {
  interface Transport { byte[] exchange(byte[] command) throws IOException; }

  /**
   * Snapshot from inspect: usable data size in bytes, the raw configuration pages 131 and 132 as
   * cfg0 and cfg1, and flags derived from them.
   */
  static final class Info {
    int capacity;
    boolean protectedWrite, locked;
    byte[] cfg0, cfg1;
  }

  private final Transport transport;
  Ntag215Tag(Transport transport) { this.transport = transport; }
  private byte[] exchange(byte... command) throws IOException { return transport.exchange(command); }
  /**
   * Each read returns 16 bytes, the four consecutive pages starting at page.
   */
  private byte[] read(int page) throws IOException {
    byte[] response = exchange((byte) 0x30, (byte) page);
    if (response == null || response.length != 16) throw new IOException("Cannot read this chip. Keep it still against the phone.");
    return response;
  }
  private void writePage(int page, byte[] four) throws IOException {
    // Only pages 4 to 129 and 131 to 134 may be written; pages below 4 and page 130, which inspect
    // reads as dynamic lock bytes, are refused before anything is sent.
    if ((page < 0x04 || page > 0x81) && (page < 0x83 || page > 0x86) || four.length != 4) throw new IOException("Unsafe chip page rejected.");
    byte[] response = exchange((byte) 0xa2, (byte) page, four[0], four[1], four[2], four[3]);
    if (response == null || response.length != 1 || (response[0] & 255) != 0x0a) throw new IOException("Chip refused a write. It may be locked or password protected.");
  }

  Info inspect() throws IOException {
    byte[] version = exchange((byte) 0x60);
    // The version reply must match all 8 bytes exactly; anything else stops before any read or
    // write.
    if (!Arrays.equals(version, new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03})) throw new IOException("This writer supports NTAG215 chips only. No changes made.");
    byte[] cc = read(2), dynamic = read(130), cfg = read(131);
    if ((cc[4] & 255) != 0xe1 || (cc[5] & 240) != 0x10) throw new IOException("Chip is not formatted as a compatible NFC website tag.");
    Info out = new Info();
    // Capacity is cc[6] times 8: a value of 62 gives 496 bytes, inside the accepted range of 16 to
    // 504.
    out.capacity = (cc[6] & 255) * 8;
    if (out.capacity < 16 || out.capacity > 504) throw new IOException("Unexpected tag capacity. No changes made.");
    out.cfg0 = Arrays.copyOfRange(cfg, 0, 4);
    out.cfg1 = Arrays.copyOfRange(cfg, 4, 8);
    // Protection counts as on whenever cfg0[3] is 0x86 or lower; write sets it to 0x04.
    out.protectedWrite = (out.cfg0[3] & 255) <= 0x86;
    // Any nonzero lock bit in page 2's last two bytes, the first three dynamic bytes, the low
    // nibble of cc[7] or bit 0x40 of cfg1[0] marks the chip locked.
    out.locked = (cc[2] | cc[3] | dynamic[0] | dynamic[1] | dynamic[2]) != 0 || (cc[7] & 15) != 0 || (out.cfg1[0] & 0x40) != 0;
    return out;
  }

  void authenticate(byte[] password) throws IOException {
    if (password == null || password.length != 4) throw new IOException("Owner password is unavailable.");
    byte[] response = exchange((byte) 0x1b, password[0], password[1], password[2], password[3]);
    // Succeeds only if the two-byte reply equals the bytes write stores in page 134; one attempt
    // is made.
    if (response == null || response.length != 2 || response[0] != 0x49 || response[1] != 0x52) throw new IOException("This chip needs its original owner password. No password guesses were made.");
  }

  byte[] readNdef(Info info) throws IOException {
    byte[] memory = new byte[info.capacity];
    // Reads the whole data area 16 bytes at a time from page 4: 496 bytes take 31 reads, at pages
    // 4, 8 and so on up to 124.
    for (int offset = 0; offset < memory.length; offset += 16) {
      byte[] page = read(4 + offset / 4);
      System.arraycopy(page, 0, memory, offset, Math.min(16, memory.length - offset));
    }
    // Scans type, length, value blocks: type 0 is a single padding byte, 0xFE ends the scan with
    // no message, length 255 means the next two bytes hold a big-endian length, and the value of
    // the first type 3 block is returned.
    for (int index = 0; index < memory.length;) {
      int type = memory[index++] & 255;
      if (type == 0) continue;
      if (type == 0xfe) return new byte[0];
      if (index >= memory.length) throw new IOException("Incomplete chip data.");
      int length = memory[index++] & 255, start = index;
      if (length == 255) {
        if (start + 2 > memory.length) throw new IOException("Incomplete chip data.");
        length = ((memory[start] & 255) << 8) | (memory[start + 1] & 255);
        start += 2;
      }
      if (start + length > memory.length) throw new IOException("Incomplete chip data.");
      if (type == 0x03) return Arrays.copyOfRange(memory, start, start + length);
      index = start + length;
    }
    return new byte[0];
  }

  boolean write(byte[] ndef, boolean protect, byte[] password) throws IOException {
    Info info = inspect();
    if (info.locked) throw new IOException("Chip has permanent or configuration locks. It was not changed.");
    // The message must be under 255 bytes so its length fits one byte, and with the type, length
    // and end bytes it must fit within capacity.
    if (ndef == null || ndef.length == 0 || ndef.length >= 255 || ndef.length + 3 > info.capacity) throw new IOException("Link does not fit this chip.");
    if (password == null || password.length != 4) throw new IOException("Owner password is unavailable.");
    // An already-protected chip is only changed if its settings equal exactly what this class
    // itself writes.
    if (info.protectedWrite && ((info.cfg0[3] & 255) != 0x04 || (info.cfg1[0] & 0x87) != 0)) throw new IOException("This chip uses different protection settings. No changes made.");
    if (info.protectedWrite) authenticate(password);
    // Rounds type, length, message and end byte up to whole pages: a 30-byte message gives (30 +
    // 6) / 4 * 4 = 36 bytes, written to pages 5 to 12 and then page 4.
    byte[] data = new byte[((ndef.length + 3 + 3) / 4) * 4];
    data[0] = 3; data[1] = (byte) ndef.length;
    System.arraycopy(ndef, 0, data, 2, ndef.length);
    data[ndef.length + 2] = (byte) 0xfe;
    // Page 4 first holds an empty block, so a chip whose write stops partway reads back as an
    // empty message.
    writePage(4, new byte[]{0x03, 0x00, (byte) 0xfe, 0x00});
    for (int offset = 4; offset < data.length; offset += 4) writePage(4 + offset / 4, Arrays.copyOfRange(data, offset, offset + 4));
    // the first page goes last, so an interrupted write leaves no half-written record
    writePage(4, Arrays.copyOfRange(data, 0, 4));
    if (!Arrays.equals(readNdef(info), ndef)) throw new IOException("Chip verification failed. Hold it still and write again.");
    // The password pages 133 and 134 are written first, then cfg1 with bit 0x80 cleared, and cfg0
    // last, because its new value 0x04 is what turns protection on; authenticate then proves the
    // chip accepts the password.
    if (protect && !info.protectedWrite) {
      writePage(133, password);
      writePage(134, new byte[]{0x49, 0x52, 0x00, 0x00});
      byte[] cfg1 = info.cfg1.clone(); cfg1[0] &= 0x7f;
      writePage(132, cfg1);
      byte[] cfg0 = info.cfg0.clone(); cfg0[3] = 0x04;
      writePage(131, cfg0);
      authenticate(password);
    }
    Info done = inspect();
    // Checked on a fresh inspect whenever protection was requested or already present; a protected
    // chip stays protected even when protect is false.
    if ((protect || info.protectedWrite) && (!done.protectedWrite || (done.cfg1[0] & 0x80) != 0 || (done.cfg0[3] & 255) != 0x04)) {
      throw new IOException("Link written; protection not confirmed. Read/check the chip before using it.");
    }
    return done.protectedWrite;
  }
}
