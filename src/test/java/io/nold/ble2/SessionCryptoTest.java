/*
 * Checks two session helpers against results computed another way: doubleEncrypt against a chain
 * of plain JDK AES calls, and hashKeys against a fixed interleaving. The aes helper encrypts
 * exactly one block with no padding, so every key and block given to it must be 16 bytes.
 */
package io.nold.ble2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.nold.keychain.helpers.AppUtils;

import org.junit.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The BLE session rules of CODE-NOTES b.3: the key the phone writes and the session key both come
 * from doubleEncrypt over the interleaved randoms.
 */
public class SessionCryptoTest {

    private static byte[] aes(byte[] key, byte[] block) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(block);
    }

    @Test
    public void doubleEncryptKeysTheSecondPassWithTheFirst() throws Exception {
        byte[] data = NoldBleController.hexToBytes("00112233445566778899AABBCCDDEEFF");
        byte[] key = NoldBleController.hexToBytes("0F0E0D0C0B0A09080706050403020100");
        // The first pass is keyed by data XOR key and encrypts key; its output then keys the
        // second pass, which encrypts data.
        byte[] firstKey = NoldBleController.xorBlocks(data, key);
        assertArrayEquals(aes(aes(firstKey, key), data), NoldBleController.doubleEncrypt(data, key));
    }

    @Test
    public void sessionRandomInterleavesTheTwoNonces() {
        // Each byte of the first nonce is followed by the byte at the same place in the second, so
        // 01 then 11, 02 then 12.
        assertEquals("01110212031304140515061607170818",
                AppUtils.hashKeys("0102030405060708", "1112131415161718"));
    }
}
