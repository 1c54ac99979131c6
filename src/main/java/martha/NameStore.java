package martha;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Keeps three names in records 1 to 3, in array order.
 */
public final class NameStore extends RecordStoreBase {

    public String[] names;

    public NameStore(String name) {
        super(name);
        // These defaults are written out when the store has no records yet.
        names = new String[3];
        names[0] = "1";
        names[1] = "AAA";
        names[2] = "EMPTY";
    }

    /**
     * slot must be 0 to 2. open() reloads all names from storage first, replacing unsaved
     * in-memory names, and only this entry is then changed.
     */
    public final void setName(int slot, String name) {
        try {
            open();
            names[slot] = name;
            updateData();
            if (getStore() != null) {
                close();
            }
        } catch (Exception e) {
            // rethrow always throws; the outer throw is only there so this reads as a statement.
            throw rethrow(new Exception(getName() + "::updateScores::" + e));
        }
    }

    /**
     * Writes all names over the existing records.
     */
    private void updateData() {
        try {
            for (int i = 0; i < 3; i++) {
                // 12 is just the starting capacity; longer names grow the buffer.
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream(12);
                DataOutputStream out = new DataOutputStream(byteOut);

                // Encoded with the platform default charset, the same one loadData decodes with.
                out.write(names[i].getBytes());
                out.flush();
                out.close();

                byte[] by = byteOut.toByteArray();
                // Record IDs start at 1, so name i lives in record i + 1. The records must already
                // exist.
                getStore().setRecord(i + 1, by, 0, by.length);
            }
        } catch (Exception e) {
            close();
            throw rethrow(new Exception(getName() + "::updateData::" + e));
        }
    }

    /**
     * Loads the names from the record getStore().
     *
     * @throws Exception
     */
    public void loadData() {
        try {
            for (int i = 0; i < 3; i++) {
                // A store holding fewer than three records throws here, and the error is reported
                // as loadData.
                byte[] buffer = getStore().getRecord(i + 1);
                names[i] = new String(buffer);
            }
        } catch (Exception e) {
            throw rethrow(new Exception(getName() + "::loadData::" + e));
        }
    }

    /**
     * Adds the current names to the record store as new records.
     *
     * @throws Exception
     */
    public void createDefaultData() {
        try {
            for (int i = 0; i < 3; i++) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream(12);
                DataOutputStream out = new DataOutputStream(byteOut);

                // Write the name into a byte array.
                out.write(names[i].getBytes());
                out.flush();
                out.close();

                // Record output byte array data to the database.
                byte[] by = byteOut.toByteArray();
                // In a new store, addRecord assigns IDs 1, 2, 3 in order, matching the i + 1 used
                // elsewhere.
                getStore().addRecord(by, 0, by.length);
            }
        } catch (Exception e) {
            throw rethrow(new Exception(getName() + "::createDefaultData::" + e));
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
