/*
 * Queue service contract that enqueues a JSON mail and returns its id.
 */
package net.taltevan.isone.modules.mail;

import net.taltevan.isone.modules.queue.IQueueService;

import org.json.JSONObject;

public interface IMailQueService extends IQueueService {

    public String addMailQue(JSONObject jMail ) throws Exception ;
}
