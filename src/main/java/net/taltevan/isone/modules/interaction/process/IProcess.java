/*
 * Declares one operation, execute, which may throw any exception.
 */
package net.taltevan.isone.modules.interaction.process;

public interface IProcess {
    public void execute() throws Exception;
}
