/*
 * Wraps an ActionHandler so the WrapperSession is released before onShow or onError reach it and
 * prepared before onInit; with no wrapped handler, errors go to the session's handleError.
 */
package martha;

final class ChainedCallback implements ActionHandler {

  private final WrapperSession owner;
  private final ActionHandler next;

  public ChainedCallback(WrapperSession owner, ActionHandler next) {
    this.owner = owner;
    this.next = next;
  }

  public final void onShow() {
    owner.release();
    if (next != null) {
      next.onShow();
    }
  }

  public final void onError(Exception cause) {
    owner.release();
    if (next != null) {
      next.onError(cause);
    } else {
      owner.handleError(cause);
    }
  }

  public final void onInit() {
    owner.prepare();
    if (next != null) {
      next.onInit();
    }
  }
}
