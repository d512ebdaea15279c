<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="is" uri="/isone" %><!DOCTYPE html>
<%-- Layout of the default templates: pages extend it and override its blocks. --%>
<html>
<head><title><is:block name="title">isone</is:block></title></head>
<body><is:block name="body"></is:block></body>
</html>
