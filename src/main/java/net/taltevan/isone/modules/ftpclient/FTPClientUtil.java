/*
 * Keeps one FTPClient per instance: getFTPClient builds it from the values given through the
 * setters and caches it in ftpClient once login and setup succeed. uploadFile and downloadFile
 * each fetch that client, change to the given directory and then transfer, so the directory is
 * chosen afresh on every call. closeConnect clears the field, which makes the next transfer open a
 * new connection.
 */
package net.taltevan.isone.modules.ftpclient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Wraps commons-net's FTPClient for one FTP host, in the manner of SFTPClientUtil. The connection
 * is opened on first use and kept until closeConnect, or until a transfer with autoClose ends.
 */
public class FTPClientUtil {

    private static Log log = LogFactory.getLog(FTPClientUtil.class);
    private FTPClient ftpClient;
    // 主机IP地址
    private String host;
    // 端口
    private int port = 21;
    // 账号
    private String username;
    // 密码
    private String password;
    // 是否二进制传输, false 为文本(ASCII)传输
    private boolean binaryTransfer = true;
    // 是否被动模式
    private boolean passiveMode = true;
    // 控制连接的编码
    private String encoding = "utf-8";
    // ftp client 请求超时时间,防止卡死 30秒
    private int clientTimeout = 30000;

    private FTPClient getFTPClient() throws Exception {
        // A cached client is reused only while still connected; otherwise a new one is built and
        // the old reference is overwritten.
        if (ftpClient != null && ftpClient.isConnected()) {
            return ftpClient;
        }
        FTPClient client = new FTPClient();
        // Set before connect so the control connection uses this encoding from the first reply
        // onward.
        client.setControlEncoding(encoding);
        client.setConnectTimeout(clientTimeout);
        // All three limits share clientTimeout, in milliseconds: 30000 by default, so a silent
        // server fails after 30 seconds.
        client.setDefaultTimeout(clientTimeout);
        client.setDataTimeout(clientTimeout);
        try {
            client.connect(host, port);
            // connect returns once the socket is open; the server's greeting reply code tells
            // whether it accepts the session.
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                throw new Exception("ftp server refused connection, reply=" + client.getReplyString());
            }
            if (!client.login(username, password)) {
                throw new Exception("ftp login failed, reply=" + client.getReplyString());
            }
            client.setFileType(binaryTransfer ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
            if (passiveMode) {
                client.enterLocalPassiveMode();
            } else {
                client.enterLocalActiveMode();
            }
            // Cached only here, after every step passed, so a half set-up client is never reused.
            ftpClient = client;
            return client;
        } catch (Exception e) {
            // Drops the socket of the failed attempt; ftpClient keeps its previous value.
            if (client.isConnected()) {
                client.disconnect();
            }
            log.error("ftp connect error:" + e.getMessage());
            throw new Exception("connect error:" + e.getMessage(), e);
        }
    }

    /**
     * Stores the stream under fileName in uploadDirectory. Failures are logged and returned as
     * false, never thrown. On failure the connection is closed whatever autoClose says.
     */
    public boolean uploadFile(String uploadDirectory, String fileName, InputStream input, boolean autoClose) {
        boolean flag = false;
        try {
            FTPClient client = getFTPClient();
            if (!client.changeWorkingDirectory(uploadDirectory)) {
                throw new Exception("no such directory:" + uploadDirectory);
            }
            // This method never closes input; the caller must close it.
            flag = client.storeFile(fileName, input);
            if (!flag) {
                log.error("ftp upload failed, reply=" + client.getReplyString());
                // Closing after a failed transfer makes the next call reconnect; with autoClose
                // also true, the second closeConnect in finally finds ftpClient null and returns
                // at once.
                closeConnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("ftp upload error:" + e.getMessage());
            closeConnect();
        } finally {
            if (autoClose) {
                closeConnect();
            }
        }
        return flag;
    }

    /**
     * Holds the whole remote file in memory. Unlike uploadFile, this rethrows on failure.
     */
    public byte[] downloadFile(String downloadDirectory, String downloadFile, boolean autoClose) throws Exception {
        try {
            FTPClient client = getFTPClient();
            if (!client.changeWorkingDirectory(downloadDirectory)) {
                throw new Exception("no such directory:" + downloadDirectory);
            }
            // The whole file is buffered in memory, so its size is bounded by the heap.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if (!client.retrieveFile(downloadFile, outputStream)) {
                throw new Exception("ftp download failed, reply=" + client.getReplyString());
            }
            return outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("ftp downloadFileByte error:" + e.getMessage());
            closeConnect();
            // Rethrown with the cause kept, after the connection is closed, so the next call
            // reconnects.
            throw new Exception("下载异常:" + e.getMessage(), e);
        } finally {
            if (autoClose) {
                closeConnect();
            }
        }
    }

    /**
     * Logs out and disconnects; does nothing when no connection is open.
     */
    public void closeConnect() {
        if (ftpClient == null) {
            return;
        }
        // Logout and disconnect are tried separately, so a failed logout still lets the socket
        // close, and neither error escapes.
        try {
            if (ftpClient.isConnected()) {
                ftpClient.logout();
            }
        } catch (Exception e) {
            log.error("ftp logout error:" + e.getMessage());
        }
        try {
            if (ftpClient.isConnected()) {
                ftpClient.disconnect();
            }
        } catch (Exception e) {
            log.error("ftp disconnect error:" + e.getMessage());
        }
        ftpClient = null;
    }

    /**
     * Setters only store values; an open connection keeps the settings it was made with until
     * closeConnect.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setBinaryTransfer(boolean binaryTransfer) {
        this.binaryTransfer = binaryTransfer;
    }

    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setClientTimeout(int clientTimeout) {
        this.clientTimeout = clientTimeout;
    }
}
