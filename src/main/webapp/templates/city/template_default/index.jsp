<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="is" uri="/isone" %>
<is:extends name="/templates/layout.jsp"><is:override name="body"><p>${template.path}</p><p>${real_mid}</p></is:override></is:extends>
