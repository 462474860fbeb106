<%-- The tokens of the user identity shown (TokensBean), a tab of the object view: delete. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<p><h:outputText value="#{TokensBean.pageHelp}"/></p>
<h:form id="TokensForm">
  <ui:tableRowGroup id="tokens" rendered="#{TokensBean.loadTokens}" binding="#{TokensBean.tableRowGroup}"
      sourceData="#{TokensBean.tokens}" sourceVar="tokens" selected="#{TokensBean.select.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{TokensBean.select.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="User Identity"/></f:facet><h:outputText value="#{tokens.value.userName}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="delete" value="Delete" action="#{TokensBean.deleteToken}"/>
  <h:commandButton id="reload" value="Reload" action="#{TokensBean.reload}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
