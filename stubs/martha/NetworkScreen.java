package martha;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Form;

/**
 * Stand-in for the ad service's screen, which cannot be had here: an empty screen that shows no
 * ad, and the helpers that close what they are given.
 */
public final class NetworkScreen extends Form {

    public NetworkScreen() {
        super("");
    }

    public void handleError(Exception error) {
        System.out.println(error);
    }

    public static void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeOutput(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
        }
    }

    public static void closeInput(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
        }
    }
}
