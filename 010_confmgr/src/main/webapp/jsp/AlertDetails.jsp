<%-- The cause of the error the sign-in page told of (LoginBean.details). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body><pre><h:outputText value="#{LoginBean.details}"/></pre></body>
</html>
</f:view>
