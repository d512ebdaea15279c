/*
 * Stores mails in a queue held by its NormalQueueService base. addMailQue gives the mail an id
 * when it has none, writes that id back into the JSON, appends a sort-list entry for it to the
 * inherited list, and saves the JSON text under the id through the pigeon engine. The setters
 * store each value here and also pass it to the superclass, so setPigeon must run before
 * addMailQue, which reads this class's own pigeon field.
 */
package net.taltevan.isone.modules.mail.impl;

import net.taltevan.isone.modules.mail.IMailQueService;
import net.taltevan.isone.modules.queue.impl.NormalQueueService;
import net.taltevan.pigeon.adapter.IPigeonEngine;
import net.taltevan.pigeon.list.SortListObject;
import net.taltevan.pigeon.util.CommonTools;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MailQueService extends NormalQueueService implements IMailQueService {
    String queName;
    IPigeonEngine pigeon;
    public String addMailQue(JSONObject jMail ) throws Exception {
        String id = jMail.optString("id");
        if( StringUtils.isBlank(id)){
            id = getNewMailId();
        }
        jMail.put("id",id);
        SortListObject sobj = new SortListObject();
        sobj.setObjid(id) ;
        // The sort key comes from fixed arguments, not from the current time as in
        // NormalMailService.
        sobj.setKey(  CommonTools.getRevertComparableString(100L, 10));
        this.getList().add(sobj);
        pigeon.getFlexObjectFactory().saveContent(id,jMail.toString());
        return id;
    }

    public String getNewMailId() throws Exception{
        // Ids look like "mail_" followed by the engine's next id for the "mail" sequence.
        return "mail_" + pigeon.getIdGenerator().getId("mail");
    }

    public String getQueName() {
        return queName;
    }

    public void setQueName(String queName) {
        this.queName = queName;
        super.setQueName(queName);
    }
    public IPigeonEngine getPigeon() {
        return pigeon;
    }

    public void setPigeon(IPigeonEngine pigeon) {
        this.pigeon = pigeon;
        super.setPigeon(pigeon);
    }
}
