// Plain stand-in for the native proxy core's binding (libv2ray), not the real core.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long status, String message);
}
