// Stand-in for the encode library com.alllink.encodelib: it is served by no registry here. Its
// packet layout is this stand-in's own plain one.
package com.alllink.encodelib;

import java.nio.ByteBuffer;

/**
 * Encodes each command into 31 bytes: byte 0 is 30, the count of bytes after it; bytes 1 to 4 are
 * 0; byte 5 is the command's number; byte 6 the type; bytes 7 to 10 var1 and bytes 11 and 12 var2,
 * big-endian; then the remaining arguments in call order, an int or short as 2 bytes big-endian
 * and a boolean as 1 byte; zeros after.
 */
public class Tool {

    private static final String VERSION = "encodelib-stand-in-1.0";

    private static byte[] encode(int command, int type, long var1, int var2, Object... rest) {
        ByteBuffer packet = ByteBuffer.allocate(31);
        packet.put((byte) 30);
        packet.position(5);
        packet.put((byte) command);
        packet.put((byte) type);
        packet.putInt((int) var1);
        packet.putShort((short) var2);
        for (Object value : rest) {
            if (value instanceof Boolean) packet.put((byte) ((Boolean) value ? 1 : 0));
            else packet.putShort(((Number) value).shortValue());
        }
        return packet.array();
    }

    public static byte[] blevbBinding(int type, long var1, int var2, boolean flag) {
        return encode(1, type, var1, var2, flag);
    }

    public static byte[] blevbLampOnOff(int type, long var1, int var2, boolean flag) {
        return encode(2, type, var1, var2, flag);
    }

    public static byte[] blevbAidOnOff(int type, long var1, int var2, boolean flag) {
        return encode(3, type, var1, var2, flag);
    }

    public static byte[] blevbDimming(int type, long var1, int var2, int var3, int var4) {
        return encode(4, type, var1, var2, var3, var4);
    }

    public static byte[] blevbDimmingNight(int type, long var1, int var2) {
        return encode(5, type, var1, var2);
    }

    public static byte[] blevbRgbAuto(int type, long var1, int var2, boolean flag) {
        return encode(6, type, var1, var2, flag);
    }

    public static byte[] blevbRgbSwitch(int type, long var1, int var2, int var3, int var4, int var5) {
        return encode(7, type, var1, var2, var3, var4, var5);
    }

    public static byte[] blevbFanSpeed(int type, long var1, int var2, short var3, short var4) {
        return encode(8, type, var1, var2, var3, var4);
    }

    public static byte[] blevbVentilation(int type, long var1, int var2, short var3) {
        return encode(9, type, var1, var2, var3);
    }

    public static byte[] blevbFanMode(int type, long var1, int var2, short var3) {
        return encode(10, type, var1, var2, var3);
    }

    public static byte[] blevbWindDircOnOff(int type, long var1, int var2, boolean flag) {
        return encode(11, type, var1, var2, flag);
    }

    public static byte[] blevbWarmOnOff(int type, long var1, int var2, int var3, boolean flag) {
        return encode(12, type, var1, var2, var3, flag);
    }

    public static byte[] blevbSwingOnOff(int type, long var1, int var2, boolean flag) {
        return encode(13, type, var1, var2, flag);
    }

    public static byte[] blevbTemperature(int type, long var1, int var2, short var3, short var4) {
        return encode(14, type, var1, var2, var3, var4);
    }

    public static byte[] blevbTimingClose(int type, long var1, int var2, int var3) {
        return encode(15, type, var1, var2, var3);
    }

    public static byte[] blevbGenericOnOff(int type, long var1, int var2, boolean flag) {
        return encode(16, type, var1, var2, flag);
    }

    public static String blevbGetLibVersion() {
        return VERSION;
    }
}
