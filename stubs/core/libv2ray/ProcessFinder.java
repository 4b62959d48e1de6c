// Plain stand-in for the native proxy core's binding (libv2ray), not the real core.
package libv2ray;

public interface ProcessFinder {
    long findProcessByConnection(String network, String srcIP, long srcPort, String destIP, long destPort);
}
