package org.braretec.tunnelyP2p.util;

import org.braretec.tunnelyP2p.config.TunnelConfig;

/**
 * Console logging for TunnelyP2P. Debug lines print only when the config enables them.
 */
public final class Log {
    private static final String PREFIX = "[TunnelyP2P] ";

    private Log() {}

    /**
     * The config is read on every call, so changing the debug setting takes effect on the next
     * line.
     */
    public static void d(String message) {
        if (isDebugEnabled()) {
            System.out.println(PREFIX + message);
        }
    }

    /**
     * Errors always print, whatever the config says.
     */
    public static void e(String message) {
        System.err.println(PREFIX + message);
    }

    public static void e(String message, Throwable error) {
        e(message);
        if (isDebugEnabled()) {
            // Stack traces are printed only when debug output is on.
            error.printStackTrace();
        }
    }

    /**
     * True with debug on or logLevel DEBUG. While the config is being loaded (its lock is held by
     * this thread) debug output stays off, so loading never asks for the config it is building.
     */
    private static boolean isDebugEnabled() {
        if (Thread.holdsLock(TunnelConfig.class)) {
            return false;
        }
        TunnelConfig config = TunnelConfig.getInstance();
        return config.debug || "DEBUG".equalsIgnoreCase(config.logLevel);
    }
}
