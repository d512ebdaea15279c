package net.taltevan.isone.modules.transaction.actions.impl;

import net.taltevan.isone.modules.transaction.actions.IAction;
import net.taltevan.pigeon.adapter.StaticPigeonEngine;

/**
 * Saves content under a name in the store. An executor also keeps the content under the name, so
 * later steps of the transaction can read it.
 */
public class SaveContentAction implements IAction {

    private String name;
    private String content;

    public SaveContentAction(String name, String content) {
        this.name = name;
        this.content = content;
    }

    @Override
    public void doAction() throws Exception {
        StaticPigeonEngine.pigeon.getFlexObjectFactory().saveContent(name, content);
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
