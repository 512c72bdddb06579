/*
 * Checks deriveSessionKey against a key built here with the JDK's AES. The two 8-byte randoms are
 * interleaved byte by byte into one 16-byte block, which is XORed with the code to give the first
 * key, and two single-block AES encryptions give the expected result.
 */
package io.nold.keychain;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import io.nold.ble2.NoldBleController;

/** The session key both ends derive after the random exchange (CODE-NOTES b.3). */
public class BleSessionTest extends AppTest {

    @Test
    public void theSessionKeyDoubleEncryptsBothRandomsInterleavedWithTheCode() throws Exception {
        byte[] phone = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] device = {11, 12, 13, 14, 15, 16, 17, 18};
        byte[] pin = NoldBleController.hexToBytes("202122232425262728292A2B2C2D2E2F");
        // Takes phone[i] and then device[i] for each i, so phone {1..8} and device {11..18} give
        // 1, 11, 2, 12, … 8, 18.
        byte[] mixed = {1, 11, 2, 12, 3, 13, 4, 14, 5, 15, 6, 16, 7, 17, 8, 18};

        byte[] k1 = new byte[16];
        // Byte 0 of k1 is mixed[0] ^ pin[0], that is 1 ^ 0x20 = 0x21.
        for (int i = 0; i < 16; i++) k1[i] = (byte) (mixed[i] ^ pin[i]);
        byte[] expected = aes(aes(k1, pin), mixed); // k2 = AES(k1, key), then AES(k2, data)

        assertArrayEquals(expected, NoldBleController.deriveSessionKey(phone, device, pin));
    }

    /**
     * Encrypts one block with no chaining or padding, so the block must be exactly 16 bytes and
     * the key 16, 24 or 32 bytes; here both are 16.
     */
    private static byte[] aes(byte[] key, byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(block);
    }
}
