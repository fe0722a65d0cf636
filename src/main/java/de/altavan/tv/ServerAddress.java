package de.altavan.tv;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class ServerAddress {
    private ServerAddress() {
    }

    public static String normalize(String value, boolean privateHttpAllowed) {
        try {
            var trimmed = value.trim();
            if (!trimmed.contains("://")) trimmed = "https://" + trimmed;
            var uri = new URI(trimmed);
            var scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            var host = uri.getHost();
            // getPort is -1 when no port is given, so only 0 and out-of-range ports are rejected;
            // an empty path or a single "/" is allowed.
            if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null ||
                    uri.getRawFragment() != null || uri.getPort() < -1 || uri.getPort() == 0 || uri.getPort() > 65535 || (!uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/"))) {
                throw new IllegalArgumentException();
            }
            if (!scheme.equals("https") && (!scheme.equals("http") || !privateHttpAllowed || !privateHost(host))) {
                throw new IllegalArgumentException();
            }
            // The rebuilt URI keeps only scheme, lowercased host and port, so a trailing "/" is
            // dropped.
            return new URI(scheme, null, host.toLowerCase(Locale.ROOT), uri.getPort(), null, null, null).toASCIIString();
        } catch (URISyntaxException | IllegalArgumentException exception) {
            // Every failure, including a malformed URI, is reported with this one user-facing
            // message.
            throw new IllegalArgumentException("Bitte eine Serveradresse ohne Pfad oder Zugangsdaten eingeben. HTTPS verwenden; HTTP ist nur fuer private Heimnetz-Adressen freigebbar.");
        }
    }

    public static boolean sameOrigin(String base, String candidate) {
        try {
            var baseUri = new URI(base);
            var candidateUri = new URI(candidate);
            // A candidate without a host or with user info never matches, even if scheme, host and
            // port agree.
            return candidateUri.getHost() != null && candidateUri.getRawUserInfo() == null && baseUri.getScheme().equalsIgnoreCase(candidateUri.getScheme()) &&
                    baseUri.getHost().equalsIgnoreCase(candidateUri.getHost()) && port(baseUri) == port(candidateUri);
        } catch (URISyntaxException | IllegalArgumentException exception) {
            return false;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    private static boolean privateHost(String host) {
        var lower = host.toLowerCase(Locale.ROOT);
        if (lower.equals("localhost") || lower.equals("[::1]")) return true;
        if (lower.matches("\\[(fc|fd)[0-9a-f:]+]")) return true;
        // The regex guarantees exactly four numeric parts, so the split below yields four entries.
        if (!lower.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) return false;
        var parts = lower.split("\\.");
        var octets = new int[4];
        for (var index = 0; index < 4; index += 1) {
            if (parts[index].length() > 1 && parts[index].startsWith("0")) return false;
            try { octets[index] = Integer.parseInt(parts[index]); } catch (NumberFormatException exception) { return false; }
            if (octets[index] > 255) return false;
        }
        return octets[0] == 10 || octets[0] == 127 || (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31);
    }
}
