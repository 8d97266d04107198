/*
 * Builds signed request strings and lowercase hex SHA-1 and MD5 digests. sign joins fixed fields,
 * the action, the current time and the content with '#', and hashes that text. It then hashes a
 * fixed prefix plus that hash plus the time and appends the first four hex characters of the
 * result. Both digest helpers use the HEX_DIGITS table filled by the static block.
 */
package com.velbetro.langren.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    private static char[] HEX_DIGITS;

    private HashUtil() {
    }

    public static String sign(String action, String content) {
        // The same timestamp goes into the joined text and into the second hash input, which ties
        // both to one call time.
        long timestamp = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append("0").append("#").append("0").append("#").append(action).append("#").append(timestamp).append("#").append(content);

        String contentSHA1 = sha1Hex(sb.toString());
        String timeHashSHA1 = sha1Hex("YOUR_SIGN_SECRET&" + contentSHA1 + timestamp);
        // Only the first four hex characters (16 bits) are kept as the signature suffix.
        timeHashSHA1 = timeHashSHA1.substring(0, 4);

        // Result shape: 0#0#<action>#<timestamp>#<content>#<4 hex chars>.
        return sb.toString() + "#" + timeHashSHA1;
    }

    private static String sha1Hex(String stringToHash) {
        // Empty or null input yields null. sign never takes this path because its text always
        // starts with "0#0#".
        if (TextUtils.isEmpty(stringToHash)){
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(stringToHash.getBytes("UTF-8"));
            byte[] data = messageDigest.digest();
            char[] sha1 = new char[data.length * 2];
            int j = 0;
            for (byte b : data) {
                // The mask removes the byte's sign extension. For b = (byte)0xAB the int is
                // 0xFFFFFFAB; >>> 4 and then & 0xf gives 0xA, and b & 0xf gives 0xB, which
                // produces "ab".
                sha1[j++] = HEX_DIGITS[b >>> 4 & 0xf];
                sha1[j++] = HEX_DIGITS[b & 0xf];
            }

            return new String(sha1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Reached only when SHA1 or UTF-8 is unavailable, and returns an empty string rather than
        // null.
        return "";
    }

    public static String md5Hex(String src) {
        if (src == null || src.length() == 0) {
            return null;
        }
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Encodes with the platform default charset, whereas sha1Hex always encodes UTF-8.
            digest.update(src.getBytes());
            byte[] data = digest.digest();
            char[] md5 = new char[data.length * 2];// 每个字节对应2个字符
            int idx = 0;
            for (byte b : data) {
                md5[idx++] = HEX_DIGITS[b >>> 4 & 0xf];
                md5[idx++] = HEX_DIGITS[b & 0xf];
            }

            // 表示转换结果
            result = new String(md5);
        } catch (Exception e) {
            // Any failure leaves result null.
            e.printStackTrace();
        }

        // 返回字符串
        return result;
    }

    static {
        HEX_DIGITS = new char[]{'0', '1', '2', '3', '4',
                '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e',
                'f'};
    }
}
