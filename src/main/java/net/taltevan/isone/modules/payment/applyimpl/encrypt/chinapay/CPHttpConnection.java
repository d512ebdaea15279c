/*
 * Posts one message and keeps the raw reply bytes. sendMsg encodes msg with msgEncoding, can
 * prefix a zero-padded decimal length, gets its connection from openConnection so subclasses can
 * adjust it, and stores the body in receiveData. Results are reported as the status constants
 * rather than exceptions, and subclasses expose the stored body through getReceiveData. URL,
 * timeOut and receiveData are per-instance state, so concurrent sends on one object share the same
 * receiveData.
 */
package net.taltevan.isone.modules.payment.applyimpl.encrypt.chinapay;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * 与银联ChinaPay后台的HTTP(S)通信：POST报文，读取应答
 */
public abstract class CPHttpConnection {

    /** 发送成功 */
    public static final int SUCCESS = 1;
    /** 通信异常 */
    public static final int ERROR_IO = -1;
    /** 应答码不是200 */
    public static final int ERROR_HTTP_STATUS = -2;

    /**
     * Target address; subclasses must set it, because openConnection reads it directly.
     */
    protected String URL;
    /** 超时时间（毫秒） */
    protected String timeOut;
    /**
     * Reply body from the last successful sendMsg; null after any failure.
     */
    protected byte[] receiveData;
    /** 报文前的十进制长度头位数，0为不加长度头 */
    protected int lenType = 0;
    protected String msgEncoding = "GBK";

    public void setLenType(int lenType) {
        this.lenType = lenType;
    }

    public void setMsgEncoding(String msgEncoding) {
        this.msgEncoding = msgEncoding;
    }

    public abstract byte[] getReceiveData();

    /**
     * 建立连接，子类可设置https参数
     */
    protected HttpURLConnection openConnection() throws Exception {
        return (HttpURLConnection) new URL(URL).openConnection();
    }

    /**
     * POST报文，成功时返回1并保存应答内容
     */
    public int sendMsg(String msg) {
        // Cleared first so a failed send never leaves the previous reply visible.
        receiveData = null;
        HttpURLConnection conn = null;
        try {
            byte[] body = msg.getBytes(msgEncoding);
            // With lenType 4, a 37-byte body is sent as "0037" followed by the body; a length with
            // more digits than lenType is kept whole.
            if (lenType > 0) {
                String len = String.valueOf(body.length);
                while (len.length() < lenType) {
                    len = "0" + len;
                }
                byte[] withLen = new byte[len.length() + body.length];
                // The length digits are ASCII, so len.length() is also their byte count in GBK or
                // UTF-8.
                System.arraycopy(len.getBytes(msgEncoding), 0, withLen, 0, len.length());
                System.arraycopy(body, 0, withLen, len.length(), body.length);
                body = withLen;
            }
            int timeout = 60000;
            try {
                // A null or non-numeric timeOut falls back to 60000 ms, used for both connect and
                // read.
                timeout = Integer.parseInt(timeOut.trim());
            } catch (Exception e) {
                // 超时设置不是数字时使用默认值
            }
            conn = openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The charset named in the header is msgEncoding, the same one used to encode the
            // body.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + msgEncoding);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.flush();
            out.close();
            // Any status other than 200 returns -2 without reading the body.
            if (conn.getResponseCode() != 200) {
                return ERROR_HTTP_STATUS;
            }
            receiveData = IOUtils.toByteArray(conn.getInputStream());
            return SUCCESS;
        } catch (Exception e) {
            // Encoding, connection and read errors are printed and reported as -1; none are thrown
            // to the caller.
            e.printStackTrace();
            return ERROR_IO;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
