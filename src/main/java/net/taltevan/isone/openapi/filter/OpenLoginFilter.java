/*
 * Servlet filter that hands a request on when doInclude returns false, doExclude returns true, or
 * a front-end user is already logged in. Otherwise it reads the merchant's login service setting.
 * Under mode 1, with no userId in the session, it redirects the browser to a configured
 * check-login URL. Before redirecting it stores the check time and the full current URL in the
 * session, then sends an encrypted JSON code with a random iv. Every other case continues down the
 * chain.
 */
package net.taltevan.isone.openapi.filter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.taltevan.encryption.EncryptUtils;
import net.taltevan.isone.base.IsoneBaseEngine;
import net.taltevan.isone.filter.AbstractExcludeUrlFilter;
import net.taltevan.isone.modules.IsoneModulesEngine;
import net.taltevan.isone.modules.sysargument.SysArgumentUtil;
import net.taltevan.isone.modules.user.LoginSessionUtils;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * 未登录时按配置跳转到统一登录服务检查登录状态
 */
public class OpenLoginFilter extends AbstractExcludeUrlFilter {
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        try {
            HttpServletRequest req = (HttpServletRequest) request;
            HttpServletResponse res = (HttpServletResponse) response;
            // Both checks come from the base class, and either one ends this filter's work with
            // the request passed on unchanged.
            if (!doInclude(request, response, chain)) {
                chain.doFilter(request, response);
                return;
            }
            if (doExclude(request, response, chain)) {
                chain.doFilter(request, response);
                return;
            }
            // A logged-in front-end user needs no check, so the chain continues before any
            // settings are read.
            String userId = LoginSessionUtils.getFrontendLoginUserId((HttpServletRequest) request);
            if (!StringUtils.isBlank(userId)) {
                chain.doFilter(request, response);
                return;
            }
            // The session's userId value is read without removing it; it only matters under mode 1
            // below.
            userId = IsoneBaseEngine.sessionService.getSessionValueNotRemove("userId", (HttpServletRequest) request);
            JSONObject jArgument = IsoneModulesEngine.sysArgumentService.getSysArgument("head_merchant",
                    "col_sysargument_loginservice");
            JSONObject jArgumentValues = SysArgumentUtil.getValues(jArgument);
            // A blank or missing mode leaves 0, which skips the login check; a non-numeric mode
            // makes parseLong throw NumberFormatException, which the RuntimeException clause
            // rethrows.
            long mode = 0L;
            if (StringUtils.isNotBlank(SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "mode"))) {
                mode = Long.parseLong(SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "mode"));
            }
            // mode为1时启用统一登录检查
            if (mode == 1L && StringUtils.isBlank(userId)) {
                String is1AppId = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "is1AppId");
                String is1AppKey = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "is1AppKey");
                String is1AppServerUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "is1AppServerUrl");
                String is1AppCallBack = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "is1AppCallBack");
                String is1CheckLoginUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "is1CheckLoginUrl");
                String onNotifyUrl = SysArgumentUtil.getSysArgumentStringValue(jArgumentValues, "onNotifyUrl");
                // is1CheckLoginUrl and onNotifyUrl are not part of this test; only these four
                // settings decide between redirecting and refusing.
                if (!StringUtils.isBlank(is1AppId) && !StringUtils.isBlank(is1AppKey)
                        && !StringUtils.isBlank(is1AppServerUrl) && !StringUtils.isBlank(is1AppCallBack)) {
                    String callback_url = request.getParameter("returnUrl");
                    if (StringUtils.isBlank(callback_url)) {
                        callback_url = req.getHeader("referer");
                    }
                    // Millisecond timestamp of this redirect, kept in the session under
                    // checkloginTime.
                    IsoneBaseEngine.sessionService.addSessionValue("checkloginTime", "" + System.currentTimeMillis(),
                            req, res);
                    // 记录当前请求地址，登录检查后回跳
                    StringBuffer uri = req.getRequestURL();
                    // Appending the query string keeps the parameters in the stored URL, e.g. a
                    // request URL ending in /list with query page=2 is stored ending in
                    // /list?page=2.
                    if (StringUtils.isNotBlank(req.getQueryString())) {
                        uri.append("?" + req.getQueryString());
                    }
                    IsoneBaseEngine.sessionService.addSessionValue("callback_url", uri.toString(), req, res);
                    String sessionId = IsoneBaseEngine.sessionService.getSessionId((HttpServletRequest) request);
                    // The payload ties the app id to this session's id together with the callback
                    // and notify settings, and it leaves only in encrypted form.
                    JSONObject jCode = new JSONObject();
                    jCode.put("is1AppId", is1AppId);
                    jCode.put("sessionId", sessionId);
                    jCode.put("is1AppCallBack", is1AppCallBack);
                    jCode.put("onNotifyUrl", onNotifyUrl);
                    // 用appKey做3DES加密，iv随请求一起传递
                    String iv = RandomStringUtils.randomAlphanumeric(8);
                    byte[] ivBytes = iv.getBytes("utf-8");
                    byte[] codeBytes = EncryptUtils.encryptDes3(is1AppKey.getBytes("utf-8"),
                            jCode.toString().getBytes("utf-8"), ivBytes);
                    // Hex turns each ciphertext byte into two characters that need no URL
                    // escaping, so 24 bytes become 48 characters.
                    String code = Hex.encodeHexString(codeBytes);
                    ((HttpServletResponse) response)
                            .sendRedirect(is1CheckLoginUrl + "?is1AppId=" + is1AppId + "&code=" + code + "&iv=" + iv);
                    return;
                }
                // Mode 1 with any of the four required settings blank ends the request here with a
                // plain-text message, no redirect and no chain call.
                PrintWriter out = res.getWriter();
                out.print("openAppId授权失败，请求被终止");
                return;
            }
            // Reached when mode is not 1 or the session already holds a userId.
            chain.doFilter(req, res);
        } catch (IOException e) {
            throw e;
        } catch (ServletException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
