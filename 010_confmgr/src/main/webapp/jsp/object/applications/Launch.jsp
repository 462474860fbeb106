<%-- The launch settings of the application shown (ApplicationBean), the "application_launch" tab of its object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="LaunchForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="command" value="Application command"/>
    <h:inputText id="command" value="#{ApplicationBean.command}"/>
    <h:outputLabel for="commandArgs" value="Arguments"/>
    <h:inputText id="commandArgs" value="#{ApplicationBean.commandArgs}"/>
    <h:outputLabel for="workingDir" value="Working directory"/>
    <h:inputText id="workingDir" value="#{ApplicationBean.workingDir}"/>
    <h:outputLabel for="connectionMethod" value="Connection method"/>
    <h:selectOneMenu id="connectionMethod" value="#{ApplicationBean.connectionMethod}">
      <f:selectItems value="#{ApplicationBean.connectionMethods}"/>
    </h:selectOneMenu>
    <h:outputLabel for="protocolArgs" value="Arguments for the connection method"/>
    <h:inputText id="protocolArgs" value="#{ApplicationBean.protocolArgs}"/>
    <h:outputLabel for="sshArgs" value="SSH arguments"/>
    <h:inputText id="sshArgs" value="#{ApplicationBean.sshArgs}"/>
    <h:outputLabel for="isSshX11Allowed" value="X11 forwarding over SSH"/>
    <h:selectBooleanCheckbox id="isSshX11Allowed" value="#{ApplicationBean.isSshX11Allowed}"/>
    <h:outputLabel for="isWindowsProtocol" value="Windows protocol" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="isWindowsProtocol" value="#{ApplicationBean.isWindowsProtocol}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="isAdminMode" value="Administrator mode" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="isAdminMode" value="#{ApplicationBean.isAdminMode}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="enhancedNetworkSecurity" value="Enhanced network security" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="enhancedNetworkSecurity" value="#{ApplicationBean.enhancedNetworkSecurity}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="isUntrustedMode" value="Untrusted X mode" rendered="#{ApplicationBean.x11Application}"/>
    <h:selectBooleanCheckbox id="isUntrustedMode" value="#{ApplicationBean.isUntrustedMode}" rendered="#{ApplicationBean.x11Application}"/>
    <h:outputLabel for="ssoAuth" value="Authentication"/>
    <h:selectOneMenu id="ssoAuth" value="#{ApplicationBean.ssoAuth}">
      <f:selectItems value="#{ApplicationBean.ssoAuthTypes}"/>
    </h:selectOneMenu>
    <h:outputLabel for="loginScript" value="Login script"/>
    <h:inputText id="loginScript" value="#{ApplicationBean.loginScript}"/>
    <h:outputLabel for="envVar" value="Environment variables (one a line)"/>
    <h:inputTextarea id="envVar" value="#{ApplicationBean.envVar}" rows="5" cols="60"/>
    <h:outputLabel for="answerbackMsg" value="Answerback message" rendered="#{ApplicationBean.charApplication}"/>
    <h:inputText id="answerbackMsg" value="#{ApplicationBean.answerbackMsg}" rendered="#{ApplicationBean.charApplication}"/>
    <h:outputLabel for="isMaxInstances" value="Limit the instances"/>
    <h:selectBooleanCheckbox id="isMaxInstances" value="#{ApplicationBean.isMaxInstances}"/>
    <h:outputLabel for="maxInstances" value="Most instances"/>
    <h:inputText id="maxInstances" value="#{ApplicationBean.maxInstances}"/>
    <h:outputLabel for="resumable" value="Session resumable"/>
    <h:selectOneMenu id="resumable" value="#{ApplicationBean.resumable}">
      <f:selectItems value="#{ApplicationBean.resumableChoices}"/>
    </h:selectOneMenu>
    <h:outputLabel for="resumableFor" value="Resumable for (minutes)"/>
    <h:inputText id="resumableFor" value="#{ApplicationBean.resumableFor}"/>
    <h:outputLabel for="isLaunchConnectionOpen" value="Keep the launch connection open"/>
    <h:selectBooleanCheckbox id="isLaunchConnectionOpen" value="#{ApplicationBean.isLaunchConnectionOpen}"/>
    <h:outputLabel for="sessionEnd" value="Session end"/>
    <h:selectOneMenu id="sessionEnd" value="#{ApplicationBean.sessionEnd}">
      <f:selectItems value="#{ApplicationBean.sessionEnds}"/>
    </h:selectOneMenu>
    <h:outputLabel for="windowCloseAction" value="Window close action"/>
    <h:selectOneMenu id="windowCloseAction" value="#{ApplicationBean.windowCloseAction}">
      <f:selectItems value="#{ApplicationBean.windowCloseActions}"/>
    </h:selectOneMenu>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{ApplicationBean.saveEntity}" disabled="#{ApplicationBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
