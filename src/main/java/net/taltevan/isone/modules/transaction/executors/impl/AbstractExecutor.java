/*
 * Base for transaction executors: addAction queues actions in call order. For a SaveContentAction,
 * it also records the content under the action's name in txCtx, so subclasses can read it back
 * through getTransContent. A later action with the same name overwrites the earlier content, and
 * an unknown key returns null.
 */
package net.taltevan.isone.modules.transaction.executors.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taltevan.isone.modules.transaction.actions.IAction;
import net.taltevan.isone.modules.transaction.actions.impl.SaveContentAction;
import net.taltevan.isone.modules.transaction.executors.IExecutor;

public abstract class AbstractExecutor  implements IExecutor {

    Map txCtx = new HashMap();
    List<IAction> actions = new ArrayList<IAction>();

    protected AbstractExecutor() {

    }

    protected void addAction(IAction action) {
        actions.add(action);
        if (action instanceof SaveContentAction) {
            SaveContentAction sa = (SaveContentAction) action;
            txCtx.put(sa.getName(), sa.getContent());
        }
    }

    protected String getTransContent(String key) {
        return (String)txCtx.get(key);
    }
}
