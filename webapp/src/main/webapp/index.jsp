<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>backend</p></body></html>
