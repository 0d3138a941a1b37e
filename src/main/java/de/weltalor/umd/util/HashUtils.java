package de.weltalor.umd.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    /**
     * Method to create MD5 hash
     *
     * @param inputString the value to be hashed via MD5
     * @return the hashed value
     */
    public static String md5(final String inputString) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Uses the platform default charset. A null inputString throws NullPointerException.
        byte[] messageDigest = md.digest(inputString.getBytes());
        // Signum 1 keeps the digest positive, so no minus sign appears.
        BigInteger bi = new BigInteger(1, messageDigest);
        String hashtext = bi.toString(16);
        // toString drops leading zeros, and this padding restores the fixed 32 hex digits of the
        // 128-bit digest.
        while(hashtext.length() < 32 ){
            hashtext = "0"+hashtext;
        }
        return hashtext;
    }
}
