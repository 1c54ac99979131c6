/*
 * Posts form-encoded requests to a score service on a background thread and reports the outcome
 * through static fields. send checks configuration, appends game, channel, password, version and
 * optional sub-game and dump fields to the caller's body, starts a worker thread if none is
 * running, and sets status to 2. run polls status every 100 ms; on 2 it posts the body, reads the
 * whole reply, and leaves status at 1 on a reply, 0 on failure or an empty reply, or 3 on timeout.
 * All state is static, so every instance shares one pending request.
 */
package martha;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSender implements Runnable {

    /**
     * Reply text from the fifth character on, or empty when the reply has at most four characters.
     */
    public static String message = "";

    /**
     * 100, 101 or 102 mean game id, channel id or password is unset; 2 means sending failed or the
     * reply was empty; -1 means the reply code could not be parsed; otherwise the code parsed from
     * the reply.
     */
    public static int result;

    private static int reserved = 0;

    /**
     * 0 idle, 2 request waiting, 1 reply received, 3 timed out; volatile because the caller's
     * thread and the worker both write and read it.
     */
    public static volatile int status;

    private static int gameId = -99;
    private static int subGameId = -99;
    private static int channelId = -99;
    private static String version = "22";

    private static String dump = "";

    private static Thread worker = null;

    /**
     * Refreshed after the body is written and after every reply byte; the timeout check measures
     * from it.
     */
    private static long lastActivity;

    private static String password = "";
    private static String reqData;

    // The system property martha.score.url points the game at another score service.
    private static String apiUrl = System.getProperty("martha.score.url") != null
            ? System.getProperty("martha.score.url") : "https://scores.example/api.php";
    private static boolean bBusy, bKill;

    private static HttpConnection hConn = null;
    private static DataInputStream dis = null;
    private static DataOutputStream dos = null;

    private static int requestID;

    /**
     * Keeps the worker loop alive; run sets it and stop clears it.
     */
    private static volatile boolean active;

    /**
     * Each reference is nulled after closing, so a later close on the worker's side skips it;
     * close errors are ignored.
     */
    public static void closeConnections() {
        status = 0;
        requestID = 0;
        try {
            if (hConn != null)
                hConn.close();
            hConn = null;
        } catch (IOException e) {
        }

        try {
            if (dis != null)
                dis.close();
            dis = null;
        } catch (IOException e) {
        }

        try {
            if (dos != null)
                dos.close();
            dos = null;
        } catch (IOException e) {
        }

        bBusy = false;
    }

    public ScoreSender() {
        worker = null;
        active = false;
    }

    public static void setGameId(int gamenumber) {
        gameId = 67;
    }

    public static void setChannelId(int channelnumber) {
        channelId = 15;
    }

    public static void setPassword(String pw) {
        password = pw;
    }

    public static void setDump(String mydump) {
        dump = mydump;
    }

    /**
     * Returns false without queuing while a request is still waiting (status 2) or when
     * configuration is missing, checking channel before password before game id.
     */
    public final boolean send(String scorePostData, String requestType,
            int reqID) {

        if (status == 2) {
            return false;
        }

        if (channelId == -99) {
            result = 101;
            return false;
        }

        if (password.equals("")) {
            result = 102;
            return false;
        }

        if (gameId == -99) {
            result = 100;
            return false;

        }

        // For example a submission body gets &gid, &cid, &cpw, then &rxv and &req=scoreadd
        // appended, in that order.
        reqData = scorePostData;

        reqData += ("&gid=" + gameId);
        reqData += ("&cid=" + channelId);
        reqData += ("&cpw=" + urlEncode(password));

        if (subGameId >= 0) {
            reqData += ("&sgd=" + subGameId);
        }

        reqData += ("&rxv=" + version);

        if (!dump.equals("")) {
            reqData += ("&dump=" + urlEncode(dump));
        }

        reqData += ("&req=" + requestType);

        // The thread is started once; run clears worker when it ends, and a worker told to stop
        // ends at its next check, so in both cases a later send starts a new one.
        if (worker == null || !active) {
            worker = new Thread(this);
            status = 0;
            worker.start();
        }

        // status is set to 2 only after the worker starts; the worker may first see 0, sleep 100
        // ms, and pick up the request on a later pass.
        result = 0;
        status = 2; // Request
        bKill = false;
        lastActivity = System.currentTimeMillis();
        requestID = reqID;

        return true;
    }

    public static void stop() {
        active = false;
    }

    /**
     * Encodes a value for an application/x-www-form-urlencoded body.
     */
    public static String urlEncode(String value) {
        // String.valueOf turns a null value into the text "null" before encoding, and getBytes
        // uses the platform default encoding.
        byte[] bytes = String.valueOf(value).getBytes();
        StringBuffer out = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Letters, digits and - _ . * pass through, a space becomes +, and any other byte
            // becomes % plus two hex digits, so "A b@" encodes to "A+b%40" because '@' is 0x40.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
                    || (b >= '0' && b <= '9') || b == '-' || b == '_'
                    || b == '.' || b == '*') {
                out.append((char) b);
            } else if (b == ' ') {
                out.append('+');
            } else {
                out.append('%');
                out.append("0123456789ABCDEF".charAt(b >> 4));
                out.append("0123456789ABCDEF".charAt(b & 0x0F));
            }
        }
        return out.toString();
    }

    public final void run() {

        String temp = "";

        active = true;

        long now = 0;

        // A worker that a newer one has replaced ends too.
        while (active && worker == Thread.currentThread()) {

            now = System.currentTimeMillis();

            switch (status) {
                case 2: {
                    StringBuffer buffer = new StringBuffer();
                    temp = "";

                    bBusy = true;

                    result = 0;

                    // The finally block clears bBusy, so each request gets one connection attempt.
                    while (bBusy) {
                        try {

                            hConn = (HttpConnection) Connector.open(apiUrl);
                            hConn.setRequestMethod(HttpConnection.POST);
                            hConn.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded");

                            dos = hConn.openDataOutputStream();
                            dos.write(reqData.getBytes());

                            dos.close();
                            lastActivity = System.currentTimeMillis();

                            dis = new DataInputStream(hConn
                                    .openInputStream());

                            int c;
                            // Each byte is taken as one char, so multi-byte text in the reply is
                            // not decoded.
                            while ((c = dis.read()) != -1) {
                                buffer.append((char) c);

                                lastActivity = System.currentTimeMillis();

                            }

                            temp = buffer.toString();

                            // The reply starts with a numeric code: "200 OK" gives result 200 and
                            // message "OK", and a reply of exactly four characters such as "1234"
                            // is read whole as the code. A reply of one or two characters makes
                            // substring throw, leaving result -1 with status already 1.
                            try {
                                if (temp.length() == 0) {
                                    result = 2;
                                    // As after a failed send, the worker goes idle.
                                    status = 0;
                                } else {
                                    status = 1; // Successful
                                    if (temp.length() > 3) {
                                        message = temp.substring(4, temp
                                                .length());
                                    } else {
                                        message = "";
                                    }
                                    if (temp.length() == 4) {
                                        result = Integer.parseInt(temp
                                                .substring(0, 4).trim());
                                    } else {
                                        result = Integer.parseInt(temp
                                                .substring(0, 3).trim());
                                    }
                                }
                            } catch (Exception Err) {
                                result = -1; // Error decoding data (System
                                // failure)
                            }

                        } catch (Exception e) {
                            result = 2; // Error sending data
                            status = 0;
                            bBusy = false;
                        } finally {
                            // Cleanup runs on success and failure alike, closing the connection
                            // and both streams and ignoring close errors.
                            lastActivity = System.currentTimeMillis();

                            try {
                                if (hConn != null)
                                    hConn.close();
                                hConn = null;
                            } catch (IOException e) {
                            }

                            try {
                                if (dis != null)
                                    dis.close();
                                dis = null;
                            } catch (IOException e) {
                            }

                            try {
                                if (dos != null)
                                    dos.close();
                                dos = null;
                            } catch (IOException e) {
                            }

                            bBusy = false;
                        }

                        now = System.currentTimeMillis();

                        // timeout
                        if (now - lastActivity > (1000 * 9)) {
                            status = 3; // Timed out
                            bBusy = false;
                        }

                    }
                }
                    break;
            }

            // sleep
            try {
                // Polling interval between status checks, also when idle.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        // Only the thread still registered as worker clears the field, so a newer worker stays in
        // place.
        if (worker == Thread.currentThread()) {
            worker = null;
        }
    }
}
