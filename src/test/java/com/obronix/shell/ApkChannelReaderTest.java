/*
 * Builds small APK-shaped temp files with a signing block of id-value pairs. It then checks that
 * ApkChannelReader finds the channel pair, and that ShellUtils.getStampedChannel keeps the value,
 * puts it in the launch URL as nq_ch and falls back to general when nothing readable is found.
 */
package com.obronix.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class ApkChannelReaderTest extends ShellTestBase {
    static final int CHANNEL = 0x44524348;

    /**
     * One pair is an 8-byte little-endian length covering the 4-byte id plus the value, then the
     * id, then the value; pair(7, "other") is 17 bytes with length 9.
     */
    static byte[] pair(int id, String value) {
        return ByteBuffer.allocate(12 + value.length()).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(4 + value.length()).putInt(id).put(value.getBytes()).array();
    }

    /** An APK-like file: a signing block with the given pairs and size, then the end record. */
    static File apk(long blockSize, String magic, byte[]... pairs) throws Exception {
        ByteBuffer section = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        for (byte[] pair : pairs) section.put(pair);
        int length = section.position();
        // A negative blockSize gives the true size: the pairs plus the trailing 8-byte size and
        // the 16-byte magic. Any other value is written as given, so a test can claim a block
        // larger than the file.
        long size = blockSize < 0 ? length + 24 : blockSize;
        // The end record's directory offset, 8 + length + 24, points just past the block, so the
        // block sits directly before the offset it names.
        ByteBuffer file = ByteBuffer.allocate(8 + length + 24 + 22).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(size).put(section.array(), 0, length).putLong(size).put(magic.getBytes())
                .putInt(0x06054b50).putLong(0).putInt(0).putInt(8 + length + 24).putShort((short) 0);
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), file.array());
        return apk;
    }

    static String read(File apk) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            return ApkChannelReader.readChannel(file);
        }
    }

    @Test
    public void stampedChannelIsReadCachedAndSentWithTheLaunch() throws Exception {
        app.getApplicationInfo().sourceDir = apk(-1, "APK Sig Block 42", pair(7, "other"), pair(CHANNEL, "store_1.a")).getPath();
        assertEquals("store_1.a", ShellUtils.getStampedChannel(app));
        assertEquals("store_1.a", android.net.Uri.parse(start().baseUrl).getQueryParameter("nq_ch"));
        // This file has no channel pair, yet the earlier value comes back, so the result is kept
        // after the first read.
        app.getApplicationInfo().sourceDir = apk(-1, "APK Sig Block 42").getPath();
        assertEquals("store_1.a", ShellUtils.getStampedChannel(app));
    }

    @Test
    public void brokenOrMissingChannelGivesNone() throws Exception {
        // A value containing a space gives null even with a valid pair after it. A wrong magic, a
        // block size beyond the file and a pair length of 100 that overruns the block also give
        // null.
        assertNull(read(apk(-1, "APK Sig Block 42", pair(CHANNEL, "bad channel"), pair(CHANNEL, "ok"))));
        assertNull(read(apk(-1, "APK Sig Block 41", pair(CHANNEL, "ok"))));
        assertNull(read(apk(5000, "APK Sig Block 42", pair(CHANNEL, "ok"))));
        byte[] overlong = pair(CHANNEL, "ok");
        overlong[0] = 100;
        assertNull(read(apk(-1, "APK Sig Block 42", overlong)));
        app.getApplicationInfo().sourceDir = apk(-1, "APK Sig Block 42", overlong).getPath();
        assertEquals("general", ShellUtils.getStampedChannel(app));
    }
}
