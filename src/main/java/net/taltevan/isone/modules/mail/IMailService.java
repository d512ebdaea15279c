/*
 * Contract for adding a JSON mail to a queue, and for reading or rewriting a stored mail by its
 * id.
 */
package net.taltevan.isone.modules.mail;

import org.json.JSONObject;

public interface IMailService {


    public String addMailQue(JSONObject jMail ) throws Exception ;

    public JSONObject getMail(String mailId ) throws Exception;

    public void updateMail(JSONObject jMail ) throws Exception ;
}
