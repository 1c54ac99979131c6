package martha;

/**
 * The generic action handler interface.
 */
interface ActionHandler {

    void onInit();

    /**
     * CommandBinding uses this to add its command to the screen.
     */
    void onShow();

    /**
     * Called when an error has occurred.
     *
     * @param error Accompanying exception which caused an error.
     */
    void onError(Exception error);
}
