<%-- The users the LDAP search of the application shown finds (LdapSearchBean.previewResultUsers,
     "previewldapsearchresult" of its Users tab). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h3><h:outputText value="#{LdapSearchBean.appName}"/></h3>
<h:form id="PreviewForm">
  <ui:tableRowGroup id="users" binding="#{LdapSearchBean.previewResultGroup}" sourceData="#{LdapSearchBean.previewResultUsers}"
      sourceVar="users" border="1">
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{users.value.uiName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{users.value.uiLocation}"/></h:column>
  </ui:tableRowGroup>
</h:form>
<h:outputLink value="Users.jsp"><h:outputText value="Back"/></h:outputLink>
</body>
</html>
</f:view>
