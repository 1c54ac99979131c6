package martha;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class NameRecordStore extends RecordStoreBase {

    /**
     * Slot r is kept in record r + 1, so records 1 to 3 must exist. The defaults below are written
     * only when the store is empty on open.
     */
    private String[] names = new String[3];

    public NameRecordStore(String storeName) {
        super(storeName);

        // Initialize default data for creation.
        names[0] = "1";
        names[1] = "AAA";
        names[2] = "EMPTY";
    }

    public final String[] getNames() {
        return names;
    }

    /**
     * Update the name in a slot and save all names.
     * 
     * @param slot
     *            Slot number.
     * @param name
     *            Name to store.
     */
    public final void setName(int slot, String name) {
        try {
            // Open first: it reloads every name from the store, so assigning after it keeps the
            // new name. slot must be 0 to 2.
            this.open();
            names[slot] = name;

            try {
                for (int r = 0; r < 3; r++) {

                    // create output streams
                    ByteArrayOutputStream bStream = new ByteArrayOutputStream(
                            12);
                    DataOutputStream dataStream = new DataOutputStream(bStream);

                    // write datas
                    dataStream.write(names[r].getBytes());

                    dataStream.flush();
                    dataStream.close();

                    // save record to RMS
                    byte[] record = bStream.toByteArray();

                    // Relies on createDefaultData having added the three records in order, giving
                    // them IDs 1 to 3.
                    getStore().setRecord(r + 1, record, 0, record.length);
                }

            } catch (Exception err) {
                this.close();
                throw new Exception(getName() + "::updateData::" + err);
            }

            if (getStore() != null) {
                this.close();
            }
        } catch (Exception err) {
            throw rethrow(new Exception(getName() + "::updateScores::" + err));
        }

    }

    protected final void loadData() {

        try {
            for (int r = 0; r < 3; r++) {

                byte[] record = null;

                record = this.getStore().getRecord(r + 1);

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
                dataStream.write(names[r].getBytes());

                dataStream.flush();
                dataStream.close();

                byte[] record = bStream.toByteArray();

                // save record to RMS
                this.getStore().addRecord(record, 0, record.length);

            }

        } catch (Exception err) {
            throw rethrow(new Exception(getName() + "::createDefaultData::" + err));
        }
    }

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause; the return
        // type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
