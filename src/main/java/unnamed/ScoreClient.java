/*
 * Sends one form-encoded HTTP POST at a time to a fixed API URL and exposes the outcome through
 * static fields that callers poll. sendRequest checks the ids and password, builds the query,
 * starts the worker if needed and sets STATE_BUSY. The worker thread in run sees that state, posts
 * the query, reads the whole reply and sets state, status and message. All state is static, so
 * every instance shares one connection, one query and one worker.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import martha.ScoreSender;

// RumbleX API implementation

public final class ScoreClient implements Runnable {

    // ---------- public consts --------------------------------------------------------------------------------------------------

    public static final int STATE_IDLE = 0;                             // Client Status
    /**
     * The worker then idles until the next request, while status and message hold the parsed
     * result.
     */
    public static final int STATE_READY = 1;                            // DONE transferring, Response recieved
    public static final int STATE_BUSY = 2;                             // currently transferring
    public static final int STATE_TIMEOUT = 3;                          // after no transmission activity for a while


    // ---------- public members --------------------------------------------------------------------------------------------------

    public static int requestType = 0;                                  // user defined unique ID of one request type
    /**
     * Volatile because the calling thread and the worker both read and write it during a request.
     */
    public static volatile int state = 0;
    /**
     * Codes set here: 100, 101 and 102 for a missing game id, character id and password; 2 for a
     * failed connection or empty reply; -1 when the reply can't be parsed; otherwise the number at
     * the front of the server's reply.
     */
    public static int status = 0;                                       // if 0, correct response from server

    public static String message = "";                                  // response message query


    // ---------- private members --------------------------------------------------------------------------------------------------

    private static int saveSlot = -99;                                  // -99 means "not set yet"

    private static boolean rawMode = false;
    private static boolean requestActive = false;

    /**
     * Only the thread stored here keeps looping in run; replacing it makes an older worker leave
     * at its next loop check.
     */
    private static Thread worker = null;
    private static volatile boolean running = false;

    private static HttpConnection connection = null;
    private static DataInputStream input = null;
    private static DataOutputStream output = null;

    private static String apiVersion = "22";
    private static int gameId = -99;                                    // -99 means "not set yet"
    private static int characterId = -99;                               // -99 means "not set yet"
    private static String password = "";                                // empty password: no online features


    private static String apiUrl = "https://www.rumblex.com/rxapi.php"; // API URL
    private static String requestQuery;                                 // request URL query
    private static String response;                                     // response
    private static String dump = "";                                    // optional dump data

    private static int serverValue = 0;                                 // first value of a raw response
    private static long lastActivityTime;                               // timestamp

    // ----------------------------------------------------------------------------------------------------------------------------

 

    public ScoreClient() {
        super();
        // These fields are static, so a new instance drops any earlier worker, which then sees it
        // is no longer current and leaves its loop.
        worker = null;
        running = false;
    }



    /**
     * Closes the connection and both streams, ignoring close errors, and returns to STATE_IDLE;
     * the worker thread keeps running and waits for the next STATE_BUSY.
     */
    public static void reset() {
        state = STATE_IDLE;
        requestType = 0;
        try {
            if (connection != null)
                connection.close();
            connection = null;
        } catch (IOException e) {
        }
        try {
            if (input != null)
                input.close();
            input = null;
        } catch (IOException e) {
        }
        try {
            if (output != null)
                output.close();
            output = null;
        } catch (IOException e) {
        }
        requestActive = false;
    }




    // -----------------------------------------------------------------------------------------------------------------------------

    public static void setGameId(int gameId) {
        ScoreClient.gameId = gameId;
    }

    public static void setCharacterId(int characterId) {
        ScoreClient.characterId = characterId;
    }

    public static void setPassword(String password) {
        ScoreClient.password = password;
    }

    public static void setDump(String dump) {
        ScoreClient.dump = dump;
    }


    // -----------------------------------------------------------------------------------------------------------------------------

    
    public final boolean sendRequest(String requestEncoded, String requestPlain, int userValue) {

        // One request at a time: while a transfer is in progress the call is refused and status is
        // left as it was.
        if (state == STATE_BUSY) {
            return false;
        }

        if (characterId == -99) {
            status = 101;
            return false;
        }
        if ("".equals(password)) {
            status = 102;
            return false;
        }

        if (gameId == -99) {
            status = 100;
            return false;
        }

        // Example: requestEncoded "a=1", game 7, character 3 and no dump give
        // "a=1&gid=7&cid=3&cpw=" plus the encoded password, then "&rxv=22&req=" plus the encoded
        // plain request.
        requestQuery = requestEncoded;

        // append core information                          
        requestQuery += "&gid=" + gameId;
        requestQuery += "&cid=" + characterId;
        requestQuery += "&cpw=" + ScoreSender.urlEncode(password);
        // saveSlot starts at -99, so sgd is left out until it holds a value of 0 or more.
        if (saveSlot >= 0) requestQuery += "&sgd=" + saveSlot;

        // append api version
        requestQuery += "&rxv=" + apiVersion;

        // append additional information
        if (!"".equals(dump)) {
            requestQuery += "&dump=" + ScoreSender.urlEncode(dump);
        }

        // append original request
        requestQuery += "&req=" + ScoreSender.urlEncode(requestPlain);

        // proceed
        startWorker();

        // Order matters: startWorker resets state to STATE_IDLE when it launches a thread, so
        // STATE_BUSY must be set after it, or the new worker would never pick the request up.
        status = 0;
        state = STATE_BUSY;
        rawMode = false;

        lastActivityTime = System.currentTimeMillis();

        requestType = userValue;
        return true;

    }



    // -----------------------------------------------------------------------------------------------------------------------------

    public static void stopLoop() {
        // The worker sees this at its next loop check, after any transfer and its 100 ms sleep
        // have finished.
        running = false;
    }

    // -----------------------------------------------------------------------------------------------------------------------------

  

    private void startWorker() {
        // running only becomes true inside run, so a second request before the new thread starts
        // can launch another thread; the older one then exits because worker no longer points to
        // it.
        if (worker == null || !running) {                                // none runs, or it was told to stop
            worker = new Thread(this);
            state = STATE_IDLE;
            worker.start();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------


    public final void run() {
    	
        long currentTime;
        running = true;

        while ( running && worker == Thread.currentThread() ) {             // a newer worker replaces this one

            currentTime = System.currentTimeMillis();

            switch (state) {

                // --- START transmission ---
                case STATE_BUSY:
                	
                    StringBuffer sb = new StringBuffer();
                    response = "";

                    requestActive = true;
                    status = 0;

                    // The finally block always clears requestActive, so this loop makes a single
                    // attempt per request and a failed attempt is not retried.
                    while (requestActive) {

                        try {

                            // opens and configure the connection
                            connection = (HttpConnection) Connector.open(apiUrl);
                            connection.setRequestMethod(HttpConnection.POST);
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            output = connection.openDataOutputStream();

                            // send the HTTP POST request
                            output.write(requestQuery.getBytes());
                            output.close();
                            lastActivityTime = System.currentTimeMillis();

                            // get back the response from the server
                            int ch;
                            // Reads one byte at a time until end of stream and turns each byte
                            // into one char, so only single-byte text arrives as sent; each byte
                            // read updates the activity time.
                            input = new DataInputStream(connection.openInputStream());
                            while ((ch = input.read()) != -1) {
                                sb.append((char) ch);
                                lastActivityTime = System.currentTimeMillis();
                            }

                            response = sb.toString();

                            try {
                                // An empty reply is handled like a failed connection: status 2 and
                                // back to STATE_IDLE.
                                if (response.length() == 0) {
                                    status = 2;
                                    state = STATE_IDLE;
                                } else {
                                    state = STATE_READY;                                // API responded

                                    if (rawMode == false) {

                                        // Reply format: a status code, one separator character,
                                        // then the message. "200 OK" gives status 200 and message
                                        // "OK"; "1000" gives status 1000 and an empty message; a
                                        // one- or two-character reply fails substring and leaves
                                        // status -1 with state still STATE_READY.
                                        message = response.length() > 3 ? response.substring(4, response.length()) : "";
                                        if (response.length() == 4) {
                                            status = Integer.parseInt(response.substring(0, 4).trim());
                                        } else {
                                            status = Integer.parseInt(response.substring(0, 3).trim());
                                        }
                                    } else {
                                         // Raw mode keeps the whole reply as the message with
                                         // status 0. For request type -2, the integer before the
                                         // first ';' goes to serverValue: "5;x;" gives 5, and
                                         // because it is non-zero that field is dropped, leaving
                                         // "x;". A reply with no ';' makes substring throw, which
                                         // sets status -1.
                                         message=response;
                                         status=0;

                                                    // raw response of request type -2: values separated by ';'
                                                    if (requestType == -2) {
                                                        int indexChar1 = message.indexOf(';', 0);
                                                        int returnVal = Integer.parseInt(message.substring (0, indexChar1));
                                                        serverValue=returnVal;
 
                                                        if (returnVal!=0) {
 
                                                             message = message.substring (indexChar1+ 1);
                                                             int indexChar2 = message.indexOf (';', 0); 		// next ';'
                                                             String tempVal = message.substring( 0, indexChar2);

                                                        } // if
                                                        
                                                    } //if

                                    }
                                }
                            } // try
                            catch (Exception e) {
                                status = -1;
                            }


                        } // try
                        catch (Exception e) {
                            // Any failure while opening, writing or reading gives status 2 and
                            // STATE_IDLE, and response stays empty.
                            status = 2;
                            state = STATE_IDLE;
                            requestActive = false;

                        } // catch
                        finally {

                            lastActivityTime = System.currentTimeMillis();

                            try {
                                if (connection != null) connection.close();
                                connection = null;
                            } catch (IOException e) {
                            }
                            try {
                                if (input != null) input.close();
                                input = null;
                            } catch (IOException e) {
                            }
                            try {
                                if (output != null) output.close();
                                output = null;
                            } catch (IOException e) {
                            }

                            requestActive = false;
                        } // finally

                        currentTime = System.currentTimeMillis();
                        // Compares now with the last recorded activity; after more than 9000 ms
                        // the request is reported as STATE_TIMEOUT in place of its parsed state.
                        if ((currentTime - lastActivityTime) > 9000) {    // worst case: a 9000 ms timeout, quit now !!                        	
                            state = STATE_TIMEOUT;
                            requestActive = false;
                        }
                    }       // loop 2nd

                    break;

                default:

            }


            try {
            	// Cool down the worker thread
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }


        }
        // Clears worker only if no newer thread has replaced it, so the next startWorker launches
        // a fresh one.
        if (worker == Thread.currentThread())
            worker = null;
    }

} // eoc
