<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="e" uri="http://www.calmeto.com/tags/emvc" %>
date=<e:formatDate value="date" pattern="yyyy-MM-dd"/>
number=<e:formatNumber value="amount" pattern="#,##0.00" roundingMode="HALF_UP"/>
plain=<e:formatNumber value="amount" pattern="#,##0.0"/>
if=<e:if test="flag">A</e:if><e:else>C</e:else>
elseif=<e:if test="!flag">X</e:if><e:elseif test="amount > 1">Y</e:elseif><e:else>Z</e:else>
iterator=<e:iterator list="users" var="u"><e:property value="%{u_status.index}:%{u.name}"/><e:if test="!u_status.last">,</e:if></e:iterator>
nested=<e:iterator list="users"><e:iterator list="users">-</e:iterator><e:property value="%{name}"/>;</e:iterator>
property=<e:property value="%{text}"/>
resource=<e:resource key="greeting"/>
eval=<e:eval expression="total = users.size() * 10"/><e:property value="%{total}"/>
