<%-- The terminal emulator settings of the application shown (ApplicationBean), the "application_emulator" tab of its object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="EmulatorForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="host" value="Host"/>
    <h:inputText id="host" value="#{ApplicationBean.host}"/>
    <h:outputLabel for="port" value="Port"/>
    <h:inputText id="port" value="#{ApplicationBean.port}"/>
    <h:outputLabel for="telnetCloseAction" value="When the telnet connection closes"/>
    <h:selectOneMenu id="telnetCloseAction" value="#{ApplicationBean.telnetCloseAction}">
      <f:selectItems value="#{ApplicationBean.telnetCloseActions}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isKeyboardChanges" value="Keyboard changes"/>
    <h:selectBooleanCheckbox id="isKeyboardChanges" value="#{ApplicationBean.isKeyboardChanges}"/>
    <h:outputLabel for="isNumpadChanges" value="Numeric keypad changes"/>
    <h:selectBooleanCheckbox id="isNumpadChanges" value="#{ApplicationBean.isNumpadChanges}"/>
    <h:outputLabel for="isCursorKeysChanges" value="Cursor key changes"/>
    <h:selectBooleanCheckbox id="isCursorKeysChanges" value="#{ApplicationBean.isCursorKeysChanges}"/>
    <h:outputLabel for="escapeSequence" value="Escape sequences"/>
    <h:selectOneMenu id="escapeSequence" value="#{ApplicationBean.escapeSequence}">
      <f:selectItems value="#{ApplicationBean.escapeSequences}"/>
    </h:selectOneMenu>
    <h:outputLabel for="codePage" value="Code page"/>
    <h:selectOneMenu id="codePage" value="#{ApplicationBean.codePage}">
      <f:selectItems value="#{ApplicationBean.codePages}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isMaxEmultorSize" value="Largest emulator size"/>
    <h:selectBooleanCheckbox id="isMaxEmultorSize" value="#{ApplicationBean.isMaxEmultorSize}"/>
    <h:outputLabel for="isMenuBar" value="Menu bar"/>
    <h:selectBooleanCheckbox id="isMenuBar" value="#{ApplicationBean.isMenuBar}"/>
    <h:outputLabel for="isFileSettingsMenu" value="File and settings menus"/>
    <h:selectBooleanCheckbox id="isFileSettingsMenu" value="#{ApplicationBean.isFileSettingsMenu}"/>
    <h:outputLabel for="softButtonLevel" value="Soft buttons"/>
    <h:selectOneMenu id="softButtonLevel" value="#{ApplicationBean.softButtonLevel}">
      <f:selectItems value="#{ApplicationBean.softButtonLevels}"/>
    </h:selectOneMenu>
    <h:outputLabel for="backgroundColor" value="Background color"/>
    <h:inputText id="backgroundColor" value="#{ApplicationBean.backgroundColor}"/>
    <h:outputLabel for="foregroundColor" value="Foreground color"/>
    <h:inputText id="foregroundColor" value="#{ApplicationBean.foregroundColor}"/>
    <h:outputLabel for="keyboardType" value="Keyboard type"/>
    <h:selectOneMenu id="keyboardType" value="#{ApplicationBean.keyboardType}">
      <f:selectItems value="#{ApplicationBean.keyboardTypes}"/>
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
