<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="e" uri="http://www.calmeto.com/tags/emvc" %>
<html><body>
<p>hello <e:if test="_request.getParameter('name') != null"><e:property value="%{_request.getParameter('name')}"/></e:if><e:else>guest</e:else></p>
<p>today <e:formatDate value="new java.util.Date()" pattern="yyyy-MM-dd"/></p>
<form method="post" action="hello.do">
<e:textfield name="name" class="field"/>
<e:token/>
</form>
</body></html>
