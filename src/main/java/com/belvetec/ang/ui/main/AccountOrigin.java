/*
 * Runs an account request against a primary base URL and, when the caller allows it and the
 * failure looks like a network or gateway problem, retries once against a direct base URL. Callers
 * pass the request as an Attempt that receives the base URL, and both URLs are read from system
 * properties when the class loads.
 */
package com.belvetec.ang.ui.main;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class AccountOrigin {
    interface Attempt<T> {
        T run(String base) throws IOException;
    }

    static final String PRIMARY = System.getProperty("vpnbox.origin.primary", "https://api.example");
    static final String DIRECT = System.getProperty("vpnbox.origin.direct", "https://direct.example:2053");

    static <T> T request(boolean allowFallback, Attempt<T> attempt) throws IOException {
        try {
            return attempt.run(PRIMARY);
        } catch (IOException first) {
            if (!allowFallback || !canRetry(first)) {
                throw first;
            }
            // Retry once against the direct origin; keep the first failure attached
            try {
                return attempt.run(DIRECT);
            } catch (IOException second) {
                second.addSuppressed(first);
                throw second;
            }
        }
    }

    private static boolean canRetry(IOException err) {
        // TLS failures are checked first, so they are never retried.
        if (err instanceof SSLException) return false;
        return err instanceof UnknownHostException
                || err instanceof SocketTimeoutException
                || err instanceof SocketException
                || err instanceof EOFException
                || err instanceof GatewayUnavailable;
    }

    /**
     * Wraps an HTTP status code into an IOException that canRetry treats as retryable. The code
     * survives only as text in the message.
     */
    static final class GatewayUnavailable extends IOException {
        GatewayUnavailable(int code) {
            super("HTTP " + code);
        }
    }
}
