package net.taltevan.isone.modules.email;

import org.json.JSONObject;

//说明发送邮件的接口
public interface IEmailContext {

    //直接邮件发送功能，不用与数据库打交道，要求传入邮件对象.
    public boolean sendEmail(JSONObject  jMail) ;

}//end interface
