<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="e" uri="http://www.calmeto.com/tags/emvc" %>
direct=<e:if test="_request.getParameter('p') == 'yes'">on</e:if><e:else>off</e:else>
