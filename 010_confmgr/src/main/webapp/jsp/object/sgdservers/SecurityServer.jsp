<%-- The connections the server accepts (SGDServerBean), the "sgdserver_securityServer" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SecurityServerForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="isStdEnabled" value="Standard connections"/>
    <h:selectBooleanCheckbox id="isStdEnabled" value="#{SGDServerBean.isStdEnabled}"/>
    <h:outputLabel for="isSslEnabled" value="Secure (SSL) connections"/>
    <h:selectBooleanCheckbox id="isSslEnabled" value="#{SGDServerBean.isSslEnabled}"/>
    <h:outputLabel for="isSslAcceleratorEnabled" value="SSL accelerator"/>
    <h:selectBooleanCheckbox id="isSslAcceleratorEnabled" value="#{SGDServerBean.isSslAcceleratorEnabled}"/>
    <h:outputLabel for="sslFailureAction" value="When SSL fails"/>
    <h:selectOneMenu id="sslFailureAction" value="#{SGDServerBean.sslFailureAction}">
      <f:selectItems value="#{SGDServerBean.sslFailureActions}"/>
    </h:selectOneMenu>
    <h:outputLabel for="firewallUrl" value="Firewall forwarding URL"/>
    <h:inputText id="firewallUrl" value="#{SGDServerBean.firewallUrl}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{SGDServerBean.saveServer}" disabled="#{SGDServerBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
