<%-- The server's names and location (SGDServerBean), the "sgdserver_generalServer" tab of a server's object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="GeneralServerForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="externalDnsNames" value="External DNS names (one a line)"/>
    <h:inputTextarea id="externalDnsNames" value="#{SGDServerBean.externalDnsNames}" rows="5" cols="60"/>
    <h:outputLabel for="location" value="Location"/>
    <h:inputText id="location" value="#{SGDServerBean.location}"/>
    <h:outputLabel for="isAccessEnabled" value="User logins"/>
    <h:selectBooleanCheckbox id="isAccessEnabled" value="#{SGDServerBean.isAccessEnabled}"/>
    <h:outputLabel for="redirectionUrl" value="Redirection URL"/>
    <h:inputText id="redirectionUrl" value="#{SGDServerBean.redirectionUrl}"/>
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
