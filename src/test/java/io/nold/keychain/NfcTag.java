package io.nold.keychain;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * An NFC tag (NfcA, MIFARE Ultralight, NDEF type 2) as the phone's NFC service hands it to the app: the
 * platform's Tag and Ndef run against this tag's side of the service, which keeps what is written to it.
 * A read-only tag refuses writes, and so does a tag too small for the message. Tests name Technology in their @Config.
 */
final class NfcTag {
    final Tag tag;
    NdefMessage message;

    NfcTag(boolean writable) {
        this(writable, 137);
    }

    /** A tag that holds a message of at most size bytes. */
    NfcTag(boolean writable, int size) {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, size);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "connect":
                        case "reconnect":
                            return 0;
                        case "ndefWrite":
                            if (!writable || ((NdefMessage) args[1]).getByteArrayLength() > size) return -1; // ErrorCodes.ERROR_IO
                            message = (NdefMessage) args[1];
                            return 0;
                        case "ndefRead":
                            return message;
                        case "ndefIsWritable":
                            return writable;
                        case "isNdef":
                        case "isPresent":
                        case "isTagUpToDate":
                            return true;
                        default:
                            return null;
                    }
                });
        tag = new Tag(new byte[]{4, 17, 34, 51, 68, 85, 102},
                new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF},
                new Bundle[]{new Bundle(), new Bundle(), ndef}, 1, 0, service);
    }

    /** The platform's tag technologies as they are: Robolectric's own shadow of them only pretends to connect. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class Technology {
    }
}
