<%-- The client device settings of the application shown (ApplicationBean), the "application_clientDevice" tab of its object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="ClientDeviceForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="isResourcesShared" value="Share resources"/>
    <h:selectBooleanCheckbox id="isResourcesShared" value="#{ApplicationBean.isResourcesShared}"/>
    <h:outputLabel for="isKeymapLocked" value="Lock the keymap"/>
    <h:selectBooleanCheckbox id="isKeymapLocked" value="#{ApplicationBean.isKeymapLocked}"/>
    <h:outputLabel for="isRemoteWindowKeysEnabled" value="Remote window keys"/>
    <h:selectBooleanCheckbox id="isRemoteWindowKeysEnabled" value="#{ApplicationBean.isRemoteWindowKeysEnabled}"/>
    <h:outputText value="Kiosk"/>
    <h:outputText id="isKiosk" value="#{ApplicationBean.isKiosk}"/>
    <h:outputLabel for="isClipboardEnabled" value="Clipboard"/>
    <h:selectBooleanCheckbox id="isClipboardEnabled" value="#{ApplicationBean.isClipboardEnabled}"/>
    <h:outputLabel for="clipboardLevel" value="Clipboard security level"/>
    <h:inputText id="clipboardLevel" value="#{ApplicationBean.clipboardLevel}"/>
    <h:outputLabel for="isUnixAudioPreloadEnabled" value="Preload UNIX audio"/>
    <h:selectBooleanCheckbox id="isUnixAudioPreloadEnabled" value="#{ApplicationBean.isUnixAudioPreloadEnabled}"/>
    <h:outputLabel for="mouseTimeout" value="Mouse timeout"/>
    <h:inputText id="mouseTimeout" value="#{ApplicationBean.mouseTimeout}"/>
    <h:outputLabel for="isThreeButton" value="Three-button mouse"/>
    <h:selectBooleanCheckbox id="isThreeButton" value="#{ApplicationBean.isThreeButton}"/>
    <h:outputLabel for="monitorResolution" value="Monitor resolution"/>
    <h:inputText id="monitorResolution" value="#{ApplicationBean.monitorResolution}"/>
    <h:outputLabel for="remoteAudioEnabled" value="Remote audio" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="remoteAudioEnabled" value="#{ApplicationBean.remoteAudioEnabled}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="randrEnabled" value="Dynamic display resize (RANDR)"/>
    <h:selectBooleanCheckbox id="randrEnabled" value="#{ApplicationBean.randrEnabled}"/>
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
