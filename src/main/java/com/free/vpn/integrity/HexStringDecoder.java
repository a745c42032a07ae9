/*
 * Turns a string of lowercase hex digit pairs into UTF-8 text. Each output byte takes the first
 * digit as its low nibble and the second digit, XORed with a key that cycles 1 to 7 by byte
 * position, as its high nibble. Null, odd-length or otherwise failing input yields an empty
 * string.
 */
package com.free.vpn.integrity;

public class HexStringDecoder {

    public static String decode(String value) {
        try {
            byte[] bt = value.getBytes();
            int bz = bt.length;
            byte[] des = new byte[bz >> 1];
            for (int i = 0, index = 0; i < bz; i = i + 2, index++) {

                byte element = (byte) ((index % 7) + 1);

                byte u = (byte) (bt[i] >= '0' && bt[i] <= '9' ? bt[i] - '0' : bt[i] - 'a' + 10);

                byte l = (byte) (bt[i + 1] >= 48 && bt[i + 1] <= 57 ? bt[i + 1] - '0' : bt[i + 1] - 'a' + 10);

                // Example: "a2" at index 0 gives u=10, l=2 and key 1, so (1^2)<<4 ^ 10 = 0x3a.
                des[index] = (byte) (((element & 0x0F) ^ l) << 4 ^ u);
            }
            return new String(des, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
