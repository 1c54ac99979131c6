package martha;

import javax.microedition.rms.RecordStore;

/**
 * Base class for a named record store that loads or creates its data on open.
 */
public abstract class RecordStoreBase {

    private String storeName;

    private RecordStore recordStore;

    protected RecordStoreBase(String setStoreName) {
        // Constructor: setup base functionality.
        storeName = setStoreName;
    }

    /**
     * Creates the store if missing. A non-empty store is loaded. An empty one gets default
     * records, whose IDs then start at 1 in creation order, and subclasses rely on that order; a
     * store whose records were all deleted would go on counting, so it is made anew first.
     */
    public final void open() {

        try {
            recordStore = RecordStore.openRecordStore(storeName, true);

            if (recordStore.getNumRecords() > 0) {
                loadData();
            }

            else {
                if (recordStore.getNextRecordID() != 1) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                    recordStore = RecordStore.openRecordStore(storeName, true);
                }
                createDefaultData();
            }

        }

        catch (Exception err) {
            // Failures are rethrown unchecked, prefixed with the store name and step.
            throw rethrow(new Exception(storeName + "::open::" + err));
        }
    }

    public final void close() {
        try {
            if (recordStore != null) {
                // The field keeps the closed store, so getStore stays non-null after close.
                recordStore.closeRecordStore();
            }
        }

        catch (Exception err) {
            throw rethrow(new Exception(storeName + "::close::" + err));
        }
    }

    public final RecordStore getStore() {
        return recordStore;
    }

    public final String getName() {
        return storeName;
    }

    /**
     * Loads the stored data from the record store.
     */
    protected abstract void loadData() throws Exception;

    /**
     * Creates storage in RMS if no data is currently saved to RMS for this
     * subtype.
     * 
     */
    protected abstract void createDefaultData() throws Exception;

    /**
     * Throws the given exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
