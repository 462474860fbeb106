<%-- The client device settings of the object shown (UserBean), the "user_clientDevice" tab: each setting either
     inherited (the value its parent gives is shown) or its own. The client drive mappings
     (DriveMappingBean.table): select one to change it in the fields below, add the fields as a new one, delete or
     move the selected ones. --%>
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
  <h:panelGrid columns="2" rendered="#{UserBean.loadParentClientDeviceSettings}">
    <h:outputLabel for="isSpecificClientProfile" value="#{UserBean.specificClientProfileLabel}"/>
    <h:selectBooleanCheckbox id="isSpecificClientProfile" value="#{UserBean.isSpecificClientProfile}"/>
    <h:outputLabel for="isClientProfileEnabled" value="Client profile editing"/>
    <h:selectBooleanCheckbox id="isClientProfileEnabled" value="#{UserBean.isClientProfileEnabled}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentClientProfileEnabled" value="#{UserBean.parentClientProfileEnabled}"/>
    <h:outputLabel for="isSpecificClipboard" value="#{UserBean.specificClipboardLabel}"/>
    <h:selectBooleanCheckbox id="isSpecificClipboard" value="#{UserBean.isSpecificClipboard}"/>
    <h:outputLabel for="isClipboardEnabled" value="Clipboard"/>
    <h:selectBooleanCheckbox id="isClipboardEnabled" value="#{UserBean.isClipboardEnabled}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentClipboardEnabled" value="#{UserBean.parentClipboardEnabled}"/>
    <h:outputLabel for="isSpecificRandr" value="#{UserBean.specificRandrLabel}"/>
    <h:selectBooleanCheckbox id="isSpecificRandr" value="#{UserBean.isSpecificRandr}"/>
    <h:outputLabel for="isRandrEnabled" value="Dynamic display resize (RANDR)"/>
    <h:selectBooleanCheckbox id="isRandrEnabled" value="#{UserBean.isRandrEnabled}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentRandrEnabled" value="#{UserBean.parentRandrEnabled}"/>
    <h:outputLabel for="isSpecificSerialMap" value="#{UserBean.specificSerialMapLabel}"/>
    <h:selectBooleanCheckbox id="isSpecificSerialMap" value="#{UserBean.isSpecificSerialMap}"/>
    <h:outputLabel for="isSerialMapEnabled" value="Serial port mapping"/>
    <h:selectBooleanCheckbox id="isSerialMapEnabled" value="#{UserBean.isSerialMapEnabled}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentSerialMapEnabled" value="#{UserBean.parentSerialMapEnabled}"/>
    <h:outputLabel for="keyboardMap" value="Keyboard map"/>
    <h:selectOneMenu id="keyboardMap" value="#{UserBean.keyboardMap}">
      <f:selectItems value="#{UserBean.keyboardMaps}"/>
    </h:selectOneMenu>
    <h:outputLabel for="keyboardMapText" value="Custom keyboard map file"/>
    <h:inputText id="keyboardMapText" value="#{UserBean.keyboardMapText}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{UserBean.saveEntity}" disabled="#{UserBean.readOnly}"/>
  <h3>Client drive mapping</h3>
  <h:outputText value="Client drive mapping is off in the global Client Device settings." rendered="#{!DriveMappingBean.globalEnabled}"/>
  <ui:table id="drivemaps" binding="#{DriveMappingBean.table}"/>
  <h:commandButton id="selectDrive" value="Edit Selected" action="#{DriveMappingBean.selectDriveMap}"/>
  <h:commandButton id="deleteDrive" value="Delete" action="#{DriveMappingBean.deleteDriveMap}"/>
  <h:commandButton id="upDrive" value="Move Up" action="#{DriveMappingBean.moveDriveMapUp}"/>
  <h:commandButton id="downDrive" value="Move Down" action="#{DriveMappingBean.moveDriveMapDown}"/>
  <h:panelGrid columns="2">
    <h:outputLabel for="clientDrive" value="Client drive"/>
    <h:selectOneMenu id="clientDrive" value="#{DriveMappingBean.clientDrive}">
      <f:selectItems value="#{DriveMappingBean.clientDrives}"/>
    </h:selectOneMenu>
    <h:outputLabel for="accessRight" value="Access"/>
    <h:selectOneMenu id="accessRight" value="#{DriveMappingBean.accessRight}">
      <f:selectItems value="#{DriveMappingBean.accessRights}"/>
    </h:selectOneMenu>
  </h:panelGrid>
  <h:commandButton id="addDrive" value="Add" action="#{DriveMappingBean.addDriveMap}"/>
  <h:commandButton id="editDrive" value="Save Changes" action="#{DriveMappingBean.editDriveMap}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
