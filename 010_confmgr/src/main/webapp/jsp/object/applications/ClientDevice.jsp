<%-- The client device settings of the application shown (ApplicationBean), the "application_clientDevice" tab of
     its object view. The client drive mappings (ApplicationDriveMappingBean.table): select one to change it in the
     fields below, add the fields as a new one, delete or move the selected ones. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title>
<script type="text/javascript">
function alertSaveContentForm(message) { return true; }
function disableActions() { }
function initAllRows() { }
</script>
</head>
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
  <h3>Client drive mapping</h3>
  <h:outputText value="Client drive mapping is off in the global Client Device settings." rendered="#{!ApplicationDriveMappingBean.globalEnabled}"/>
  <ui:table id="drivemaps" binding="#{ApplicationDriveMappingBean.table}"/>
  <h:commandButton id="selectDrive" value="Edit Selected" action="#{ApplicationDriveMappingBean.selectDriveMap}"/>
  <h:commandButton id="deleteDrive" value="Delete" action="#{ApplicationDriveMappingBean.deleteDriveMap}"/>
  <h:commandButton id="upDrive" value="Move Up" action="#{ApplicationDriveMappingBean.moveDriveMapUp}"/>
  <h:commandButton id="downDrive" value="Move Down" action="#{ApplicationDriveMappingBean.moveDriveMapDown}"/>
  <h:panelGrid columns="2">
    <h:outputLabel for="clientDrive" value="Client drive"/>
    <h:selectOneMenu id="clientDrive" value="#{ApplicationDriveMappingBean.clientDrive}">
      <f:selectItems value="#{ApplicationDriveMappingBean.clientDrives}"/>
    </h:selectOneMenu>
    <h:outputLabel for="accessRight" value="Access"/>
    <h:selectOneMenu id="accessRight" value="#{ApplicationDriveMappingBean.accessRight}">
      <f:selectItems value="#{ApplicationDriveMappingBean.accessRights}"/>
    </h:selectOneMenu>
  </h:panelGrid>
  <h:commandButton id="addDrive" value="Add" action="#{ApplicationDriveMappingBean.addDriveMap}"/>
  <h:commandButton id="editDrive" value="Save Changes" action="#{ApplicationDriveMappingBean.editDriveMap}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
