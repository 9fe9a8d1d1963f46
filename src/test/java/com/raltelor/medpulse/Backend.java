package com.raltelor.medpulse;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Paths;

import backend.BackendServer;

/**
 * Starts the back-end replacement once per test JVM, on the port of the one setting the app reads
 * (system property medpulse.server, default http://localhost:8089). Robolectric loads this class
 * anew for each sandbox; a sandbox that finds the port taken uses the server already there.
 */
public final class Backend {

    private static BackendServer sServer;

    private Backend() {
    }

    public static synchronized BackendServer start() throws IOException {
        if (sServer == null) {
            int port = URI.create(System.getProperty("medpulse.server", "http://localhost:8089")).getPort();
            try {
                sServer = BackendServer.start(port, Paths.get("stubs/server/data"));
            } catch (BindException alreadyRunning) {
                return null;
            }
        }
        return sServer;
    }

    /** The server start() started. */
    public static synchronized BackendServer server() {
        return sServer;
    }
}
