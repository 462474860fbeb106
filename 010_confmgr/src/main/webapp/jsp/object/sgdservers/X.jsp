<%-- The X protocol engine (SGDServerBean), a "sgdserver_protocolEngines" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="XForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="xengMonitorResolution" value="Monitor resolution (dpi)"/>
    <h:inputText id="xengMonitorResolution" value="#{SGDServerBean.xengMonitorResolution}"/>
    <h:outputLabel for="xengFontPath" value="Font path"/>
    <h:inputText id="xengFontPath" value="#{SGDServerBean.xengFontPath}"/>
    <h:outputLabel for="xengWindowWidth" value="Window width"/>
    <h:inputText id="xengWindowWidth" value="#{SGDServerBean.xengWindowWidth}"/>
    <h:outputLabel for="xengWindowHeight" value="Window height"/>
    <h:inputText id="xengWindowHeight" value="#{SGDServerBean.xengWindowHeight}"/>
    <h:outputLabel for="xengStartTimeout" value="Start timeout (seconds)"/>
    <h:inputText id="xengStartTimeout" value="#{SGDServerBean.xengStartTimeout}"/>
    <h:outputLabel for="xengMaxSessions" value="Maximum sessions"/>
    <h:inputText id="xengMaxSessions" value="#{SGDServerBean.xengMaxSessions}"/>
    <h:outputLabel for="xengMaxUsers" value="Maximum users"/>
    <h:inputText id="xengMaxUsers" value="#{SGDServerBean.xengMaxUsers}"/>
    <h:outputLabel for="xengExitTimeout" value="Exit timeout (seconds)"/>
    <h:inputText id="xengExitTimeout" value="#{SGDServerBean.xengExitTimeout}"/>
    <h:outputLabel for="xengCmdArgs" value="Command-line arguments"/>
    <h:inputText id="xengCmdArgs" value="#{SGDServerBean.xengCmdArgs}"/>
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
