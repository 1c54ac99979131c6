/*
 * Binds one Command to a NetworkScreen through the ActionHandler callbacks: showing adds the
 * command to the screen, errors go to the screen's handleError, and init does nothing.
 */
package martha;

import javax.microedition.lcdui.Command;

final class CommandBinding
        implements ActionHandler {

    private final NetworkScreen owner;

    private final Command command;

    public CommandBinding(NetworkScreen owner, Command command) {
        this.owner = owner;
        this.command = command;
    }

    public final void onShow() {
        owner.addCommand(command);
    }

    public final void onError(Exception error) {
        owner.handleError(error);
    }

    public final void onInit() {
    }
}
