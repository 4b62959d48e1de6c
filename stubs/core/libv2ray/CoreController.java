// Plain stand-in for the native proxy core's binding (libv2ray), not the real core.
package libv2ray;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoreController {
    private final CoreCallbackHandler handler;
    private volatile JSONArray outbounds;
    private volatile ProcessFinder processFinder;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean isRunning() {
        return outbounds != null;
    }

    public void startLoop(String config, int tunFd) throws Exception {
        outbounds = Libv2ray.outbounds(config);
        handler.startup();
    }

    public void stopLoop() {
        outbounds = null;
        handler.shutdown();
    }

    /** Delay in ms to the running config's "proxy" endpoint; the url's own host is never dialed. */
    public long measureDelay(String url) throws Exception {
        JSONArray running = outbounds;
        if (running == null) {
            throw new Exception("core is not running");
        }
        return Libv2ray.dialProxy(running);
    }

    /** "tag,downlink,bytes" per outbound tag, joined by ';'; the stand-in moves no bytes. */
    public String queryAllOutboundTrafficStats() {
        JSONArray running = outbounds;
        StringBuilder stats = new StringBuilder();
        for (int i = 0; running != null && i < running.length(); i++) {
            JSONObject outbound = running.optJSONObject(i);
            String tag = outbound == null ? "" : outbound.optString("tag");
            if (!tag.isEmpty()) {
                stats.append(stats.length() == 0 ? "" : ";").append(tag).append(",downlink,0");
            }
        }
        return stats.toString();
    }

    public void registerProcessFinder(ProcessFinder finder) {
        processFinder = finder;
    }
}
