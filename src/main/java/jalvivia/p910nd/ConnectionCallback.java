/*
 * Lets a connection tell its server that it started, ended or received a file, and lets it fetch
 * the print service bound from the main app.
 */
package jalvivia.p910nd;

import java.io.File;

import jalvivia.p910nd.connections.Connection;
import jalvivia.sdk.IJalviViaPrintService;

/**
 * What the connections report to their server.
 */
public interface ConnectionCallback {
    void onConnect(Connection connection, String message);

    void onDisconnect(Connection connection);

    void documentReceived(Connection connection, File file);

    IJalviViaPrintService getJalviviaService();
}
