/*
 * Decodes Base32 secrets and computes time-based one-time codes by the RFC 4226 HMAC truncation.
 * decode checks characters, padding, trailing bits and a minimum length, and its bytes are the
 * secret for code.
 */
package ru.fenvedor.totr;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Totp {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String input) {
        // Spaces and hyphens are dropped, and ROOT uppercasing keeps locale case rules from
        // changing letters.
        String cleaned = input.replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT);
        if (!cleaned.matches("[A-Z2-7]+={0,6}")) throw new IllegalArgumentException("Неверный секрет Base32");
        cleaned = cleaned.replace("=", "");
        int remainder = cleaned.length() % 8;
        // These remainders leave an impossible bit count: 3 characters are 15 bits, one byte plus
        // 7 bits that would need another character.
        if (remainder == 1 || remainder == 3 || remainder == 6) throw new IllegalArgumentException("Неполный секрет Base32");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char character : cleaned.toCharArray()) {
            int value = ALPHABET.indexOf(character);
            // The 5-bit value is appended to the buffer; bits lost past 32 are never read, because
            // output takes only the 8 bits above the pending count.
            buffer = (buffer << 5) | value; bits += 5;
            if (bits >= 8) { bits -= 8; out.write((buffer >> bits) & 255); }
        }
        // Unused trailing bits must be zero: "AB" is 10 bits, so the low 2 bits of 'B' must be 0.
        if (bits > 0 && (buffer & ((1 << bits) - 1)) != 0) throw new IllegalArgumentException("Неверное окончание Base32");
        // At least 10 bytes (80 bits) are required, for example 16 characters.
        if (out.size() < 10) throw new IllegalArgumentException("Секрет слишком короткий (нужно от 80 бит)");
        return out.toByteArray();
    }

    public static String code(byte[] secret, long time, int seconds, int digits, String algorithm) throws Exception {
        if (seconds < 1 || (digits != 6 && digits != 8) || (!algorithm.equals("SHA1") && !algorithm.equals("SHA256") && !algorithm.equals("SHA512"))) throw new IllegalArgumentException();
        Mac mac = Mac.getInstance("Hmac" + algorithm);
        mac.init(new SecretKeySpec(secret, "Hmac" + algorithm));
        // time and seconds share a unit: time 59 with seconds 30 gives counter 1.
        long counter = time / seconds;
        // The counter is hashed as 8 big-endian bytes, the ByteBuffer default.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        // The low 4 bits of the last byte pick an offset from 0 to 15, so offset+3 stays within
        // even a 20-byte SHA1 hash.
        int offset = hash[hash.length - 1] & 15;
        // Masking the top bit with 127 keeps the 31-bit value non-negative.
        int value = ((hash[offset] & 127) << 24) | ((hash[offset + 1] & 255) << 16) | ((hash[offset + 2] & 255) << 8) | (hash[offset + 3] & 255);
        // Keeps the last 6 or 8 decimal digits; the format pads with zeros, so 12345 becomes
        // "012345".
        value %= digits == 6 ? 1_000_000 : 100_000_000;
        return String.format(Locale.ROOT, "%0" + digits + "d", value);
    }
}
