package martha;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Three ranks, highest first. Rank r keeps its score as a 4-byte int in record 2r + 1 and its name
 * bytes in record 2r + 2, six records in all.
 */
public final class HighScoreTable extends RecordStoreBase {

    private int[] scores = new int[3];

    private String[] names = new String[3];

    /** Last validated rank low by default. */
    private int lastRank = -1;

    public HighScoreTable(String storeName) {
        super(storeName);

        // Initialize default data for creation.
        scores[0] = 3000;
        scores[1] = 1500;
        scores[2] = 500;

        names[0] = "MARTHA";
        names[1] = "BETTY";
        names[2] = "MALLORY";

    }

    public final int[] getScores() {
        return scores;
    }

    public final String[] getNames() {
        return names;
    }

    /**
     * Insert a score into the table if it ranks and save the table.
     * 
     * @param score
     *            Score to place.
     * @param name
     *            Name stored with the score.
     */
    public final void addScore(int score, String name) {
        try {
            // Open reloads both arrays from the store, so the new score is compared against the
            // saved table.
            this.open();

            // check the place of new record
            if (score > scores[0]) {
                // Shift down before overwriting; the old lowest entry drops off.
                scores[2] = scores[1];
                scores[1] = scores[0];
                scores[0] = score;

                names[2] = names[1];
                names[1] = names[0];
                names[0] = name;

                lastRank = 0;
            }

            else if (score > scores[1]) {
                scores[2] = scores[1];
                scores[1] = score;

                names[2] = names[1];
                names[1] = name;

                lastRank = 1;
            }

            else if (score > scores[2]) {
                scores[2] = score;
                names[2] = name;

                lastRank = 2;
            }

            else {
                /**
                 * Score not in the high scores list.
                 */
                lastRank = -1;
            }

            // Records are written only when the score ranked; otherwise the store is left as it
            // was.
            if (lastRank > -1) {
                try {
                    for (int r = 0; r < 3; r++) {
                        // Example: r = 2 gives index 4, so records 5 and 6.
                        int index = r << 1;

                        // create output streams
                        ByteArrayOutputStream bStream = new ByteArrayOutputStream(
                                12);
                        DataOutputStream dataStream = new DataOutputStream(
                                bStream);

                        // write datas
                        dataStream.writeInt(scores[r]);

                        dataStream.flush();
                        dataStream.close();

                        // save record to RMS
                        byte[] record = bStream.toByteArray();

                        this.getStore().setRecord(index + 1, record, 0,
                                record.length);

                        // create output streams
                        ByteArrayOutputStream bStream2 = new ByteArrayOutputStream(
                                12);
                        DataOutputStream dataStream2 = new DataOutputStream(
                                bStream2);

                        // write datas
                        dataStream2.write(names[r].getBytes());

                        dataStream2.flush();
                        dataStream2.close();

                        // save record to RMS
                        byte[] record2 = bStream2.toByteArray();

                        this.getStore().setRecord(index + 2, record2, 0,
                                record2.length);
                    }

                } catch (Exception err) {
                    // Caught by the outer handler and rethrown with its own prefix, once the
                    // store is closed.
                    this.close();
                    throw new Exception(getName() + "::updateData::" + err);
                }
            }

            if (this.getStore() != null) {
                this.close();
            }
        }

        catch (Exception err) {
            throw rethrow(new Exception(this.getName() + "::updateScores::" + err));
        }
    }

    /**
     * Validate score in slot without actually doing any updates. Used for later
     * name insertion.
     */
    public final int rankOf(int score) {
        // check the place of new record
        if (score > scores[0]) {
            lastRank = 0;
        }

        else if (score > scores[1]) {
            lastRank = 1;
        }

        else if (score > scores[2]) {
            lastRank = 2;
        }

        else {
            /**
             * Score not in the high scores list.
             */
            lastRank = -1;
        }

        return lastRank;
    }

    protected final void loadData() {

        try {
            for (int r = 0; r < 3; r++) {
                int index = r << 1;

                byte[] record = null;

                record = this.getStore().getRecord(index + 1);

                DataInputStream dataStream = new DataInputStream(
                        new ByteArrayInputStream(record, 0, record.length));

                // Reads the 4 bytes written by writeInt.
                scores[r] = dataStream.readInt();

                record = this.getStore().getRecord(index + 2);

                // Decoded with the platform default encoding, matching getBytes when writing.
                names[r] = new String(record);
            }

        } catch (Exception err) {
            throw rethrow(new Exception(this.getName() + "::loadData::" + err));
        }

    }

    protected final void createDefaultData() {

        try {
            // create default records

            for (int r = 0; r < 3; r++) {
                ByteArrayOutputStream bStream = new ByteArrayOutputStream(12);
                DataOutputStream dataStream = new DataOutputStream(bStream);

                // write datas
                dataStream.writeInt(scores[r]);

                dataStream.flush();
                dataStream.close();

                byte[] record = bStream.toByteArray();

                // save record to RMS
                this.getStore().addRecord(record, 0, record.length);

                ByteArrayOutputStream bStream2 = new ByteArrayOutputStream(12);
                DataOutputStream dataStream2 = new DataOutputStream(bStream2);

                // write datas
                dataStream2.write(names[r].getBytes());

                dataStream2.flush();
                dataStream2.close();

                byte[] record2 = bStream2.toByteArray();

                // save record to RMS
                this.getStore().addRecord(record2, 0, record2.length);
            }

        } catch (Exception err) {
            throw rethrow(new Exception(getName() + "::createDefaultData::" + err));
        }
    }

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
