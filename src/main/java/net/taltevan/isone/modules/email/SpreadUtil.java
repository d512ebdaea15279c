/*
 * Builds a SpreadBean from a spread-mail account JSON object, and fetches a URL's body as UTF-8
 * text, reading it the same way as EmailUtil.getUrlContent.
 */
package net.taltevan.isone.modules.email;

import java.io.InputStream;
import java.net.URL;

import net.taltevan.isone.modules.email.bean.spread.SpreadBean;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class SpreadUtil {

    public static SpreadBean convertJSON2Bean(JSONObject jMail) throws Exception {

        SpreadBean mailBean = new SpreadBean();
        // from, loginEmail and password are required and checked in that order after trimming;
        // unlike EmailUtil there is no server address or port, and fromName is set only when
        // non-blank.
        String  from = jMail.optString("from").trim();
        if (from == null || from.equals(""))
            throw new Exception("邮件系统出错，设置发件人地址出错。");
        mailBean.setFrom(from);
        String loginEmail = jMail.optString("loginEmail").trim() ;
        if (loginEmail == null || loginEmail.equals(""))
            throw new Exception("邮件系统出错，设置发件人登录帐号出错。");
        mailBean.setLoginEmail(loginEmail);
        String  password =jMail.optString("password").trim();
        if (password == null || password.equals(""))
            throw new Exception("邮件系统出错，设置发件人密码出错。");
        mailBean.setPassword(password);

        String  fromName =jMail.optString("fromName").trim();
        if(StringUtils.isNotBlank(fromName))
            mailBean.setFromName(fromName);
        return mailBean ;
    }

    public static String getUrlContent(String url) throws Exception {
        URL objUrl = new URL(url);

        // A positive content length leads to a single exact-size read loop; an unknown length
        // falls back to 2048-byte chunks.
        int len = objUrl.openConnection().getContentLength();
        InputStream content = objUrl.openStream();
        System.out.println("connection html file ok............");

        //定义一个数组，长度和从服务器下载下来的文件的总长度len相等,
        if (len > 0) {
            byte[] obb = new byte[len];
            int alreadyRead = 0;
            try {
                // The loop repeats because read can return fewer bytes than requested; an early
                // end of stream returns an empty string.
                while (alreadyRead < len) {
                    int n = content.read(obb, alreadyRead, len - alreadyRead);
                    if (n == -1)
                        return "";
                    alreadyRead += n;
                }
            } finally {
                // The stream is closed on every path out of the loop, including the early
                // empty-string return.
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
                    // Growing to totallength + 4096 always covers a chunk of at most 2048 bytes:
                    // holding 1500 bytes and reading 1000 gives 2500 > 2048, so the buffer becomes
                    // 5596.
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
