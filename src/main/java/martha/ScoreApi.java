/*
 * Builds form-encoded request bodies for submitting a score or fetching the score list and passes
 * them to a ScoreSender held in a static field. The ScoreSender-taking constructor must run before
 * either static call, since both send through that field.
 */
package martha;

/**
 * Highscore handling api.
 * 
 */
public final class ScoreApi {

    private static int gameView;
    private static ScoreSender sender;

    public ScoreApi() {
    }

    public ScoreApi(ScoreSender scoreSender) {
        sender = scoreSender;
    }

    public static void resetView(int view) {
        gameView = 0;
    }

    public static void submitScore(String playerName, int value, String hash) {
        String reqData;
        reqData = "pid=" + ScoreSender.urlEncode(playerName);

        reqData += "&score=" + Integer.toString(value);
        reqData += "&scp=" + ScoreSender.urlEncode(hash);

        // Request ID 1 marks a submission; fetchScores passes 2. The hash travels URL-encoded as
        // scp.
        sender.send(reqData, "scoreadd", 1);

    }

    private static int scoreStart = 0;

    public static void fetchScores(int start, int end) {
        scoreStart = 0;

        String reqData;
        reqData = "vw=" + gameView;
        reqData += "&start=" + Integer.toString(scoreStart);
        reqData += "&end=" + Integer.toString(5);
        sender.send(reqData, "scoreget", 2);

    }

}
