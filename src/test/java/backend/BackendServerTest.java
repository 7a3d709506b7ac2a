package backend;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The endpoints whose app-side callers are tested with their screens: reports and the update file. */
public class BackendServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void start() throws IOException {
        server = BackendServer.start(0, tmp.getRoot());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Sends a request through the server as the app's proxy; answers "code body". */
    private String call(String path, String form) throws IOException {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
        HttpURLConnection conn = (HttpURLConnection) new URL("http://www.feedapps.com" + path).openConnection(proxy);
        if (form != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void recordsTheReportsAndRefusesIncompleteOnes() throws IOException {
        // "cHwxfGg=" is the URL-safe Base64 of "p|1|h".
        assertEquals("200 OK", call("/newspapers/insertnpdbfcmPageHomeUTFDesc.php", "data=cHwxfGg%3D"));
        assertEquals("200 OK", call("/brokenlink/report_homepage_rss.php", "app=pkg&link=http%3A%2F%2Fa.example%2F"));
        assertEquals("200 OK", call("/brokenlink/custom_rss_page.php", "app=tr&link=http%3A%2F%2Fa.example&rss=http%3A%2F%2Fa.example%2Frss"));
        assertEquals("400 400", call("/brokenlink/custom_rss_page.php", "app=tr&link=x"));

        assertEquals("p|1|h", server.received("/newspapers/insertnpdbfcmPageHomeUTFDesc.php").get(0).get("data"));
        assertEquals("http://a.example/", server.received("/brokenlink/report_homepage_rss.php").get(0).get("link"));
        Map<String, String> custom = server.received("/brokenlink/custom_rss_page.php").get(0);
        assertEquals("tr", custom.get("app"));
        assertEquals("http://a.example/rss", custom.get("rss"));
    }

    @Test
    public void servesAnUpdateFileOnlyWhenPresent() throws IOException {
        assertEquals("404 404", call("/update/com.example.app.apk", null));
        File apk = new File(tmp.newFolder("update"), "com.example.app.apk");
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        assertEquals("200 apk", call("/update/com.example.app.apk", null));
        assertEquals("404 404", call("/other.php", "data=x"));
    }
}
