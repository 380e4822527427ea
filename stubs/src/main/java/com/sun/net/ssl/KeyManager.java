package com.sun.net.ssl;

/**
 * Stand-in for the old JSSE package com.sun.net.ssl (removed from the JDK; no registry serves it).
 * Marker for the objects that supply an SSLContext's own credentials.
 */
public interface KeyManager {
}
