/*
 * Builds the payload that switches the meter into premium mode. Without a usable key the payload
 * is the two-byte header 0x04 0x11 alone; with one, the header is followed by a 16-byte block made
 * from a hex key. setKey stores the key and rebuilds the payload through buildFrame. buildFrame
 * decodes the hex, reorders the eight key bytes with shuffleKey and AES-encrypts the result with
 * encrypt before handing it to setData.
 */
package com.fenvevik.devicesync.command.read;

import androidx.annotation.VisibleForTesting;

import com.fenvevik.devicesync.command.DeviceCommand;
import com.fenvevik.devicesync.enumeration.MeterCommand;
import com.fenvevik.devicesync.util.BleUtil;
import com.fenvevik.devicesync.util.CryptoKeys;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Enables premium mode on the meter, sending the shuffled and encrypted key if one is set.
 */
public class EnablePremiumModeCommand extends DeviceCommand {

    /**
     * Holds a hex string. Field initializers run before the constructor body, so the first payload
     * built is the bare header.
     */
    public String key = "";

    public EnablePremiumModeCommand() {
        buildFrame();
    }

    private void buildFrame() {

        byte[] data = new byte[] {0x04, 0x11};

        if (key.length() > 0) {

            byte[] keyBytes = BleUtil.fromHexString(key);

            // A key that decodes to any length other than eight bytes is ignored and the header is
            // sent alone. A 16-character hex key gives eight bytes, which encrypt into 16, for an
            // 18-byte payload.
            if (keyBytes.length == 8) {
                keyBytes = shuffleKey(keyBytes);
                keyBytes = encrypt(keyBytes);
                data = new byte[keyBytes.length + 2];
                data[0] = 0x04;
                data[1] = 0x11;
                System.arraycopy(keyBytes, 0, data, 2, keyBytes.length);
            }

        }

        setData(data, false);
    }

    public void setKey(String key) {
        this.key = key;
        buildFrame();
    }

    public String getKey() {
        return key;
    }

    /**
     * The Premium Mode key value is shuffled in a specific pattern before encrypting,
     * and the shuffled eight bytes are repeated to fill 16 bytes.
     *
     * @param key The key bytes.
     */
    @VisibleForTesting public byte[] shuffleKey(byte[] key) {

        byte[] shuffledKey = new byte[16];
        byte[] reversedKey = BleUtil.reverseBytes(key);

        // In reversed-key indices the result is bytes 2-3, then 4-7, then 0-1, and the same eight
        // bytes again. A reversed key r0..r7 gives r2 r3 r4 r5 r6 r7 r0 r1 twice. If reverseBytes
        // returns null, sixteen zero bytes come back.
        if (reversedKey != null) {
            System.arraycopy(reversedKey, 2, shuffledKey, 0, 2);
            System.arraycopy(reversedKey, 4, shuffledKey, 2, 4);
            System.arraycopy(reversedKey, 0, shuffledKey, 6, 2);
            System.arraycopy(shuffledKey, 0, shuffledKey, 8, 8);
        }

        return shuffledKey;
    }

    /**
     * Encrypts a 128-bit AES Key.
     */
    @VisibleForTesting public byte[] encrypt(byte[] key) {

        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            Key aesKey = new SecretKeySpec(CryptoKeys.aesKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            // ECB with no padding needs a whole number of 16-byte blocks, which the shuffled key
            // provides. Any exception is only printed, and the input is then returned unchanged.
            key = cipher.doFinal(key);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return key;
    }

    @Override
    public MeterCommand getCommandType() {
        return MeterCommand.ENABLE_PREMIUM_MODE;
    }

}
