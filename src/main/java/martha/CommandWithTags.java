/*
 * An LCDUI Command that also carries a primary tag and an optional secondary tag, readable through
 * getters alongside a key and a Runnable. Both public constructors delegate to the private one,
 * passing null for the key and the Runnable.
 */
package martha;

import javax.microedition.lcdui.Command;

final class CommandWithTags extends Command {

  private final String key;
  private final String secondaryTag;
  private final String primaryTag;
  private final Runnable action;

  private CommandWithTags(String key, int type, int priority, String primaryTag, String secondaryTag, String label, Runnable fn) {
    super(label, type, priority);
    this.key = key;
    this.primaryTag = primaryTag;
    this.secondaryTag = secondaryTag;
    this.action = null;
  }

  public CommandWithTags(String unused, int type, int priority, String primaryTag, String secondaryTag, String label) {
    this(null, type, priority, primaryTag, secondaryTag, label, null);
  }

  /**
   * Leaves the secondary tag null; only the six-argument constructor sets it.
   */
  public CommandWithTags(String primaryTag, String label, int type, int priority) {
    this(null, type, priority, primaryTag, null, label, null);
  }

  public final String getKey() {
    return key;
  }

  public final String getSecondaryTag() {
    return secondaryTag;
  }

  public final String getPrimaryTag() {
    return primaryTag;
  }

  public final Runnable getAction() {
    return action;
  }
}
