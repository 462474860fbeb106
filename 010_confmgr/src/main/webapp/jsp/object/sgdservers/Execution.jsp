<%-- The execution protocol engine (SGDServerBean), a "sgdserver_protocolEngines" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="ExecutionForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="execMaxSessions" value="Maximum sessions"/>
    <h:inputText id="execMaxSessions" value="#{SGDServerBean.execMaxSessions}"/>
    <h:outputLabel for="execMaxUsers" value="Maximum users"/>
    <h:inputText id="execMaxUsers" value="#{SGDServerBean.execMaxUsers}"/>
    <h:outputLabel for="execExitTimeout" value="Exit timeout (seconds)"/>
    <h:inputText id="execExitTimeout" value="#{SGDServerBean.execExitTimeout}"/>
    <h:outputLabel for="execLoginScript" value="Login script"/>
    <h:inputText id="execLoginScript" value="#{SGDServerBean.execLoginScript}"/>
    <h:outputLabel for="execCmdArgs" value="Command-line arguments"/>
    <h:inputText id="execCmdArgs" value="#{SGDServerBean.execCmdArgs}"/>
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
