package com.belvenix.crypto;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Key handling.
 */
public class CryptoUtil {

    // DER of: INTEGER 0 (version), SEQUENCE { OID rsaEncryption, NULL }
    private static final byte[] PKCS8_RSA_PREFIX = {2, 1, 0, 0x30, 0x0d, 6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xf7, 0x0d, 1, 1, 1, 5, 0};

    /**
     * Reads an RSA private key from PEM text: PKCS#8 ("BEGIN PRIVATE KEY") or PKCS#1
     * ("BEGIN RSA PRIVATE KEY").
     */
    public static PrivateKey pemToPrivateKey(String pemText) throws Exception {
        // The regex strips the BEGIN/END lines, and the MIME decoder skips the line breaks left in
        // the body.
        byte[] der = Base64.getMimeDecoder().decode(pemText.replaceAll("-----[A-Z ]+-----", ""));
        if (pemText.contains("BEGIN RSA PRIVATE KEY")) {
            // wrap the PKCS#1 key in a PKCS#8 structure, which is what the JDK reads
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(PKCS8_RSA_PREFIX);
            // Tag 4 is OCTET STRING and holds the PKCS#1 bytes whole. Tag 0x30 makes the outer
            // SEQUENCE.
            body.write(derValue(4, der));
            der = derValue(0x30, body.toByteArray());
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    // tag, DER length (up to 64K), value
    private static byte[] derValue(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = value.length;
        out.write(tag);
        // DER length: 300 gives 0x82 0x01 0x2C, 200 gives 0x81 0xC8, and 100 gives 0x64 alone.
        if (n >= 256) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n >= 128) {
            out.write(0x81);
        }
        // write keeps only the low byte, which is the last length byte in both long forms.
        out.write(n);
        out.write(value, 0, n);
        return out.toByteArray();
    }
}
