/* Stand-in for the 21CN SMS MT API (not served by Maven Central): only the members this project calls. */
package com._21cn.sms.mt.mtapi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;

/**
 * Submits one message to the SMS gateway over TCP: a line of URL-encoded fields (in the message's
 * charset) out, a line back whose result code 0 means the gateway took it.
 */
public class SubmitBean {
    public boolean submit(SubmitMessage msg, String host, int port) throws Exception {
        String cs = msg.getMsgFormat() == null || msg.getMsgFormat().isEmpty() ? "GBK" : msg.getMsgFormat();
        String[][] fields = {{"region", msg.getRegion()}, {"serviceId", msg.getServiceId()}, {"spId", msg.getSpId()},
                {"srcTermId", msg.getSrcTermId()}, {"desTermId", msg.getDesTermId()}, {"feeTermId", msg.getFeeTermId()},
                {"msgFormat", cs}, {"msgContent", msg.getMsgContent()}};
        StringBuilder line = new StringBuilder();
        for (String[] f : fields) {
            if (line.length() > 0) line.append('&');
            line.append(f[0]).append('=').append(URLEncoder.encode(f[1] == null ? "" : f[1], cs));
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            out.write(line.append("\r\n").toString().getBytes("US-ASCII"));
            out.flush();
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine();
            return reply != null && reply.trim().split("[ &=]")[0].equals("0");
        }
    }
}
