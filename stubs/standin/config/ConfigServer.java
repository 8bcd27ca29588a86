// Stands in for the maker's config server that the update check in service/KeepAliveService reads
// (config.json: version, min_version, update_url, release_note). It serves, on loopback only, the
// config.json file a run writes into its directory; a missing file answers 404, as an unreachable
// mirror would. The check is pointed here by the system property PROPERTY (read where
// KeepAliveService uses its CONFIG_URLS).
package standin.config;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConfigServer implements AutoCloseable {

    /** The one setting the update check reads: the URL of the only config server to ask. */
    public static final String PROPERTY = "gcszs.config_url";

    private final HttpServer server;
    private final File file;
    private final AtomicInteger requests = new AtomicInteger();

    private ConfigServer(HttpServer server, File file) {
        this.server = server;
        this.file = file;
        server.createContext("/config.json", ex -> {
            byte[] body = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(file.exists() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
            requests.incrementAndGet();
        });
        server.start();
    }

    /** Serves dir/config.json on 127.0.0.1 at a free port. */
    public static ConfigServer start(File dir) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        return new ConfigServer(s, new File(dir, "config.json"));
    }

    /** Writes the config.json this server serves; an empty or null field is left out. */
    public void write(String version, String minVersion, String updateUrl, String releaseNote) throws Exception {
        JSONObject o = new JSONObject();
        if (version != null && !version.isEmpty()) o.put("version", version);
        if (minVersion != null && !minVersion.isEmpty()) o.put("min_version", minVersion);
        if (updateUrl != null && !updateUrl.isEmpty()) o.put("update_url", updateUrl);
        if (releaseNote != null && !releaseNote.isEmpty()) o.put("release_note", releaseNote);
        Files.write(file.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** How many requests for config.json have been answered so far. */
    public int requests() {
        return requests.get();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
