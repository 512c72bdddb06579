// Stand-in for the LAN gateway box that SearchGatewayIntentService asks, not the
// real box. One loopback HTTPS server (the backend stand-in's certificate) on a free port: it checks
// Basic auth against the credentials it is given and answers GET / with the BLE peripherals it sees,
// {"Peripherals": n, "BLE": [{"<MAC>": [{rssi, name, model, sw, hw, last_seen}]}]}, each as the
// device stand-in reports itself.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GatewayBox {

    private final HttpsServer https;
    private final String authorization;
    private final Map<String, Object> seen = new LinkedHashMap<>(); // MAC -> [its advertisement]

    private GatewayBox(String user, String password) throws IOException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(BackendServer.tls()));
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        https.createContext("/", this::handle);
    }

    /** Starts a box on a free loopback port; HTTPS clients in this JVM then trust the stand-ins' certificate only. */
    public static GatewayBox start(String user, String password) throws IOException {
        GatewayBox box = new GatewayBox(user, password);
        box.https.start();
        BackendServer.trust();
        return box;
    }

    public String ip() {
        return https.getAddress().getAddress().getHostAddress();
    }

    public int port() {
        return https.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
    }

    /** The box hears the device advertise now, at rssi dBm. */
    public synchronized void sees(BleDevice device, int rssi) {
        seen.put(device.advertised(), Collections.singletonList(Json.obj("rssi", rssi,
                "name", new String(device.read(BleDevice.NAME), StandardCharsets.UTF_8),
                "model", new String(device.read(BleDevice.MODEL), StandardCharsets.UTF_8),
                "sw", new String(device.read(BleDevice.FIRMWARE), StandardCharsets.UTF_8),
                "hw", new String(device.read(BleDevice.HARDWARE), StandardCharsets.UTF_8),
                "last_seen", System.currentTimeMillis() / 1000)));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] body = new byte[0];
        if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"gateway\"");
        } else if (!ex.getRequestMethod().equals("GET") || !ex.getRequestURI().getPath().equals("/")) {
            status = 404;
        } else {
            body = Json.write(Json.obj("Peripherals", seen.size(), "BLE", Collections.singletonList(seen)))
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
