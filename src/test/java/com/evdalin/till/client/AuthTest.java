/*
 * Checks Hawk request signing: a header made for a POST is parsed back and its MAC recomputed,
 * which must match only with the same key and method.
 */
package com.evdalin.till.client;

import static org.junit.Assert.*;

import java.net.URI;

import org.junit.Test;

public class AuthTest {

    /**
     * Recomputes the MAC from the header's own hash, timestamp, nonce and extra fields, with the
     * given method, URI and key, and compares it with the header's mac.
     */
    static boolean verifies(String header, String method, URI uri, byte[] key) {
        Auth.Params p = Auth.parseAuthorizationHeader(header);
        return Auth.signRequest(method, uri, p.hash, Auth.hawkRequest, key, p.ts, p.nonce, p.ext, p.app, p.dlg).equals(p.mac);
    }

    @Test
    public void hawkHeaderVerifiesOnlyWithItsKey() {
        URI uri = URI.create("https://till.example/api/sale?id=7");
        byte[] key = Auth.randomKey(32);
        String header = Auth.makeAuthorizationHeader("POST", uri, "application/json; charset=utf-8",
                "{\"total\":1234}".getBytes(), "till-1", key, "shift=2", null, null);
        Auth.Params p = Auth.parseAuthorizationHeader(header);
        assertEquals("till-1", p.id);
        // The charset parameter does not enter the payload hash, which equals the hash taken with
        // the bare type application/json.
        assertEquals(Auth.digestPayload("application/json", "{\"total\":1234}".getBytes()), p.hash);
        assertTrue(verifies(header, "POST", uri, key));
        assertFalse(verifies(header, "POST", uri, Auth.randomKey(32)));
        assertFalse(verifies(header, "GET", uri, key));
    }
}
