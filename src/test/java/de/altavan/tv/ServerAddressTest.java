/*
 * Plain JUnit tests of ServerAddress: normalize(input, allowHttp) reduces an address to its
 * scheme, host and port or throws IllegalArgumentException, and sameOrigin compares a saved origin
 * with a URL.
 */
package de.altavan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerAddressTest {
    @Test
    public void normalizeKeepsSchemeHostAndPortOnly() {
        // Input is trimmed, the host is lowercased and a trailing slash is dropped. A bare host
        // gets https, and ports and bracketed IPv6 hosts are kept.
        assertEquals("https://tv.example", ServerAddress.normalize("  TV.Example/ ", false));
        assertEquals("https://tv.example:8443", ServerAddress.normalize("https://tv.example:8443", false));
        assertEquals("https://[::1]", ServerAddress.normalize("https://[::1]", false));
    }

    @Test
    public void httpOnlyForPrivateHostsWhenAllowed() {
        // Accepted private hosts for http: 10/8, 127/8, 192.168/16, 172.16 to 172.31, localhost,
        // ::1 and fd00::/8. Even these are refused when http is not allowed.
        for (var host : new String[] {"10.0.0.2", "127.0.0.1", "192.168.1.5", "172.16.0.1", "172.31.255.1", "localhost", "[::1]", "[fd00::5]"}) {
            assertEquals("http://" + host + ":8096", ServerAddress.normalize("http://" + host + ":8096", true));
            assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize("http://" + host, false));
        }
        // Just outside those ranges: 172.32, 192.169, a zero-padded octet, an octet of 256, a
        // public IPv6 address and any name.
        for (var host : new String[] {"tv.example", "172.32.0.1", "192.169.1.5", "010.0.0.1", "256.1.1.1", "[2001:db8::1]"}) {
            assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize("http://" + host, true));
        }
        assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize("ftp://192.168.1.5", true));
    }

    @Test
    public void rejectsPathsUserInfoQueryFragmentAndBadPorts() {
        // Every rejected shape, the empty string included, gets a message starting with the same
        // sentence.
        for (var bad : new String[] {"https://tv.example/tv", "https://user:pw@tv.example", "https://tv.example?x=1",
                "https://tv.example#top", "https://tv.example:0", "https://tv.example:65536", "https://", "https://tv example", ""}) {
            var error = assertThrows(IllegalArgumentException.class, () -> ServerAddress.normalize(bad, true));
            assertTrue(error.getMessage().startsWith("Bitte eine Serveradresse ohne Pfad oder Zugangsdaten eingeben."));
        }
    }

    @Test
    public void sameOriginComparesSchemeHostAndDefaultPorts() {
        // The host is compared case-insensitively, an explicit default port equals an implicit
        // one, and path and query are ignored. Any difference in scheme, port or host, any user
        // info, or a non-hierarchical URL makes the two unequal.
        assertTrue(ServerAddress.sameOrigin("https://tv.example", "https://TV.example:443/tv?x=1"));
        assertTrue(ServerAddress.sameOrigin("http://192.168.1.5", "http://192.168.1.5:80/tv"));
        assertFalse(ServerAddress.sameOrigin("https://tv.example", "http://tv.example/tv"));
        assertFalse(ServerAddress.sameOrigin("https://tv.example", "https://tv.example:8443/tv"));
        assertFalse(ServerAddress.sameOrigin("https://tv.example", "https://evil.example/tv"));
        assertFalse(ServerAddress.sameOrigin("https://tv.example", "https://user@tv.example/tv"));
        assertFalse(ServerAddress.sameOrigin("https://tv.example", "about:blank"));
    }
}
