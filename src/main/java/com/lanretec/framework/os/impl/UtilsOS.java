package com.lanretec.framework.os.impl;

import com.lanretec.stubs.phone.StubDevice;
import java.awt.EventQueue;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;

/** Platform facts and services of the desktop the app runs on. */
public class UtilsOS {

    /**
     * Manufacturer code of a desktop. The device codes the app branches on are 1, 8 (Android), 9
     * and 12 (BREW); a desktop is none of them.
     */
    public static final int MANUFACTURER_DESKTOP = 0;

    public static int getManufacturer() {
        return MANUFACTURER_DESKTOP;
    }

    /** The Java runtime's vendor, as the desktop has no handset maker. */
    public static String getManufacturerName() {
        return System.getProperty("java.vendor");
    }

    /** The operating system name and architecture, e.g. "Linux-amd64", in place of a phone model. */
    public static String getPlatform() {
        return (System.getProperty("os.name") + "-" + System.getProperty("os.arch")).replace(' ', '_');
    }

    /** The MIME type of recorded voice (AMR, as the recorder writes it). */
    public static String getDefaultAudioMime() {
        return "audio/amr";
    }

    /** The class-path resource at the relative path, or null when there is none. */
    public static InputStream getResourceFileStream(String path) {
        return UtilsOS.class.getClassLoader().getResourceAsStream(path);
    }

    /** The window takes mouse presses, moves and releases as touch events. */
    public static boolean isTouch() {
        return true;
    }

    /** Queues r to run later on the serial (Swing event) thread, even when called from it. */
    public static void runSerially(Runnable r) {
        EventQueue.invokeLater(r);
    }

    /**
     * RSA-encrypts data with PKCS#1 v1.5 padding under the public key given as big-endian unsigned
     * modulus and exponent bytes.
     */
    public static byte[] encryptRSA(byte[] modulus, byte[] exponent, byte[] data) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /** Dials the number (flags are 0); the stand-in logs and shows it. */
    public static void callNumber(String number, int flags) {
        StubDevice.callNumber(number);
    }

    /**
     * Opens the phone's composer for a message of type 1 SMS, 2 MMS, 4 e-mail or 8 voice SMS; the
     * stand-in logs and shows it.
     */
    public static void invokeNativeSend(int type, String address, String subject, String text, InputStream attachment, String mimeType) {
        StubDevice.send(type, address, subject, text, attachment, mimeType);
    }

    /**
     * The message types (bits 1 SMS, 2 MMS, 4 e-mail, 8 voice SMS) the phone can send for the
     * request bits (2 always, plus 4 for a reply or 1 for a forward).
     */
    public static int supportedMessageTypes(int requestBits) {
        return StubDevice.supportedMessageTypes(requestBits);
    }

    /** The phone's own number, null or empty when unknown. */
    public static String getPhoneNumber() {
        return StubDevice.getPhoneNumber();
    }

    /** Shows the phone's new-voicemail notification with text, or clears it for null. */
    public static void setNotification(String text) {
        StubDevice.setNotification(text);
    }

    /** Turns the screen off while the phone is held to the ear (on during playback). */
    public static void setProximityScreenLock(boolean on) {
        StubDevice.setProximityScreenLock(on);
    }
}
