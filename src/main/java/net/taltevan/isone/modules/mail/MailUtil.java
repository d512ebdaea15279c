/*
 * Turns a JSON mail description into a MailBean and fetches mail bodies from URLs. For the sender
 * address, login, password and server host, a blank JSON value is replaced by the system argument
 * of the same role under the col_MailAccount column, and a value that is still blank raises an
 * error naming that field. convertJSON2Bean calls getUrlContent when the JSON gives a bodyURL, and
 * SendMail.sendMail sends the bean it builds.
 */
package net.taltevan.isone.modules.mail;

import java.io.InputStream;
import java.net.URL;

import net.taltevan.isone.functions.sysargument.SysArgumentFunction;
import net.taltevan.isone.modules.mail.bean.MailBean;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class MailUtil {
    public  static String COLUMNID_MAILARGUMENT="col_MailAccount";

    public  static String FROM="FromEmail";

    public  static String SERVERIP="EmailServerIP";

    public  static String LOGINID="EmailLoginId";

    public  static String PASSWORD="EmailPassword";

    public static String ADDRESSER = "Addresser";
    /**
     * Requires toEmail and one of body or bodyURL; the other keys are optional. For example
     * {"toEmail":"x","body":"hi"} takes the sender, login, password, server and display name from
     * system arguments, sets no SMTP port, and leaves TLS off.
     */
    public static MailBean convertJSON2Bean(JSONObject jMail) throws Exception {
        MailBean mailBean = new MailBean();

        try {
            //发件人地址
            String from = jMail.optString("from").trim();
            // optString gives an empty string for a missing key, so an absent from and a blank
            // from both lead to the system-argument lookup.
            if (from == null || from.equals("")) {
                from = SysArgumentFunction.getSysArgument("", COLUMNID_MAILARGUMENT,FROM).getString("value").trim();
            }
            if (from == null || from.equals("")) {
                throw new Exception("邮件系统出错，设置发件人地址出错。");
            }

            mailBean.setForm(from);
        } catch (Exception e) {
            throw new Exception("邮件系统出错，设置发件人地址出错。");
        }

       //	收件人地址
		try
		{
			// getString throws when toEmail is absent, and the recipient has no system-argument
			// fallback.
			String to = jMail.getString("toEmail").trim();
			mailBean.setTo(to);
		}
		catch(Exception e) {throw new Exception("邮件系统出错，设置收件人地址出错。");}

        //	发件人登录账号
        try {
            String loginId = jMail.optString("loginId").trim();
            if(loginId == null || loginId.equals("")){
                loginId = SysArgumentFunction.getSysArgument("",COLUMNID_MAILARGUMENT,LOGINID).getString("value").trim();
            }
            if ( loginId == null ||  loginId.equals("") ) {
                throw new Exception("邮件系统出错，设置发件人登录帐号出错。");
            }

            mailBean.setLoginId(loginId);
        } catch (Exception e) {
            throw new Exception("邮件系统出错，设置发件人登录帐号出错。");
        }


        //	发件人密码
        try {
            String userPassword = jMail.optString("userPassword").trim();
            if( userPassword == null || userPassword.equals("")){
                userPassword = SysArgumentFunction.getSysArgument("",COLUMNID_MAILARGUMENT, PASSWORD).getString("value").trim();
            }

            if (userPassword == null  ||  userPassword.equals("") ) {
                throw new Exception("邮件系统出错，设置发件人密码出错。");

            }

            mailBean.setUserPassword(userPassword);
        } catch (Exception e) {
            throw new Exception("邮件系统出错，设置发件人密码出错。");
        }

        //	邮件服务器地址
        try {
            String mailServerIP = jMail.optString("mailServerIP").trim();
            if( mailServerIP == null || mailServerIP.equals("")){
                mailServerIP = SysArgumentFunction.getSysArgument("",COLUMNID_MAILARGUMENT,SERVERIP).getString("value").trim();
            }

            if (mailServerIP == null  ||  mailServerIP.equals("") ) {
                throw new Exception("邮件系统出错，设置发件人密码帐号出错。");

            }

            mailBean.setMailServerIP(mailServerIP);
        } catch (Exception e) {
            throw new Exception("邮件系统出错，设置邮件服务器地址出错。");
        }

        // This lookup sits outside any try block, so its exceptions reach the caller unchanged,
        // and a blank result is accepted.
        String name = jMail.optString("name").trim();
        if (name == null || name.equals("")) {
            name = SysArgumentFunction.getSysArgument("",COLUMNID_MAILARGUMENT,ADDRESSER).getString("value").trim();
        }
        // The port is copied untrimmed and only when it is non-blank; SendMail trims and parses
        // it.
        String smtpPort = jMail.optString("SmtpPort");
        if( StringUtils.isNotBlank(smtpPort)){
            mailBean.setSmtpPort(smtpPort);
        }
        // optBoolean yields false when tls is absent.
        boolean tls = jMail.optBoolean("tls");
        mailBean.setTls(tls);
        mailBean.setName(name);


        //	邮件主题
        String subject = jMail.optString("subject").trim();
        mailBean.setSubject(subject);

        //	邮件内容
        try {
            String body = "";
            // isNull is true for a missing key or a JSON null, and in that case the inline body is
            // required; only a fetched body is trimmed.
            if (jMail.isNull("bodyURL")) {
                body = jMail.getString("body");
            } else {
                body = getUrlContent(jMail.getString("bodyURL")).trim();
            }
            mailBean.setBody(body);
        } catch (Exception e) {
            throw new Exception("邮件系统出错，设置邮件内容出错。");
        }

        return mailBean;
    }
    /**
     * Reads a URL's content and decodes it as UTF-8, whatever charset the server declares. With a
     * positive Content-Length it fills an array of exactly that size; otherwise it reads 2048-byte
     * chunks into a growing buffer.
     */
    public static String getUrlContent(String url) throws Exception{
        URL objUrl = new URL(url);
        int len = objUrl.openConnection().getContentLength();
        // openStream opens its own connection, separate from the one that reported the length
        // above.
        InputStream content = objUrl.openStream();
        System.out.println("connection html file ok............");

        if (len>0) //有效长度
        {
            byte[] obb = new byte[len];
            int alreadyRead=0,n;
            try
            {
                while (alreadyRead<len)
                {
                  // A read may return fewer bytes than asked for, so the offset advances; with len
                  // 5000 and a first read of 2048, the next call asks for 2952.
                  n=content.read(obb,alreadyRead,len-alreadyRead);
                  // If the stream ends before len bytes arrive, an empty string is returned
                  // instead of the partial content.
                  if(n==-1) return "";
                  alreadyRead+=n;
                }
            }
            finally
            {
                content.close();
            }
            return new String(obb,0,len,"UTF-8");  //返回UTF-8
        }
        else
        {
            byte[] buf= new byte[2048] ;

            int  n=0 ;
            // 读取整个页面内容，按需扩充缓冲区

            byte[] temp = new byte[2048];

            int totallength = 0;
            try
            {
                while ((n = content.read( temp )) >= 0 )
                {
                    // Growth step: with 2048 bytes held and a 2048-byte chunk arriving, the buffer
                    // becomes 2048+4096 = 6144 bytes. A chunk is at most 2048 bytes, so the new
                    // size always holds it.
                    if( totallength+n > buf.length ) {
                        byte[] tempbuf = new byte[buf.length];
                        System.arraycopy(buf, 0, tempbuf, 0, totallength);
                        buf = new byte[totallength+4096];
                        System.arraycopy(tempbuf, 0, buf, 0, totallength);
                    }
                    System.arraycopy(temp, 0, buf, totallength, n);
                    totallength += n;
                }
            }
            finally
            {
                content.close();
            }
            return new String(buf,0,totallength,"UTF-8");
        }
    }
}
