/*
 * Uploads and downloads files over SFTP for one host set through the setters, opening a JSch
 * session and sftp channel lazily for each thread. getChannelSftp reuses the calling thread's
 * channel while it is connected. Otherwise it builds a new session from host, port, username,
 * password and clientTimeout, and stores the session, channel and ChannelSftp in three
 * ThreadLocals. Each transfer method changes to the given remote directory, transfers, and calls
 * closeChannel on failure or when autoClose is true; with autoClose false the connection stays
 * open for the thread's next call. Settings must be in place before a thread's first transfer,
 * because a connected session is reused and later changes reach only new sessions.
 */
package net.taltevan.isone.modules.ftpclient;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps JSch for one SFTP host. Each thread that uses this instance keeps its own session and
 * channel, so closeChannel disconnects the calling thread's connection.
 */
public class SFTPClientUtil {

    private static Log log = LogFactory.getLog(SFTPClientUtil.class);
    /**
     * The client handed to callers. Once connected it is the same object as the one in the channel
     * ThreadLocal below, typed here as ChannelSftp.
     */
    private ThreadLocal<ChannelSftp> sftpClientThreadLocal = new ThreadLocal<ChannelSftp>();
    // 主机IP地址
    private String host;
    // 端口
    private int port;
    // 账号
    private String username;
    // 密码
    private String password;
    // ftp/sftp client 请求超时时间,防止卡死 30秒
    private int clientTimeout = 30000;

    /**
     * Kept per thread beside the channel so that closeChannel can tear down the session that
     * opened it.
     */
    private ThreadLocal<Session> sshSessionThreadLocal = new ThreadLocal<Session>();
    private ThreadLocal<Channel> channelThreadLocal = new ThreadLocal<Channel>();

    private ChannelSftp getChannelSftp() throws Exception {
        if (sftpClientThreadLocal.get() != null && sftpClientThreadLocal.get().isConnected()) {
            return sftpClientThreadLocal.get();
        }
        try {
            JSch jsch = new JSch();
            // Host keys are read from the running user's ~/.ssh/known_hosts. Because
            // StrictHostKeyChecking is set to yes below, connect fails unless this host's key is
            // already listed there.
            jsch.setKnownHosts(new File(new File(System.getProperty("user.home"), ".ssh"), "known_hosts").getPath());
            jsch.getSession(username, host, port);
            Session sshSession = jsch.getSession(username, host, port);
            // The session is stored before connecting so that closeChannel in the catch block can
            // disconnect it if connect or the channel setup fails. The channel is stored before
            // its connect for the same reason.
            sshSessionThreadLocal.set(sshSession);
            sshSession.setPassword(password);
            Properties sshConfig = new Properties();
            sshConfig.put("StrictHostKeyChecking", "yes");
            sshSession.setConfig(sshConfig);
            // 设置超时时间
            sshSession.setTimeout(this.clientTimeout);
            // Connects using the timeout set just above: clientTimeout milliseconds, 30000 unless
            // changed.
            sshSession.connect();
            Channel channel = sshSession.openChannel("sftp");
            channelThreadLocal.set(channel);
            channel.connect();
            ChannelSftp sftp = (ChannelSftp) channel;
            sftpClientThreadLocal.set(sftp);
            System.out.println("--------------------------------Connected to " + host + ".");
            return sftp;
        } catch (Exception e) {
            // Partial setup is torn down first, then the error is rethrown wrapped, so callers see
            // a failed connect as an exception and never get a null channel.
            closeChannel();
            log.error("sftp connect error:" + e.getMessage());
            throw new Exception("connect error:" + e.getMessage(), e);
        }
    }

    /**
     * Copies the local file at uploadFile into uploadDirectory under its own name, so /tmp/a.csv
     * becomes a.csv there. Failures, connect errors included, are logged and returned as false
     * rather than thrown.
     */
    public boolean uploadFile(String uploadDirectory, String uploadFile, boolean autoClose) {
        boolean flag = false;
        try {
            ChannelSftp sftp = getChannelSftp();
            sftp.cd(uploadDirectory);
            File file = new File(uploadFile);
            try (FileInputStream in = new FileInputStream(file)) {
                sftp.put(in, file.getName());
            }
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("sftp upload error:" + e.getMessage());
            try {
                // On failure the thread's connection is closed even when autoClose is false; the
                // finally block may then close it a second time.
                closeChannel();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            if (autoClose) {
                try {
                    closeChannel();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * Fetches downloadFile from downloadDirectory into the local path saveFile, creating or
     * overwriting it. Like uploadFile, it reports failure by returning false rather than by
     * throwing.
     */
    public boolean downloadFile(String downloadDirectory, String downloadFile, String saveFile, boolean autoClose) throws Exception {
        boolean flag = false;
        try {
            ChannelSftp sftp = getChannelSftp();
            sftp.cd(downloadDirectory);
            File file = new File(saveFile);
            try (FileOutputStream out = new FileOutputStream(file)) {
                sftp.get(downloadFile, out);
            }
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("sftp upload error:" + e.getMessage());
            try {
                closeChannel();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            if (autoClose) {
                try {
                    closeChannel();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return flag;
    }

    /**
     * Reads downloadFile fully into memory and returns its bytes. Unlike the file-saving overload,
     * it closes the connection and rethrows any failure wrapped in a new Exception, so a failed
     * transfer never returns null.
     */
    public byte[] downloadFile(String downloadDirectory, String downloadFile, boolean autoClose) throws Exception {
        byte[] bytes = null;
        try {
            ChannelSftp sftp = getChannelSftp();
            sftp.cd(downloadDirectory);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            sftp.get(downloadFile, outputStream);
            bytes = outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            log.error("sftp downloadFileByte error:" + e.getMessage());
            try {
                closeChannel();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            throw new Exception("下载异常:" + e.getMessage(), e);
        } finally {
            if (autoClose) {
                try {
                    closeChannel();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return bytes;
    }


    /**
     * Disconnects the calling thread's channel before its session. Either one may be null if this
     * thread has opened no connection yet.
     */
    public void closeChannel() throws Exception {
        // Neither ThreadLocal is cleared, so later calls find the disconnected objects and rely on
        // the isConnected check in getChannelSftp to reconnect.
        Channel channel = channelThreadLocal.get();
        Session sshSession = sshSessionThreadLocal.get();
        if (channel != null) {
            // The channel is closed first, then the session, so the sftp subsystem ends before the
            // transport it runs over.
            channel.disconnect();
        }
        if (sshSession != null) {
            sshSession.disconnect();
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getClientTimeout() {
        return clientTimeout;
    }

    public void setClientTimeout(int clientTimeout) {
        this.clientTimeout = clientTimeout;
    }
}
