/*
 * Sends SMS by writing text messages to an ActiveMQ queue through Spring's JmsTemplate. The
 * connection factory, template, destination and msgid counter are static, so every instance shares
 * them. send holds the class lock while it reconfigures them with this instance's url, userName,
 * password and queue and then sends. Because of that, two instances with different settings never
 * interleave their sends. sendMsg writes one pipe-delimited message per non-blank phone number and
 * returns either 0 or -226, which sendStatus reports as text.
 */
package net.taltevan.isone.modules.sms.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import net.taltevan.isone.commons.DateUtil;
import net.taltevan.isone.modules.sms.ISmsInterface;
import net.taltevan.isone.modules.sms.SmsUtil;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.spring.ActiveMQConnectionFactory;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class WisdomService implements ISmsInterface {

    /**
     * Created on first use and reconfigured by every send, so the last caller's settings stay in
     * these objects afterwards.
     */
    static ActiveMQConnectionFactory connectionFactory;
    static JmsTemplate template;
    static Destination destination;
    /**
     * Only its remainder modulo 1000000 reaches a message id, so ids repeat every million messages
     * on the same date.
     */
    public static long msgid = 0;

    private JSONObject jparams;

    public void initInterfaceParams(JSONObject jparams) throws Exception {
        this.jparams = jparams;
    }

    public int send(JSONObject jMsg) throws Exception {
        // The lock spans configuration and sending. If the lock covered only configuration,
        // another instance could swap the broker or queue between setup and send.
        synchronized (WisdomService.class) {
        if (connectionFactory == null) {
            connectionFactory  = new ActiveMQConnectionFactory();
        }
        String url = jparams.optString("url");
        String userName = jparams.optString("userName");
        String password = jparams.optString("password");
        String queue = jparams.optString("queue");  //队列名称

        connectionFactory.setBrokerURL(url);  //接口地址
        connectionFactory.setUserName(userName);  //帐号
        connectionFactory.setPassword(password);          //密码

        if (template == null) {
            template = new JmsTemplate();
        }
        template.setConnectionFactory(connectionFactory);

        // A new destination object is built on every send from this instance's queue name.
        destination = new ActiveMQQueue(queue);
        String mobiles = jMsg.optString("phone");// 号码 以逗号隔开
        String message = jMsg.optString("message"); // 短信内容

        // An exception from splitting propagates out of send; leaving the synchronized block
        // releases the lock.
        String[] contents = SmsUtil.getContents(message, jparams);

        int result = 0;
        for (String msg : contents) {
            result = sendMsg(template, destination, mobiles, msg);
            if (result != 0) {
                break;
            }
        }

        return result;
        }
    }

    /**
     * Returns 0 even when no number is non-blank. Any exception becomes -226, and messages already
     * queued for earlier numbers stay queued.
     */
    public int sendMsg(JmsTemplate template, Destination destination, String mobiles, String content) throws java.rmi.RemoteException {
        int result = 0;
        try {
            // dt is the current date as the digits yyyyMMdd, read as an int.
            String dtstr = DateUtil.getStringDate(new Date(), "yyyyMMdd");
            int dt = Integer.parseInt(dtstr);


            String[] mobile = mobiles.split(",");
            for (int i = 0; i < mobile.length; i++) {
                if (StringUtils.isNotBlank(mobile[i])) {
                    long msgid1;
                    // The class lock is reentrant, so this inner block does not deadlock when
                    // sendMsg is called from send. It also guards msgid when sendMsg is called
                    // directly.
                    synchronized (WisdomService.class) {
                        msgid1 = (msgid++) % 1000000;
                    }
                    // For counter value 42 the id is dt followed by "000042". The content is
                    // inserted as it is, between the "|!Msg||" and "|!BusinessType||" markers.
                    final String msg = "MsgID||" + dt + String.format("%06d", msgid1) + "|!DestNo||" + mobile[i] + "|!Msg||" + content + "|!BusinessType|| ";
                    // The anonymous creator captures the final msg, which is why msg is declared
                    // final.
                    template.send(destination, new MessageCreator() {
                        public Message createMessage(Session session) throws JMSException {
                            return session.createTextMessage(msg);
                        }
                    });
                }
            }

        } catch (Exception e) {
            result = -226;
            e.printStackTrace();
        }

        return result;
    }

    private int balance(String url, int port, String serviceType) throws java.rmi.RemoteException {
        int result = 0;
        return result;
    }

    /**
     * Sends nothing and always returns false.
     */
    public boolean sendGroup(JSONArray jMsgs) throws Exception {
        return false;
    }

    /**
     * Always returns 0.
     */
    public long money() throws Exception {
        return 0L;
    }

    /**
     * -226 is the code sendMsg returns when any exception occurs. The default case puts the
     * unknown code into the text.
     */
    public String sendStatus(int state) {
        String msg = "未知错误";
        switch (state) {
            case 0:
                msg = "提交成功";
                break;
            case -226:
                msg = " 程序出现异常，可能是帐号配置问题或者网络不通产生";
                break;
            default:
                msg = "未知错误,错误码是" + state;
                break;
        }
        return msg;
    }

    public List<Map> getSms() {
        return null;
    }

}
