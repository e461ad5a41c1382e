/*
 * Converts byte arrays to lowercase hex, derives a hashed DRM device identifier, and packs a
 * dotted IPv4 string into a 32-bit number with the first octet in the lowest byte.
 */
package com.ex.utils;

import android.media.MediaDrm;
import android.os.Build;

import java.security.MessageDigest;
import java.util.UUID;

public class Utils {

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        } else {
            int len = data.length;
            StringBuilder buf = new StringBuilder(data.length * 2);

            for(int i = 0; i < len; ++i) {
                // Masking before the shift keeps a negative byte from sign-extending. 0xFF gives
                // digits f and f, so {0x0A, (byte) 0xFF} becomes "0aff".
                buf.append(Character.forDigit((data[i] & 0xF0) >> 4, 16));
                buf.append(Character.forDigit(data[i] & 0x0F, 16));
            }

            return buf.toString();
        }
    }

    public static String bytesToHex(byte[] data, int length) {
        if (data == null) {
            return null;
        } else {
            int len = data.length;
            StringBuilder buf = new StringBuilder(data.length * 2);
            // Only the first min(data.length, length) bytes are converted. A length of zero or
            // less gives "".
            len = Math.min(len, length);

            for(int i = 0; i < len; ++i) {
                buf.append(Character.forDigit((data[i] & 0xF0) >> 4, 16));
                buf.append(Character.forDigit(data[i] & 0x0F, 16));
            }

            return buf.toString();
        }
    }

    public static String getMediaDrmId() {
        UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            // The device's unique ID is hashed with SHA-256 and hex-encoded, so a successful call
            // always returns 64 characters. Any exception returns "" instead.
            byte[] wvId = mediaDrm.getPropertyByteArray("deviceUniqueId");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(wvId);
            return bytesToHex(md.digest());
        } catch (Exception e) {
            return "";
        } finally {
            // MediaDrm.close exists from API 28, so release is called on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (mediaDrm != null) {
                    mediaDrm.close();
                }
            } else if (mediaDrm != null) {
                mediaDrm.release();
            }

        }
    }

    public static long ipv4ToHex(String ipv4) {
        if (ipv4 != null && !ipv4.isEmpty()) {
            String[] parts = ipv4.split("\\.");
            if (parts.length != 4) {
                throw new IllegalArgumentException("Invalid IP address format.");
            } else {
                long hexValue = 0L;

                for(int i = 3; i >= 0; --i) {
                    int part;
                    try {
                        part = Integer.parseInt(parts[i]);
                    } catch (NumberFormatException e) {
                        // An empty octet such as the middle one in "1..2.3" fails parsing here. A
                        // trailing dot, as in "1.2.3.", is dropped by split and gives only 3
                        // parts.
                        throw new IllegalArgumentException("Each part of the IP must be a number.");
                    }

                    if (part >= 0 && part <= 255) {
                        hexValue |= (long)(part & 255) << i * 8;
                    } else {
                        throw new IllegalArgumentException("Each part of the IP must be between 0 and 255.");
                    }
                }

                return hexValue & 0xFFFFFFFFL;
            }
        } else {
            throw new IllegalArgumentException("IP address cannot be null or empty.");
        }
    }

}
