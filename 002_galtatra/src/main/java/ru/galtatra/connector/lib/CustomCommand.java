package ru.galtatra.connector.lib;

/**
 * The terminal's custom commands (operation 63) under the library's names; the work is done by
 * ru.galtatra.connector.core.CustomCommand, whose javadoc gives the modes and fields.
 */
public class CustomCommand extends ru.galtatra.connector.core.CustomCommand {

    public CustomCommand() {
        super(null);
    }

    /**
     * Runs the command and returns the reply for the terminal.
     */
    public SAParam Execute(SAParam command) {
        SAParam reply = new SAParam();
        execute(command).copy(reply);
        return reply;
    }

    /**
     * Closes the session to the host.
     */
    public void Release() {
        release();
    }
}
