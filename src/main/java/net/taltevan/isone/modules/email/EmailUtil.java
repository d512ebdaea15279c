/*
 * Converts a stored mail-account JSON object into an EmailBean, and downloads a URL's body as
 * UTF-8 text. convertJSON2Bean throws an exception for the first missing required field, while
 * optional fields keep the bean's defaults when blank.
 */
package net.taltevan.isone.modules.email;

import java.io.InputStream;
import java.net.URL;

import net.taltevan.isone.modules.email.bean.EmailBean;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class EmailUtil {

    public static EmailBean convertJSON2Bean(JSONObject jMail) throws Exception {
        EmailBean mailBean = new EmailBean();
        // FromEmail, EmailLoginId, EmailPassword and EmailServerIP are required and checked in
        // that order after trimming, so the first blank one decides the error message.
        String from = jMail.optString("FromEmail").trim();                        //发件人邮箱帐号
        if (from == null || from.equals(""))
            throw new Exception("邮件系统出错，设置发件人地址出错。");
        mailBean.setForm(from);
        String loginId = jMail.optString("EmailLoginId").trim();                 //登陆帐号
        if (loginId == null || loginId.equals(""))
            throw new Exception("邮件系统出错，设置发件人登录帐号出错。");
        mailBean.setLoginId(loginId);
        String userPassword = jMail.optString("EmailPassword").trim();         //密码
        if (userPassword == null || userPassword.equals(""))
            throw new Exception("邮件系统出错，设置发件人密码出错。");
        mailBean.setUserPassword(userPassword);
        String mailServerIP = jMail.optString("EmailServerIP").trim();        //服务器IP
        if (mailServerIP == null || mailServerIP.equals(""))
            throw new Exception("邮件系统出错，设置发件人密码帐号出错。");
        mailBean.setMailServerIP(mailServerIP);
        String name = jMail.optString("Addresser").trim();                //邮件发送人
        // SmtpPort and FromName are set only when non-blank; tls is false when absent, and
        // Addresser is stored as name even when empty.
        String smtpPort =jMail.optString("SmtpPort");
        if(StringUtils.isNotBlank(smtpPort))
             mailBean.setSmtpPort(smtpPort);
        boolean tls =jMail.optBoolean("tls");
        mailBean.setTls(tls);
        String fromName =jMail.optString("FromName").trim();
        if(StringUtils.isNotBlank(fromName))
           mailBean.setFormName(fromName);
        mailBean.setName(name);
        return mailBean;
    }//end method


    public static String getUrlContent(String url) throws Exception {
        URL objUrl = new URL(url);

        // A positive content length from the response lets the body be read into an array of
        // exactly that size; an unknown length (-1) or 0 takes the chunked branch.
        int len = objUrl.openConnection().getContentLength();
        InputStream content = objUrl.openStream();
        System.out.println("connection html file ok............");

        //定义一个数组，长度和从服务器下载下来的文件的总长度len相等,
        if (len > 0) {
            byte[] obb = new byte[len];
            int alreadyRead = 0;
            try {
                // read may return fewer bytes than asked, so the loop continues until len bytes
                // have arrived; a stream that ends early yields an empty string.
                while (alreadyRead < len) {
                    int n = content.read(obb, alreadyRead, len - alreadyRead);
                    if (n == -1)
                        return "";
                    alreadyRead += n;
                }
            } finally {
                content.close();
            }

            return new String(obb, 0, obb.length, "UTF-8");
        } else {
            //长度未知时分块读取，缓冲区不够时扩容
            byte[] buf = new byte[2048];
            byte[] temp = new byte[2048];
            int n;
            int totallength = 0;
            try {
                while ((n = content.read(temp)) >= 0) {
                    // Each chunk is at most 2048 bytes, so growing to totallength + 4096 always
                    // fits it: with 2000 bytes held and 2048 more read, the buffer grows from 2048
                    // to 6096.
                    if (totallength + n > buf.length) {
                        byte[] tempbuf = new byte[buf.length];
                        System.arraycopy(buf, 0, tempbuf, 0, totallength);
                        buf = new byte[totallength + 4096];
                        System.arraycopy(tempbuf, 0, buf, 0, totallength);
                    }
                    System.arraycopy(temp, 0, buf, totallength, n);
                    totallength += n;
                }
            } finally {
                content.close();
            }
            return new String(buf, 0, totallength, "UTF-8");
        }
    }//end method
}
