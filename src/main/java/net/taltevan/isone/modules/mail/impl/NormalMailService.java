/*
 * Keeps each mail as JSON text in the pigeon engine's flex-object store, keyed by its id, and
 * records the ids in an injected queue service's list. addMailQue assigns an id when one is
 * missing, adds a time-keyed list entry and saves the mail; getMail reads it back; updateMail
 * rewrites it. Both setPigeon and setQueueService must be called before addMailQue.
 */
package net.taltevan.isone.modules.mail.impl;

import net.taltevan.isone.modules.mail.IMailService;
import net.taltevan.isone.modules.queue.IQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class NormalMailService implements IMailService {

    IPigeonEngine pigeon;

    IQueueService queueService;

    @Override
    public String addMailQue(JSONObject jMail) throws Exception {
        // An id the caller supplies is kept, so content already stored under that id is
        // overwritten.
        String id = jMail.optString("id");
        if( StringUtils.isBlank(id)){
            id = getNewMailId();
        }
        jMail.put("id",id);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id) ;
        // The key is the current time in milliseconds as text, so a mail added later gets a larger
        // number.
        String pos = String.valueOf(System.currentTimeMillis());
        sobj.setKey(pos);
        queueService.getList().add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id,jMail.toString());
        return id;
    }

    @Override
    public JSONObject getMail(String mailId) throws Exception {
        String s = pigeon.getFlexObjectFactory().getContent(mailId);
        // Missing or blank content yields null instead of an exception, so callers must check for
        // null.
        if(StringUtils.isBlank(s)){
            return null;
        }
        return new JSONObject(s);
    }

    @Override
    public void updateMail(JSONObject jMail) throws Exception {
        // Only the stored content is rewritten; the queue list isn't touched, so an update doesn't
        // enqueue the mail again.
        String id = jMail.optString("id");
        pigeon.getFlexObjectFactory().saveContent(id,jMail.toString());
    }

    public String getNewMailId() throws Exception{
        return "mail_" + pigeon.getIdGenerator().getId("mail");
    }

    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
    }

    public void setQueueService(IQueueService queueService) {
        this.queueService = queueService;
    }
}
