<%@ page contentType="application/json;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
    import="net.taltevan.isone.open.OpenRouter" %><%
    // Open API entry: every call (app_key, access_token, timestamp, method, param_json, sign, ...)
    // goes through OpenRouter, which checks it, runs the method's service and gives the reply.
    out.print(OpenRouter.router(request));
%>
