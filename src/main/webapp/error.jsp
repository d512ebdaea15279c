<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html><head><title>错误</title></head>
<body><p>请求无法处理。</p></body></html>
