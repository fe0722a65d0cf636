/*
 * Stand-in for the app's release server (BuildConfig.UPDATE_FEED, https://updates.example), which
 * cannot be had here: a small HTTPS server that serves latest.json and APK files from a folder,
 * read at each request, and answers 404 for any name that the folder does not hold. Its
 * certificate is the self-signed one for updates.example that the build makes with keytool.
 * Run: java stubs/UpdateServer.java FOLDER KEYSTORE PASSWORD [PORT, default 443]
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static void main(String[] args) throws Exception {
        var folder = Path.of(args[0]);
        var password = args[2].toCharArray();
        var keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(args[1])) {
            keys.load(input, password);
        }
        var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        var tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        var server = HttpsServer.create(new InetSocketAddress(args.length > 3 ? Integer.parseInt(args[3]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Only a plain file name directly inside the folder is served.
            var name = exchange.getRequestURI().getPath().substring(1);
            var file = folder.resolve(name);
            if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || name.contains("/")
                    || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                var body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type",
                        name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update server on port " + server.getAddress().getPort() + " serving " + folder.toAbsolutePath());
    }
}
