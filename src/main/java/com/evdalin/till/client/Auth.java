package com.evdalin.till.client;

import com.evdalin.util.Base64;

import java.net.URI;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/** Authorization utilities for server API calls */
public abstract class Auth {

    private static final Charset utf8 = Charset.forName("UTF-8");
    private static final byte lf = 0x0A;

    /**
     * Hawk type labels placed first in each MAC input, so request, response and other MACs never
     * collide.
     */
    public static final byte[] hawkRequest  = "hawk.1.header".getBytes(utf8);
    public static final byte[] hawkResponse = "hawk.1.response".getBytes(utf8);
    public static final byte[] hawkBewit    = "hawk.1.bewit".getBytes(utf8);
    public static final byte[] hawkMessage  = "hawk.1.message".getBytes(utf8);
    public static final byte[] hawkPayload  = "hawk.1.payload".getBytes(utf8);
    public static final byte[] evdalinDaily  = "evdalin.1.daily".getBytes(utf8);

    /**
     * One shared SecureRandom serves both keys and nonces.
     */
    private static final Random random = new SecureRandom();

    /** Abstract pseudo-random function */
    public static interface PRF {
        int length();
        void scramble(byte[] src, byte[] dst);
    }

    /** Pseudo-random function for PBKDF2
     *
     *  <p> Note that {@link MacPRF#scramble} is <b>not</b> MT-safe
     */
    public static class MacPRF implements PRF {
        /**
         * A single Mac instance is reused across calls, which is why scramble must not run
         * concurrently.
         */
        private Mac mac;
        public MacPRF(SecretKeySpec key) throws InvalidKeyException, NoSuchAlgorithmException {
            mac = Mac.getInstance(key.getAlgorithm());
            mac.init(key);
        }

        public int length() {
            return mac.getMacLength();
        }

        public void scramble(byte[] src, byte[] dst) {
            try {
                mac.update(src);
                // dst must hold at least length() bytes; otherwise ShortBufferException becomes
                // IllegalArgumentException.
                mac.doFinal(dst, 0);
            } catch (ShortBufferException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /** Return random key of the given length
     *
     *  @param  length  key length in bits (rounded up to whole bytes)
     *  @return generated key
     */
    public static byte[] randomKey(int length) {
        // For example 1 bit gives 1 byte and 256 bits give 32 bytes.
        byte[] key = new byte[(length + 7) / 8];
        random.nextBytes(key);
        return key;
    }

    /** Return random Base64 password of the given length */
    public static String randomPassword(int length) {
        // Six random bits per Base64 character, so the encoding is at least length characters
        // before being cut to length.
        return Base64.encodeToString(randomKey(length * 6), false).substring(0, length);
    }

    /** Improved password hashing (see PKCS #5)
     *
     *  @param  password    password for the key
     *  @param  salt        salt for the algorithm
     *  @return generated  key
     */
    public static byte[] passwordToKey(String password, String salt) {
        byte[] passwordBytes = password.getBytes(utf8);
        // The password serves both as the PBKDF2 salt and, after HMAC with the salt, as the key.
        return strengthenKey(hmac(salt.getBytes(utf8), passwordBytes), passwordBytes);
    }

    /** Strengthen key using PBKDF2-like key derivation scheme
     *
     *  <p> Uses PBKDF2 standard algorithm (see {@link #pbkdf2}), but with ad hoc salt.
     *
     *  @param  key     key to strengthen
     *  @param  salt    salt for the algorithm
     *  @return strengthened key
     */
    public static byte[] strengthenKey(byte[] key, byte[] salt) {
        try {
            // 16384 rounds of HMAC-SHA256, giving a 32-byte output.
            return pbkdf2(new MacPRF(new SecretKeySpec(key, "HmacSHA256")), salt, 16*1024, 32);
        } catch (GeneralSecurityException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /** Combine two keys and return the result
     *
     *  @param  key     master key (can be null)
     *  @param  appKey  key for the third-party app
     *  @return combined key
     */
    public static byte[] combineKeys(byte[] key, byte[] appKey) {
        // With a null master key the app key is returned unchanged, not a copy.
        if (key == null) return appKey;  // No namespacing without a master key
        return hmac(key, appKey);
    }

    /** HMAC-SHA-256 function
     *
     * @param key   hmac key
     * @param data  arbitrary data to make hmac from
     * @return 32-byte hmac
     */
    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            SecretKeySpec mac_key = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance(mac_key.getAlgorithm());
            mac.init(mac_key);
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /** Get daily password for a given string and domain key
     *
     *  <p> Similar to {@link #hmac}, but composes data from several parts,
     *      marked with <code>evdalin.1.daily</code>, current day start
     *      (as string) and the string.
     *
     *  @param  str         content to create key for
     *  @param  domainKey   domain key
     *  @param  period      intra-server key for period
     *  @return 8-digit password for the given data
     */
    public static String getDailyPassword(String str, byte[] domainKey, byte[] period) {
        try {
            SecretKeySpec key = new SecretKeySpec(combineKeys(domainKey, period), "HmacSHA256");
            Mac mac = Mac.getInstance(key.getAlgorithm());
            mac.init(key);
            mac.update(evdalinDaily);
            mac.update(lf);
            // Update passwords at midnight (GMT!) for simplicity
            mac.update(Long.toString(System.currentTimeMillis() / 1000 / 86400 * 86400).getBytes(utf8));
            mac.update(lf);
            mac.update(str.getBytes(utf8));
            mac.update(lf);
            byte[] data = mac.doFinal();
            // Convert to a 8-digit decimal code composed of first 3 bytes
            return String.format("%08d", ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF));
        } catch (GeneralSecurityException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /** Calculate payload hash based on content type and data */
    public static String digestPayload(String contentType, byte[] payload) {
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update(hawkPayload);
            hash.update(lf);
            // Parameters after ';' are dropped and the type is lower-cased, e.g.
            // "Application/JSON; charset=utf-8" gives "application/json".
            hash.update(contentType.replaceAll(";.*", "").toLowerCase(Locale.ENGLISH).trim().getBytes(utf8));
            hash.update(lf);
            hash.update(payload);
            hash.update(lf);
            return Base64.encodeToString(hash.digest(), false);
        } catch (GeneralSecurityException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /** Hawk MAC signature calculation */
    public static String signRequest(String method, URI uri, String hash,
            byte[] type, byte[] key, int timestamp, String nonce,
            String ext, String app, String dlg) {
        try {
            SecretKeySpec mac_key = new SecretKeySpec(key, "HmacSHA256");
            Mac mac = Mac.getInstance(mac_key.getAlgorithm());
            mac.init(mac_key);

            mac.update(type);
            mac.update(lf);
            mac.update(Integer.toString(timestamp).getBytes(utf8));
            mac.update(lf);
            mac.update(nonce.getBytes(utf8));
            mac.update(lf);
            mac.update(method.getBytes(utf8));
            mac.update(lf);
            // The query is signed with its '?', and raw (still encoded) forms are used so both
            // sides hash the same bytes.
            mac.update((uri.getRawPath() +
                    (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")).getBytes(utf8));
            mac.update(lf);
            mac.update(uri.getHost().getBytes(utf8));
            mac.update(lf);
            // With no explicit port the scheme default is used; other schemes sign an empty port.
            mac.update((uri.getPort() != -1 ? Integer.toString(uri.getPort()) :
                    uri.getScheme().equals("http") ? "80" : uri.getScheme().equals("https") ? "443" : "").getBytes(utf8));
            mac.update(lf);
            // A null hash or ext still adds its line feed, so field positions stay fixed.
            if (hash != null) mac.update(hash.getBytes(utf8));
            mac.update(lf);
            if (ext != null) mac.update(ext.getBytes(utf8));
            mac.update(lf);
            // The app and dlg lines are present only when app is set; dlg defaults to empty.
            if (app != null) {
                mac.update(app.getBytes(utf8));
                mac.update(lf);
                mac.update((dlg == null ? "" : dlg).getBytes(utf8));
                mac.update(lf);
            }

            return Base64.encodeToString(mac.doFinal(), false);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedOperationException(e);
        } catch (GeneralSecurityException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /** Format Authorization header for authenticating a client request */
    public static String makeAuthorizationHeader(String method, URI uri,
            String contentType, byte[] payload, String id, byte[] key, String ext,
            String app, String dlg) {
        // Without a payload the hash is empty and omitted from the header, though its empty line
        // is still signed.
        String hash = payload != null ? digestPayload(contentType, payload) : "";
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        // Masking the sign bit keeps the nonce non-negative, written in base 32.
        String nonce = Long.toString(random.nextLong() & Long.MAX_VALUE, 32);
        StringBuilder buf = new StringBuilder("Hawk ");
        buf.append("id=\"").append(id).append("\", ");
        buf.append("ts=\"").append(Integer.toString(timestamp)).append("\", ");
        buf.append("nonce=\"").append(nonce).append("\", ");
        buf.append("mac=\"").append(signRequest(method, uri, hash,
                hawkRequest, key, timestamp, nonce, ext, app, dlg)).append('"');
        if (!hash.isEmpty())
            buf.append(", hash=\"").append(hash).append('"');
        if (ext != null)
            buf.append(", ext=\"").append(ext.replace("\\", "\\\\").replace("\n", "\\n")).append('"');
        if (app != null)
            buf.append(", app=\"").append(app).append('"');
        if (dlg != null)
            buf.append(", dlg=\"").append(dlg).append('"');
        return buf.toString();
    }

    /** Format Server-Authorization header for authenticating a server response */
    public static String makeServerAuthorizationHeader(String method, URI uri,
            String contentType, byte[] payload, byte[] key, int timestamp,
            String nonce, String ext, String app, String dlg) {
        String hash = payload != null ? digestPayload(contentType, payload) : "";
        StringBuilder buf = new StringBuilder("Hawk ");
        buf.append("mac=\"").append(signRequest(method, uri, hash,
                hawkResponse, key, timestamp, nonce, ext, app, dlg)).append('"');
        if (!hash.isEmpty())
            buf.append(", hash=\"").append(hash).append('"');
        if (ext != null)
            buf.append(", ext=\"").append(ext.replace("\\", "\\\\").replace("\n", "\\n")).append('"');
        return buf.toString();
    }

    /** Parameter object for Authentication header */
    public static class Params {
        public String id;       // User ID
        public int ts;          // Timestamp
        public String nonce;    // Nonce
        public String mac;      // MAC token

        public String hash;     // Payload hash
        public String ext;      // Extra data
        public String app;      // App UDID
        public String dlg;      // Delegated access UDID?
    }

    private static Pattern headerPattern = Pattern.compile("^\\s*(\\w+)(.*)");
    private static Pattern paramPattern = Pattern.compile("\\s*(\\w+)\\s*=\\s*\"([^\"]*)\"\\s*,?");

    /** Check if an HTTP header contains a valid Authentication header
     *
     *  <p> Check presence a few required parameters and return them.
     *      Does not check the signature itself.
     *
     *  @param hdr  Authentication header
     *  @return authentication parameter (<code>null</code> if not a valid hawk header)
     *  @throws    IllegalArgumentException  bogus string is passed
     */
    public static Params parseAuthorizationHeader(String hdr) {
        if (hdr == null)
            return null;
        Matcher m = headerPattern.matcher(hdr);
        // The scheme name match ignores case; any other scheme yields null, not an exception.
        if (!m.matches() || !m.group(1).toLowerCase(Locale.ENGLISH).equals("hawk"))
            return null;
        try {
            String str = m.group(2);
            Params params = new Params();
            // Parameters are read in order; unknown names are skipped, and a later duplicate
            // overwrites the earlier value.
            for (m = paramPattern.matcher(str); m.find();) {
                String key = m.group(1);
                String val = m.group(2);
                if (key.equals("id")) params.id = val;
                else if (key.equals("ts")) params.ts = Integer.parseInt(val);
                else if (key.equals("nonce")) params.nonce = val;
                else if (key.equals("mac")) params.mac = val;
                else if (key.equals("hash")) params.hash = val;
                else if (key.equals("ext")) params.ext = val;
                else if (key.equals("app")) params.app = val;
                else if (key.equals("dlg")) params.dlg = val;
                // Succeeds only when a match ends exactly at the end of the string, so trailing
                // junk makes the header malformed.
                if (str.length() == m.end()) {
                    // A ts of 0 counts as missing because 0 is the field's default value.
                    if (params.ts == 0 || params.nonce == null
                            || params.mac == null || params.id == null)
                        throw new IllegalArgumentException("Required Authorization parameter missing");
                    return params;
                }
            }
            throw new IllegalArgumentException("Malformed Authorization header");
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Malformed Authorization header", e);
        }
    }

    /** Password-Based Key Derivation Function 2 (PBKDF2, see RFC 2898)
     *
     *  <p>Stretch the salt into <code>size</code> bytes using <code>prf</code>.
     *
     *  <p>Note that {@link MacPRF#scramble} is <b>not</b> MT safe.
     *
     *  @param prf      pseudo-random function
     *  @param salt     arbitrary (already pre-scrambled, publicly known) salt
     *  @param rounds   number of rounds to perform (must be at least 1)
     *  @param size     output hash size
     *  @return password hash
     */
    public static byte[] pbkdf2(PRF prf, byte[] salt, int rounds, int size) {
        int stride = prf.length();       // Get our PRF block size
        // Rounds up to whole PRF blocks, e.g. size 40 with stride 32 gives 64.
        int len = ((size + stride - 1) / stride) * stride;  // Make size multiple of block size
        byte[] hash = new byte[len];
        byte[] temp = new byte[stride];
        // Four extra zero bytes hold the block index that each block writes in.
        byte[] scrambler = Arrays.copyOf(salt, salt.length + 4);

        // PBKDF2 outer loop, to make block equal to out required length
        for (int l = 0; l < len; l += stride) {
            // 1-based block index, appended to the salt as big-endian 32-bit int
            int blocks = l / stride + 1;
            scrambler[salt.length] = (byte)(blocks >> 24);
            scrambler[salt.length + 1] = (byte)(blocks >> 16);
            scrambler[salt.length + 2] = (byte)(blocks >> 8);
            scrambler[salt.length + 3] = (byte)blocks;

            for (int i = 0; i < rounds; i++) {
                if (i == 0) {    // First round hashes the salt & index
                    prf.scramble(scrambler, temp);
                } else {         // Later rounds rehash the previous output
                    prf.scramble(temp, temp);
                }       // Xor each round's output into the block
                for (int j = 0; j < stride; j++)
                    hash[l + j] ^= temp[j];
            }
        }

        // Extra bytes from the last block are cut off only when size is not a multiple of the
        // stride.
        return len != size ? Arrays.copyOf(hash, size) : hash;
    }
}
