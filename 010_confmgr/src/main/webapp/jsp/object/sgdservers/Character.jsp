<%-- The character protocol engine (SGDServerBean), a "sgdserver_protocolEngines" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="CharacterForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="charMaxSessions" value="Maximum sessions"/>
    <h:inputText id="charMaxSessions" value="#{SGDServerBean.charMaxSessions}"/>
    <h:outputLabel for="charMaxUsers" value="Maximum users"/>
    <h:inputText id="charMaxUsers" value="#{SGDServerBean.charMaxUsers}"/>
    <h:outputLabel for="charExitTimeout" value="Exit timeout (seconds)"/>
    <h:inputText id="charExitTimeout" value="#{SGDServerBean.charExitTimeout}"/>
    <h:outputLabel for="charCmdArgs" value="Command-line arguments"/>
    <h:inputText id="charCmdArgs" value="#{SGDServerBean.charCmdArgs}"/>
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
