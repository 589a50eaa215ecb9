/*
 * Computes SHA-1 and SHA-256 digests through MessageDigest, returning 20 and 32 bytes
 * respectively, or null when the digest fails. sha1 catches only NoSuchAlgorithmException, while
 * sha256 catches any exception.
 */
package app.payment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides utility functions for hashing
 */
public abstract class Hashes {

    public static byte[] sha1(byte[] input) {
        MessageDigest messageDigest;
        try {
            // A fresh MessageDigest is taken on each call, so no digest state is shared between
            // callers.
            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.reset();
            messageDigest.update(input);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] sha256(byte[] data) {

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            return md.digest();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
