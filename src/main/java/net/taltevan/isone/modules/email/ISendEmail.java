/*
 * A pluggable mail sender that EmailFactory builds by reflection and initialises with flat
 * parameters before send is called.
 */
package net.taltevan.isone.modules.email;

import org.json.JSONObject;

public interface ISendEmail {
    //初始化邮件接口参数值
    public void initInterfaceParams(JSONObject jParams) throws Exception;
    public JSONObject send(JSONObject jSend) throws Exception;
    public String sendStatus(JSONObject jSend);
}
