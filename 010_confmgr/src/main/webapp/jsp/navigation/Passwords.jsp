<%-- The password cache (PasswordsBean), in the NavBody frame of the "cachePass" tab: search, new, edit, delete. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PasswordsForm">
  <h:inputText id="searchString" value="#{PasswordsBean.searchString}"/>
  <h:selectOneMenu id="searchModifier" value="#{PasswordsBean.searchModifier}">
    <f:selectItems value="#{PasswordsBean.searchModifiers}"/>
  </h:selectOneMenu>
  <h:commandButton id="search" value="Search" action="#{PasswordsBean.search}"/>
  <ui:tableRowGroup id="passwords" rendered="#{PasswordsBean.loadPasswords}" binding="#{PasswordsBean.tableRowGroup}"
      sourceData="#{PasswordsBean.passwords}" sourceVar="passwords" selected="#{PasswordsBean.select.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{PasswordsBean.select.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="User Identity"/></f:facet><h:outputText value="#{passwords.value.userName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Server"/></f:facet><h:outputText value="#{passwords.value.appServerName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Login"/></f:facet><h:outputText value="#{passwords.value.login}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{passwords.value.typeUI}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Scope"/></f:facet><h:outputText value="#{passwords.value.scopeUI}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="new" value="New..." action="#{PasswordsBean.newRender}" disabled="#{PasswordsBean.readOnly}"/>
  <h:commandButton id="edit" value="Edit..." action="#{PasswordsBean.changeRender}" disabled="#{PasswordsBean.readOnly}"/>
  <h:commandButton id="delete" value="Delete" action="#{PasswordsBean.deletePassword}" disabled="#{PasswordsBean.readOnly}"/>
  <h:commandButton id="reload" value="Reload" action="#{PasswordsBean.reload}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
