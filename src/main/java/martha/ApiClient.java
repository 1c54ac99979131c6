/*
 * Sends form-encoded POST requests to a fixed API address on a background thread and reports the
 * outcome through static fields. sendRequest checks the stored ids and password, builds the query,
 * starts a worker if none is running and sets requestState to 2. run polls that state every 100
 * ms, performs one exchange, and leaves the parsed code in resultCode and the rest of the body in
 * reply. Callers read these once requestState leaves 2, and closeConnections resets the state.
 */
package martha;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ApiClient implements Runnable {

  public static String reply = "";
  private static int pendingTag;
  public static int resultCode;
  /**
   * -99 marks an unset id: sendRequest refuses while groupId or characterId holds it, and
   * subGroupId is only sent when non-negative.
   */
  private static int groupId = -99;
  private static int subGroupId = -99;
  private static int characterId = -99;
  private static int retryCount = 0;
  private static long lastActivityTime = 0;
  private static String password = "";
  /**
   * 0 means idle or failed, 2 means a request waits for the worker, 1 means a non-empty reply was
   * parsed, and 3 means more than 9000 ms passed without activity.
   */
  public static volatile int requestState;
  private static String dumpData = "";
  private static String apiVersion = "22";
  private static String apiUrl = "https://www.highscore.example/api.php";
  private static String responseBody;
  private static Thread workerThread = null;
  private static HttpConnection httpConnection = null;
  private static DataInputStream inputStream = null;
  private static DataOutputStream outputStream = null;
  private static String requestQuery;
  private static boolean transferActive = false;
  private static volatile boolean running;
  private static boolean resultPending;

  public ApiClient() {
    workerThread = null;
    running = false;
  }

  public static void closeConnections() {
    requestState = 0;
    pendingTag = 0;
    // Each resource is closed in its own try so one failing close does not leave the others open;
    // a field stays non-null only when its own close throws.
    try {
      if (httpConnection != null) {
        httpConnection.close();
      }
      httpConnection = null;
    } catch (IOException e) {
    }
    try {
      if (inputStream != null) {
        inputStream.close();
      }
      inputStream = null;
    } catch (IOException e) {
    }
    try {
      if (outputStream != null) {
        outputStream.close();
      }
      outputStream = null;
    } catch (IOException e) {
    }
    transferActive = false;
  }

  public static void setGroupId(int gid) {
    groupId = gid;
  }

  public static void setCharacterId(int cid) {
    characterId = cid;
  }

  public static void setPassword(String pw) {
    password = pw;
  }

  public static void setDumpData(String dump) {
    dumpData = dump;
  }

  /**
   * Returns false without queuing when a request is already pending, or when characterId, password
   * or groupId is unset, checked in that order and setting resultCode 101, 102 or 100.
   */
  public final boolean sendRequest(String params, String req, int tag) {
    if (requestState == 2) {
      return false;
    }
    if (characterId == -99) {
      resultCode = 101;
      return false;
    }
    if (password.equals("")) {
      resultCode = 102;
      return false;
    }
    if (groupId == -99) {
      resultCode = 100;
      return false;
    }
    // Example: params "a=1" with gid 5, cid 7 and no dump gives
    // "a=1&gid=5&cid=7&cpw=...&rxv=22&req=...", with req always last.
    requestQuery = params;
    requestQuery = requestQuery + "&gid=" + groupId;
    requestQuery = requestQuery + "&cid=" + characterId;
    requestQuery = requestQuery + "&cpw=" + ScoreSender.urlEncode(password);
    if (subGroupId >= 0) {
      requestQuery = requestQuery + "&sgd=" + subGroupId;
    }
    requestQuery = requestQuery + "&rxv=" + apiVersion;
    if (!dumpData.equals("")) {
      requestQuery = requestQuery + "&dump=" + ScoreSender.urlEncode(dumpData);
    }
    requestQuery = requestQuery + "&req=" + req;
    // A worker told to stop, or replaced by a newer one, ends at its next check.
    if (workerThread == null || !running) {
      workerThread = new Thread(this);
      requestState = 0;
      workerThread.start();
    }
    // requestState becomes 2 only after a worker exists, so the worker's idle loop picks the
    // request up on its next 100 ms poll.
    resultCode = 0;
    requestState = 2;
    resultPending = false;
    lastActivityTime = System.currentTimeMillis();
    ApiClient.pendingTag = tag;
    return true;
  }

  public static void stop() {
    running = false;
  }

  public final void run() {
    running = true;
    // The loop exits when stop clears running or when sendRequest has installed a different thread
    // as workerThread.
    while (running && workerThread == Thread.currentThread()) {
      switch (requestState) {
        case 2:
          StringBuffer buf = new StringBuffer();
          responseBody = "";
          transferActive = true;
          resultCode = 0;

          // The finally block clears transferActive, so this loop runs its body once per request.
          while (transferActive) {
            try {
              httpConnection = (HttpConnection) Connector.open(apiUrl);
              httpConnection.setRequestMethod(HttpConnection.POST);
              httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

              outputStream = httpConnection.openDataOutputStream();
              outputStream.write(requestQuery.getBytes());
              outputStream.close();

              lastActivityTime = System.currentTimeMillis();

              inputStream = new DataInputStream(httpConnection.openInputStream());
              int ch;
              while ((ch = inputStream.read()) != -1) {
                buf.append((char) ch);
                lastActivityTime = System.currentTimeMillis();
              }

              responseBody = buf.toString();
              // The body starts with a numeric code: "200 OK" gives resultCode 200 and reply "OK",
              // and a four-character body such as "404 " parses all four characters trimmed. A
              // body of one to three characters fails the parse, leaving requestState 1 and
              // resultCode -1.
              try {
                if (responseBody.length() == 0) {
                  resultCode = 2;
                  requestState = 0;
                } else {
                  requestState = 1;

                  if (responseBody.length() > 3) {
                    reply = responseBody.substring(4, responseBody.length());
                  } else {
                    reply = "";
                  }

                  if (responseBody.length() == 4) {
                    resultCode = Integer.parseInt(responseBody.substring(0, 4).trim());
                  } else {
                    resultCode = Integer.parseInt(responseBody.substring(0, 3).trim());
                  }
                }
              } catch (Exception e) {
                resultCode = -1;
              }
            } catch (Exception e) {
              // Any connection or I/O failure counts as code 2, like an empty body, and returns to
              // idle.
              resultCode = 2;
              requestState = 0;
              transferActive = false;
            } finally {
              lastActivityTime = System.currentTimeMillis();
              try {
                if (httpConnection != null) {
                  httpConnection.close();
                }
                httpConnection = null;
              } catch (IOException e) {
              }
              try {
                if (inputStream != null) {
                  inputStream.close();
                }
                inputStream = null;
              } catch (IOException e) {
              }
              try {
                if (outputStream != null) {
                  outputStream.close();
                }
                outputStream = null;
              } catch (IOException e) {
              }
              transferActive = false;
            }

            if (System.currentTimeMillis() - lastActivityTime > 9000) {
              requestState = 3;
              transferActive = false;
            }
          }
          break;
        default:
          break;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
    // Clears workerThread only if no newer worker has replaced this one.
    if (workerThread == Thread.currentThread()) {
      workerThread = null;
    }
  }
}
