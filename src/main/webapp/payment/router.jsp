<%@ page contentType="text/plain;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
    import="net.taltevan.isone.modules.payment.PaymentUtil" %><%
    // Entry of the banks' return and notify calls: the pay record named in the call is handed to
    // its payment's gateway (getFromBank), and the bank gets the gateway's answer ("" when taken).
    out.print(PaymentUtil.getFromBank(request));
%>
