// Plain stand-in for the native proxy core's binding (libv2ray), not the real core.
// It proxies nothing: it only reads the config it is handed and dials loopback endpoints.
package libv2ray;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libv2ray {
    static volatile String envPath;
    static volatile String browserDialer = "";

    private Libv2ray() {
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    /** Records the asset/data dir; nothing else. */
    public static void initCoreEnv(String envPath, String key) {
        Libv2ray.envPath = envPath;
    }

    /** Records the browser-dialer address ("" clears); the stand-in serves no dialer page. */
    public static void setBrowserDialer(String address) {
        browserDialer = address;
    }

    /** Delay in ms to the config's "proxy" outbound endpoint; the url's own host is never dialed. */
    public static long measureOutboundDelay(String config, String url) throws Exception {
        return dialProxy(outbounds(config));
    }

    /** The config's outbounds; throws when the config is not JSON or has none. */
    static JSONArray outbounds(String config) throws Exception {
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new Exception("invalid config: no outbounds");
        }
        return outbounds;
    }

    /** Times a TCP connect to the "proxy" outbound's first vnext endpoint, loopback only. */
    static long dialProxy(JSONArray outbounds) throws Exception {
        JSONObject server = null;
        for (int i = 0; i < outbounds.length() && server == null; i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null && "proxy".equals(outbound.optString("tag"))) {
                JSONObject settings = outbound.optJSONObject("settings");
                JSONArray vnext = settings == null ? null : settings.optJSONArray("vnext");
                server = vnext == null ? null : vnext.optJSONObject(0);
            }
        }
        if (server == null) {
            throw new Exception("no proxy outbound endpoint");
        }
        String host = server.optString("address");
        int port = server.optInt("port");
        String target = "dial tcp " + host + ":" + port;
        // Only IP literals or "localhost" are taken, so no name lookup leaves the host.
        if (!host.equals("localhost") && !host.matches("[0-9.]+|.*:.*")) {
            throw new Exception(target + ": stand-in resolves no names");
        }
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new Exception(target + ": stand-in dials loopback only");
        }
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 3000);
        } catch (Exception e) {
            throw new Exception(target + ": " + e.getMessage(), e);
        }
        return (System.nanoTime() - start) / 1_000_000;
    }
}
