/*
 * A single unit of work, run by doAction, that executors collect.
 */
package net.taltevan.isone.modules.transaction.actions;

public interface IAction {
    public void doAction() throws Exception;
}
