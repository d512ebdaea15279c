/*
 * Stand-in for the kuaidi100 parcel-tracking server at /kuaidi100/ (sysarg kuaidiUrl, e.g.
 * http://127.0.0.1:9090/kuaidi100). GET /kuaidi100/verifyCode answers a JPEG image of a new four-digit code and a new
 * JSESSIONID cookie, and keeps the code for that session. Waybills are put in with POST /kuaidi100/waybills {"com",
 * "nu","data":[{"time","context"},...]}; GET /kuaidi100/waybills shows them and each session's code. A query (a
 * courier's url, e.g. http://127.0.0.1:9090/kuaidi100/query?com=&nu=&valicode=&order=asc with the session's cookie)
 * answers the waybill's traces in time order as status "1", status "408" when valicode is not the code issued for that
 * session, and status "0" for a waybill it does not hold.
 */
package partners;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

class Kuaidi100 extends PartnerServer.Handler {

    final Map<String, JSONObject> waybills = new LinkedHashMap<String, JSONObject>();
    final Map<String, String> codes = new LinkedHashMap<String, String>();
    final SecureRandom random = new SecureRandom();

    public void handle(HttpExchange ex) throws IOException {
        if (!sub(ex).equals("verifyCode")) {
            super.handle(ex);
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        String code = String.valueOf(1000 + random.nextInt(9000));
        synchronized (this) {
            codes.put(session, code);
        }
        BufferedImage image = new BufferedImage(60, 22, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 22);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
        g.drawString(code, 10, 17);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
        ex.sendResponseHeaders(200, out.size());
        try (OutputStream body = ex.getResponseBody()) {
            out.writeTo(body);
        }
    }

    synchronized String answer(HttpExchange ex, String body) throws Exception {
        if (sub(ex).equals("waybills")) {
            if ("POST".equals(ex.getRequestMethod())) {
                JSONObject waybill = new JSONObject(body);
                waybills.put(waybill.getString("com") + "/" + waybill.getString("nu"), waybill);
            }
            return new JSONObject().put("waybills", waybills).put("sessions", codes).toString();
        }
        if (!sub(ex).equals("query")) {
            return null;
        }
        Map<String, String> form = PartnerServer.form(ex, body);
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        String session = cookie.replaceAll(".*JSESSIONID=([^;]*).*", "$1");
        String code = codes.get(session);
        if (code == null || !code.equals(form.get("valicode"))) {
            return new JSONObject().put("status", "408").put("message", "验证码错误").toString();
        }
        JSONObject waybill = waybills.get(form.get("com") + "/" + form.get("nu"));
        if (waybill == null) {
            return new JSONObject().put("status", "0").put("message", "没有运单" + form.get("nu") + "的信息").toString();
        }
        List<JSONObject> traces = new ArrayList<JSONObject>();
        JSONArray data = waybill.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            traces.add(data.getJSONObject(i));
        }
        Comparator<JSONObject> byTime = Comparator.comparing(t -> t.optString("time"));
        traces.sort("desc".equals(form.get("order")) ? byTime.reversed() : byTime);
        return new JSONObject().put("status", "1").put("message", "ok").put("com", form.get("com")).put("nu", form.get("nu"))
                .put("data", new JSONArray(traces)).toString();
    }
}
