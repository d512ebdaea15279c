/*
 * Proxies a verification-code image from a remote service to the browser. The "com" parameter and
 * a configured key form a GET URL on the configured host, or on the default host. The JSESSIONID
 * from the reply's Set-Cookie header goes back to the client as the "logisticsSessionid" cookie.
 * The reply body is decoded and re-sent as PNG. Each request builds its own HTTP client, which the
 * finally block shuts down.
 */
package net.taltevan.logistics;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.cookie.CookieService;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogisticsVerifyCode extends HttpServlet {
    /**
     * POST takes the same path as GET, so a form post gets the same image.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // These three headers keep browsers and proxies from caching the image, so each load shows
        // a new code.
        response.setHeader("Pragma", "No-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setDateHeader("Expires", 0);
        response.setContentType("image/png");

        String com = request.getParameter("com");

        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
        String id=SysArgumentUtil.getSysArgumentStringValue("head_merchant","col_sysargument","kuaidiKey");
        // A null or empty configured URL falls back to the default host.
        String host=StringUtils.defaultIfEmpty(SysArgumentUtil.getSysArgumentStringValue("head_merchant","col_sysargument","kuaidiUrl"),"http://api.kuaidi100.com");
        String url=host+"/verifyCode?id="+id+"&com="+(com==null?null:URLEncoder.encode(com,"UTF-8"));

        HttpGet httpget = new HttpGet(url);
        httpget.setHeader("Cache-Control","max-age=0");

        HttpResponse res = httpclient.execute(httpget);

        Header[] headers=res.getAllHeaders();
        String cookie=null;
        // If several Set-Cookie headers arrive, only the last one is kept, because each match
        // overwrites cookie.
        for(Header h:headers){
            if("set-cookie".equalsIgnoreCase(h.getName()))
            {
                cookie=h.getValue();

            }
        }
        // pass the remote JSESSIONID on to the client so the code can be verified later
        String s=null;
        if(cookie!=null){
            for(StringTokenizer tz=new StringTokenizer(cookie,";");tz.hasMoreTokens();){
                s=tz.nextToken().trim();
                // Only tokens of exactly name=value count; a value that itself contains '=' splits
                // into more than two parts and is skipped.
                String[] array=s.split("=");
                if(array.length==2 && "JSESSIONID".equalsIgnoreCase(array[0])){
                    // If adding the cookie fails, the error is printed and the image is still
                    // sent.
                    try {
                        CookieService.addCookie("logisticsSessionid", array[1], response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        HttpEntity entity = res.getEntity();

        InputStream inputStream = entity.getContent();
        BufferedImage image = ImageIO.read(inputStream);
        // The upstream image is decoded and then written to the client re-encoded as PNG.
        ImageIO.write(image, "png", response.getOutputStream());

        if (!httpget.isAborted()) {
            httpget.abort();
        }
        } finally {
            // The connection manager is shut down even when execute, decoding or writing throws.
            httpclient.getConnectionManager().shutdown();
        }

    }


}
