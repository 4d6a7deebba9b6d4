/*
 * Reads a short channel string stamped into an APK's signing block, returning null whenever a
 * structure is missing, out of range or fails the pattern. It finds the ZIP
 * end-of-central-directory record in the file tail and takes the central directory offset from it.
 * It then checks the signing-block footer just before that offset and walks the block's ID-value
 * pairs for one specific ID. Each read seeks first, so the caller's file position is changed
 * afterwards.
 */
package com.obronix.shell;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public abstract class ApkChannelReader {

    public static final byte[] sigBlockMagic =
            "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
    /**
     * Accepts 1 to 64 letters, digits, dots, underscores or hyphens, so "store_2" passes while "a
     * b" or an empty value yields null.
     */
    public static final Pattern channelPattern = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");


    public static String readChannel(RandomAccessFile file) throws IOException {
        long fileLen = file.length();
        if (fileLen < 22) return null;

        // End of central directory: within the last 22 + 65535 (max comment) bytes.
        int tailLen = (int) Math.min(fileLen, 22 + 65535);
        byte[] tail = new byte[tailLen];
        file.seek(fileLen - tailLen);
        file.readFully(tail);
        ByteBuffer eocdBuf = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);

        int eocd = -1;
        // Scans backwards and accepts only a record whose comment length makes it end exactly at
        // the file end, so signature bytes inside a comment are not taken for the record; with no
        // comment the first candidate, i = tailLen - 22, matches.
        for (int i = tailLen - 22; i >= 0; i--) {
            if ((eocdBuf.getInt(i) & 0xFFFFFFFFL) == 0x06054b50L
                    && (i + 22 + (eocdBuf.getShort(i + 20) & 0xFFFF)) == tailLen) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) return null;
        long cdOffset = eocdBuf.getInt(eocd + 16) & 0xFFFFFFFFL;
        // A minimum of 32 keeps the footer read at cdOffset - 24 from seeking to a negative
        // position.
        if (cdOffset < 32 || cdOffset >= fileLen) return null;

        // APK Signing Block footer = [size_of_block u64][magic 16] right before the CD offset.
        byte[] footer = new byte[24];
        file.seek(cdOffset - 24);
        file.readFully(footer);
        ByteBuffer footerBuf = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16; i++) {
            if (footer[8 + i] != sigBlockMagic[i]) return null; // no signing block
        }

        long blockSize = footerBuf.getLong(0); // bytes following this u64 field
        // The 24-byte minimum covers the trailing size field plus magic, and the 16 MiB cap bounds
        // the allocation below.
        if (blockSize < 24 || blockSize > 16 * 1024 * 1024) return null;
        if (8 + blockSize > cdOffset) return null; // must fit before the central directory

        // The size counts from after the leading u64 to the end of the magic, so the pairs span
        // blockSize - 24 bytes starting at cdOffset - blockSize; for example, blockSize 4120 gives
        // 4096 bytes of pairs.
        int idSectionLen = (int) (blockSize - 24);
        byte[] section = new byte[idSectionLen];
        file.seek(cdOffset - blockSize);
        file.readFully(section);
        ByteBuffer sectionBuf = ByteBuffer.wrap(section).order(ByteOrder.LITTLE_ENDIAN);

        // ID-value pairs: [length u64][id u32][value].
        int pos = 0;
        while (idSectionLen - pos >= 12) {
            long len = sectionBuf.getLong(pos);
            // The length covers the 4-byte ID plus the value and must fit in what remains after
            // its own 8-byte field; a bad length ends the search with null.
            if (len < 4 || len > (idSectionLen - pos - 8)) return null;
            int id = sectionBuf.getInt(pos + 8);
            if (id == 0x44524348) {
                String channel = new String(section, pos + 12, (int) (len - 4),
                        StandardCharsets.UTF_8);
                return channelPattern.matcher(channel).matches() ? channel : null;
            }
            // For example, len 10 means a 4-byte ID and a 6-byte value, so the next pair starts 18
            // bytes later.
            pos += 8 + (int) len;
        }
        return null;
    }

}
