/*
 * Checks Protocol's CRC helpers and command builders against literal bytes. calcCrc8 takes a
 * length and calcCrc16 an offset and a length; the serial frames end in their own CRC8, and the
 * QPen commands are wrapped in a fixed frame.
 */
package com.valtator.aipen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valtator.aipen.sdk.comm.Protocol;

import org.junit.Test;

import java.util.Arrays;

/** Command frames and their checksums, checked against values worked out apart. */
public class ProtocolTest extends PenTestBase {

    @Test
    public void checksums() {
        byte[] check = ascii("123456789");
        assertEquals((byte) 0xA2, Protocol.calcCrc8(check, check.length));
        assertEquals(0, Protocol.calcCrc8(check, 0));
        // Offset 2 skips the two bytes put in front, so only the nine digits are summed; a zero
        // length gives zero for either helper.
        assertArrayEquals(bytes(0x31, 0xC3), Protocol.calcCrc16(concat(bytes(0xFF, 0xFE), check), 2, 9));
        assertArrayEquals(bytes(0, 0), Protocol.calcCrc16(check, 0, 0));
    }

    @Test
    public void frames() {
        assertArrayEquals(bytes(0xFF, 0xFC, 0x02, 0x01, 0x00, 0xA0), Protocol.getSeriCommandReadDevId());
        byte[] setFlash = Protocol.getSeriCommandSetFlash(bytes(1, 2, 3));
        assertEquals(26, setFlash.length);
        // The 26-byte set-flash frame holds a five-byte header, then the given bytes, and ends in
        // the CRC8 of its first 25 bytes.
        assertArrayEquals(bytes(0xFF, 0xFC, 0x16, 0x05, 0x14, 1, 2, 3, 0), Arrays.copyOf(setFlash, 9));
        assertEquals(Protocol.calcCrc8(setFlash, 25), setFlash[25]);
        byte[] version = Protocol.getSeriCommandReadDevVer();
        assertEquals(7, version.length);
        assertEquals(Protocol.calcCrc8(version, 6), version[6]);

        // A QPen frame here is FF FE, a two-byte command, a two-byte payload length, the payload,
        // two trailing bytes and FF FD; command 0x0004 has an empty payload.
        assertArrayEquals(bytes(0xFF, 0xFE, 0x00, 0x04, 0x00, 0x00, 0xDC, 0xC0, 0xFF, 0xFD),
                Protocol.QPen.getQPenCommandFwVer());
        assertArrayEquals(bytes(0xFF, 0xFE, 0x00, 0x09, 0x00, 0x06, 0x00, 0x01, 0x23, 0x45, 0x11, 0x70, 0xDD, 0xB2,
                0xFF, 0xFD), Protocol.QPen.requestOfflineDataWithRange(0x12345, 70000));
        assertArrayEquals(qpen(0x0005, new byte[0]), Protocol.QPen.getQPenCommandBattery());
        assertArrayEquals(qpen(0x0007, new byte[0]), Protocol.QPen.delOfflineData());

        // Each int becomes lowercase hex of at least two digits, and -1 gives all eight.
        assertEquals("ff051a", Protocol.getCommandStr(new int[] {0xFF, 0x5, 0x1A}));
        assertEquals("ffffffff", Protocol.getCommandStr(new int[] {-1}));
    }
}
