<%@ page contentType="text/html; charset=UTF-8" %>user=${user.name};message=${actionMessage[0]}
