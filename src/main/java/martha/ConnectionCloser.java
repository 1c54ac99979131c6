package martha;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Closes the connection, then output, then input, on its own thread rather than the caller's.
 */
final class ConnectionCloser
        extends Thread {

    /**
     * Connection to be closed.
     */
    HttpConnection connection;

    /**
     * Output stream to be closed.
     */
    OutputStream output;

    /**
     * Input stream to be closed.
     */
    InputStream input;

    public final void run() {
        NetworkScreen.closeConnection(connection);
        NetworkScreen.closeOutput(output);
        NetworkScreen.closeInput(input);
    }
}
