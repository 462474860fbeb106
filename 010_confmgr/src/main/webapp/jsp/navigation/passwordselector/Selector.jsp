<%-- Choosing the user identity or the application server of a new password cache entry ("newpasscacheentryselector"
     of NewPassword.jsp; PasswordsBean): the objects, browsed or searched, in the SelectorBody frame; Select
     takes the chosen one back to NewPassword.jsp, as does Back without one. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title><h:outputText value="#{PasswordsBean.windowTitle}"/></title></head>
<body>
<h:form id="SelectorForm">
  <h:commandButton id="back" value="Back" action="#{PasswordsBean.backAction}" immediate="true"/>
</h:form>
<iframe name="SelectorBody" width="100%" height="500" src="<h:outputText value="#{PasswordsBean.addAssignBodyUrl}"/>"></iframe>
</body>
</html>
</f:view>
