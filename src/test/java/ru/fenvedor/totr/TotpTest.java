/*
 * Checks Totp.decode, which parses Base32 secrets, and Totp.code, which turns a key and a Unix
 * time into a one-time code, against fixed inputs. Each rejected secret is run through rejection,
 * which asserts an IllegalArgumentException and returns its message. The code checks compare
 * against RFC 6238 vectors computed with the keys below.
 */
package ru.fenvedor.totr;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TotpTest {
    // RFC 6238's test secrets: 20, 32 and 64 ASCII bytes.
    private static final byte[] SHA1 = "12345678901234567890".getBytes(US_ASCII);
    private static final byte[] SHA256 = "12345678901234567890123456789012".getBytes(US_ASCII);
    private static final byte[] SHA512 = "1234567890123456789012345678901234567890123456789012345678901234".getBytes(US_ASCII);

    /**
     * Spaces, hyphens and lower case are ignored, so the grouped lower-case form decodes to the
     * same 20 bytes as the plain upper-case secret.
     */
    @Test public void decodeAcceptsSpacesHyphensLowerCaseAndPadding() {
        assertArrayEquals(SHA1, Totp.decode("gezd gnbv-gy3t qojq GEZD-GNBV GY3T QOJQ"));
        // 11 bytes end in 2 characters of 5 bits, and the 6 '=' fill the last group of 8.
        assertArrayEquals("12345678901".getBytes(US_ASCII), Totp.decode("GEZDGNBVGY3TQOJQGE======"));
    }

    /**
     * '1' is outside the Base32 alphabet. Empty input and seven '=' are refused as invalid. Bodies
     * of 17, 19 and 22 characters leave 1, 3 and 6 characters after the last whole group of 8, and
     * none of those counts can end on a byte boundary. "GF" leaves non-zero spare bits where "GE"
     * leaves zeros. Fifteen characters give 75 bits, which is only 9 bytes, or 72 bits.
     */
    @Test public void decodeRejectsEachBadSecretWithItsOwnMessage() {
        assertEquals("Неверный секрет Base32", rejection("GEZDGNBVGY3TQOJQ1"));
        assertEquals("Неверный секрет Base32", rejection(""));
        assertEquals("Неверный секрет Base32", rejection("GEZDGNBVGY3TQOJQGE======="));
        assertEquals("Неполный секрет Base32", rejection("GEZDGNBVGY3TQOJQA"));
        assertEquals("Неполный секрет Base32", rejection("GEZDGNBVGY3TQOJQAAA"));
        assertEquals("Неполный секрет Base32", rejection("GEZDGNBVGY3TQOJQAAAAAA"));
        assertEquals("Неверное окончание Base32", rejection("GEZDGNBVGY3TQOJQGF"));
        assertEquals("Секрет слишком короткий (нужно от 80 бит)", rejection("GEZDGNBVGY3TQOI="));
    }

    private static String rejection(String secret) { return assertThrows(IllegalArgumentException.class, () -> Totp.decode(secret)).getMessage(); }

    @Test public void codeMatchesRfc6238Vectors() throws Exception {
        // The SHA1 vector also checks the zero padding.
        assertEquals("07081804", Totp.code(Totp.decode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"), 1111111109L, 30, 8, "SHA1"));
        // At time 59 with a 30-second step the counter is 1, the same as the RFC's first vector.
        assertEquals("46119246", Totp.code(SHA256, 59, 30, 8, "SHA256"));
        assertEquals("90693936", Totp.code(SHA512, 59, 30, 8, "SHA512"));
        // Six digits keep the low digits of the same value; times 30 through 59 share counter 1.
        assertEquals("287082", Totp.code(SHA1, 30, 30, 6, "SHA1"));
    }

    /**
     * A zero step, seven digits and MD5 each throw instead of returning a code.
     */
    @Test public void codeRefusesUnsupportedParameters() {
        assertThrows(IllegalArgumentException.class, () -> Totp.code(SHA1, 59, 0, 6, "SHA1"));
        assertThrows(IllegalArgumentException.class, () -> Totp.code(SHA1, 59, 30, 7, "SHA1"));
        assertThrows(IllegalArgumentException.class, () -> Totp.code(SHA1, 59, 30, 6, "MD5"));
    }
}
