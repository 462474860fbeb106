<%-- The client devices the array serves (ArrayBean), in the NavBody frame of the "generalClientDevice" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="ClientDeviceForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="isWindowsCDMEnabled" value="Windows client drive mapping"/>
    <h:selectBooleanCheckbox id="isWindowsCDMEnabled" value="#{ArrayBean.isWindowsCDMEnabled}"/>
    <h:outputLabel for="isUnixCDMEnabled" value="UNIX client drive mapping"/>
    <h:selectBooleanCheckbox id="isUnixCDMEnabled" value="#{ArrayBean.isUnixCDMEnabled}"/>
    <h:outputLabel for="isDynDeviceEnabled" value="Dynamic drive mapping"/>
    <h:selectBooleanCheckbox id="isDynDeviceEnabled" value="#{ArrayBean.isDynDeviceEnabled}"/>
    <h:outputLabel for="isSmartCardEnabled" value="Smart card"/>
    <h:selectBooleanCheckbox id="isSmartCardEnabled" value="#{ArrayBean.isSmartCardEnabled}"/>
    <h:outputLabel for="isAudioEnabled" value="Windows audio"/>
    <h:selectBooleanCheckbox id="isAudioEnabled" value="#{ArrayBean.isAudioEnabled}"/>
    <h:outputLabel for="audioQuality" value="Windows audio quality"/>
    <h:selectOneMenu id="audioQuality" value="#{ArrayBean.audioQuality}">
      <f:selectItems value="#{ArrayBean.audioQualities}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isAudioInEnabled" value="Windows audio input"/>
    <h:selectBooleanCheckbox id="isAudioInEnabled" value="#{ArrayBean.isAudioInEnabled}"/>
    <h:outputLabel for="isUnixAudioEnabled" value="UNIX audio"/>
    <h:selectBooleanCheckbox id="isUnixAudioEnabled" value="#{ArrayBean.isUnixAudioEnabled}"/>
    <h:outputLabel for="isUnixAudioInEnabled" value="UNIX audio input"/>
    <h:selectBooleanCheckbox id="isUnixAudioInEnabled" value="#{ArrayBean.isUnixAudioInEnabled}"/>
    <h:outputLabel for="unixAudioQuality" value="UNIX audio quality"/>
    <h:selectOneMenu id="unixAudioQuality" value="#{ArrayBean.unixAudioQuality}">
      <f:selectItems value="#{ArrayBean.unixAudioQualities}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isClientProfileEnabled" value="Client profile editing"/>
    <h:selectBooleanCheckbox id="isClientProfileEnabled" value="#{ArrayBean.isClientProfileEnabled}"/>
    <h:outputLabel for="isSerialPortEnabled" value="Serial port"/>
    <h:selectBooleanCheckbox id="isSerialPortEnabled" value="#{ArrayBean.isSerialPortEnabled}"/>
    <h:outputLabel for="isClipboardEnabled" value="Clipboard"/>
    <h:selectBooleanCheckbox id="isClipboardEnabled" value="#{ArrayBean.isClipboardEnabled}"/>
    <h:outputLabel for="clipboardLevel" value="Clipboard security level"/>
    <h:inputText id="clipboardLevel" value="#{ArrayBean.clipboardLevel}"/>
    <h:outputLabel for="isRandrEnabled" value="Dynamic display resize (RANDR)"/>
    <h:selectBooleanCheckbox id="isRandrEnabled" value="#{ArrayBean.isRandrEnabled}"/>
    <h:outputLabel for="timeZoneMap" value="Time zone map file"/>
    <h:inputText id="timeZoneMap" value="#{ArrayBean.timeZoneMap}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{ArrayBean.saveServer}" disabled="#{ArrayBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
