<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="e" uri="http://www.calmeto.com/tags/emvc" %>
<e:textfield name="username" value="defaultName" class="inp"/>
<e:select name="city" list="cities" listKey="id" listValue="name"/>
<e:radiolist name="city" list="cities" listKey="id" listValue="name"/>
<e:checkbox name="agree" value="'yes'"/>
<e:checkboxlist name="fruit" list="fruits"/>
<e:token/>
