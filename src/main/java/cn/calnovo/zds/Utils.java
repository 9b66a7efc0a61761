/*
 * Decodes fields from BLE scan records and builds a command packet. The decoders read key bytes at
 * offsets 6 and 11 and undo a per-byte XOR or subtraction on neighbouring bytes. They then join
 * the results big-endian into an ID or a voltage. getCommand builds a payload from fixed bytes,
 * four bytes derived from the CRC32 of the stored account and the stored locktime. toBody then
 * wraps that payload with a length prefix and an additive checksum.
 */
package cn.calnovo.zds;

import android.content.Context;

import cn.calnovo.zds.util.IoBuffer;

import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.zip.CRC32;

public class Utils {

    /**
     * The scan record must be at least 6 bytes long.
     */
    public static boolean isBle(byte[] bytes) {
        return (bytes[5] == (byte) 0x04) ? true : false;
    }

    /**
     * Bytes 7 and 8 are XORed with keys 6 and 11, and bytes 10 and 9 have keys 6 and 11
     * subtracted. The results are joined big-endian as 7, 8, 9, 10. The number is zero-padded to 8
     * digits, so 42 becomes "00000042". A result with the top bit set is negative and prints with
     * a minus sign.
     */
    public static String getBleName(byte[] bytes) {
        System.out.println(toHexString(bytes));
        byte key1 = bytes[6];
        byte key2 = bytes[11];
        byte mPin1 = checkyh(bytes[7], key1);
        byte mPin2 = checkyh(bytes[8], key2);
        byte mPin6 = checkLess(bytes[10], key1);
        byte mPin5 = checkLess(bytes[9], key2);
        int a = byteArrayToInt(new byte[]{mPin1, mPin2, mPin5, mPin6});
        DecimalFormat de = new DecimalFormat("00000000");
        return de.format(a);
    }

    public static String getBleNameShow(byte[] bytes) {
        System.out.println(toHexString(bytes));
        byte key1 = bytes[6];
        byte key2 = bytes[11];
        byte mPin1 = checkyh(bytes[7], key1);
        byte mPin2 = checkyh(bytes[8], key2);
        byte mPin6 = checkLess(bytes[10], key1);
        byte mPin5 = checkLess(bytes[9], key2);
        int a = byteArrayToInt(new byte[]{mPin1, mPin2, mPin5, mPin6});
        // Same decode as getBleName, but this pattern does not pad, so 42 prints as "42".
        DecimalFormat de = new DecimalFormat("########");
        return de.format(a);
    }

    /**
     * Bytes 12 and 13 are XORed with keys 11 and 6 and read as a big-endian short in tenths. For
     * example, decoded bytes 0x00 0x7D give 125, which returns "12.5".
     */
    public static String getVoltage(byte[] bytes) {
        byte key1 = bytes[6];
        byte key2 = bytes[11];
        byte mPin3 = checkyh(bytes[12], key2);
        byte mPin4 = checkyh(bytes[13], key1);
        short vv = byteArrayToShort(new byte[]{mPin3, mPin4});
        return (vv / 10.00) + "";
    }

    /**
     * The payload is 0x88, 0x01, the 4 bytes from getByte(1, 2), then 2, 1 and the stored
     * locktime, which makes 9 bytes.
     */
    public static IoBuffer getCommand() {
        String locktime = AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).getString("locktime", "0");
        IoBuffer iobuffer = IoBuffer.allocate(20);
        iobuffer.buf.order(ByteOrder.LITTLE_ENDIAN);
        iobuffer.writeByte(0x88);
        iobuffer.writeByte(0x01);
        iobuffer.writeBytes(getByte((byte) 1, (byte) 2));
        iobuffer.writeByte(2);
        iobuffer.writeByte(1);
        // A stored locktime that is not a number makes Integer.parseInt throw
        // NumberFormatException.
        iobuffer.writeByte(Integer.parseInt(locktime));

        return toBody(iobuffer.readableBytes());
    }

    /**
     * Takes the CRC32 of the account bytes, split big-endian into four bytes. Bytes 0 and 1 are
     * XORed with b2 and b1, and bytes 2 and 3 have b1 and b2 added, with wraparound.
     */
    private static byte[] getByte(byte b1, byte b2) {
        String account = AppContext.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).getString("account", "");
        byte[] buf = new byte[4];
        byte[] bb = intToByteArray((int) crc32(account.getBytes()));
        buf[0] = checkyh(bb[0], b2);
        buf[1] = checkyh(bb[1], b1);
        buf[2] = checkAdd(bb[2], b1);
        buf[3] = checkAdd(bb[3], b2);
        return buf;
    }

    /**
     * Writes the length plus one, then the data, then the unsigned byte sum of the data. A 9-byte
     * payload therefore gets a leading 10.
     */
    private static IoBuffer toBody(byte[] data) {
        IoBuffer iobuffer = IoBuffer.allocate(20);
        iobuffer.writeByte(data.length + 1);
        iobuffer.writeBytes(data);
        iobuffer.writeByte((int) SumCheck(data));
        return iobuffer;

    }

    /**
     * Big-endian: {0x00, 0x00, 0x01, 0x02} gives 258. intToByteArray below is its inverse.
     */
    public static int byteArrayToInt(byte[] b) {
        return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
    }

    public static short byteArrayToShort(byte[] b) {
        return (short) (b[1] & 0xFF | (b[0] & 0xFF) << 8);
    }

    public static byte[] intToByteArray(int res) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (res >> 24 & 0xff);
        targets[1] = (byte) (res >> 16 & 0xff);
        targets[2] = (byte) (res >> 8 & 0xff);
        targets[3] = (byte) (res & 0xff);
        return targets;
    }

    /**
     * Uppercase pairs, each followed by a space: {0x0A, 0xFF} gives "0A FF ". bytes2hex gives
     * "0aff", with no separators.
     */
    public static String toHexString(byte[] byteArray) {
        final StringBuilder builder = new StringBuilder(byteArray.length);
        for (byte byteChar : byteArray)
            builder.append(String.format("%02X ", byteChar));
        return builder.toString();
    }

    public static String bytes2hex(byte[] bytes) {
        final String HEX = "0123456789abcdef";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX.charAt((b >> 4) & 0x0f))
                    .append(HEX.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    /**
     * XOR of all bytes. An empty array returns 0.
     */
    public static byte checkyh(byte[] bytes) {
        byte m = 0x00;
        for (int x = 0; x < bytes.length; x++) {
            m = (byte) (bytes[x] ^ m);
        }
        m = (byte) (m & 0xFF);
        return m;
    }

    public static byte checkyh(byte ag1, byte ag2) {
        byte ab = (byte) (ag1 ^ ag2);
        ab = (byte) (ab & 0xFF);
        return ab;
    }

    /**
     * Byte subtraction wraps, so 0x01 minus 0x02 gives 0xFF. checkAdd wraps the same way, so 0xFF
     * plus 0x02 gives 0x01.
     */
    public static byte checkLess(byte ag1, byte ag2) {
        byte ab = (byte) (ag1 - ag2);
        ab = (byte) (ab & 0xFF);
        return ab;
    }

    public static byte checkAdd(byte ag1, byte ag2) {
        byte ab = (byte) (ag1 + ag2);
        ab = (byte) (ab & 0xFF);
        return ab;
    }

    public static long crc32(byte[] content) {
        CRC32 crc32 = new CRC32();
        crc32.update(content);
        return crc32.getValue();
    }

    /**
     * Adds each byte as unsigned 0..255, so {0x88, 0x01} sums to 137. An empty array gives 0.
     */
    public static long SumCheck(byte msg[]) {
        long mSum = 0;
        int sz = msg.length;

        for (int i = 0; i < sz; i++) {
            long mNum = (msg[i] >= 0) ? msg[i] : (msg[i] + 256);
            mSum += mNum;
        }
        return mSum;
    }
}
