<%-- The window and display settings of the application shown (ApplicationBean), the "application_presentation" tab of its object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PresentationForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="isOpenedInNewBrowser" value="Open in a new browser window" rendered="#{ApplicationBean.document}"/>
    <h:selectBooleanCheckbox id="isOpenedInNewBrowser" value="#{ApplicationBean.isOpenedInNewBrowser}" rendered="#{ApplicationBean.document}"/>
    <h:outputLabel for="windowType" value="Window type"/>
    <h:selectOneMenu id="windowType" value="#{ApplicationBean.windowType}">
      <f:selectItems value="#{ApplicationBean.windowTypes}"/>
    </h:selectOneMenu>
    <h:outputLabel for="windowManager" value="Window manager" rendered="#{ApplicationBean.x11Application}"/>
    <h:inputText id="windowManager" value="#{ApplicationBean.windowManager}" rendered="#{ApplicationBean.x11Application}"/>
    <h:outputLabel for="sWMHierarchy" value="Window hierarchy (seamless windows)"/>
    <h:selectBooleanCheckbox id="sWMHierarchy" value="#{ApplicationBean.SWMHierarchy}"/>
    <h:outputLabel for="allowKioskEscape" value="Allow leaving kiosk mode"/>
    <h:selectBooleanCheckbox id="allowKioskEscape" value="#{ApplicationBean.allowKioskEscape}"/>
    <h:outputLabel for="emulationType" value="Emulation type" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectOneMenu id="emulationType" value="#{ApplicationBean.emulationType}" rendered="#{ApplicationBean.charApplication}">
      <f:selectItems value="#{ApplicationBean.emulationTypes}"/>
    </h:selectOneMenu>
    <h:outputLabel for="terminalType" value="Terminal type" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectOneMenu id="terminalType" value="#{ApplicationBean.terminalType}" rendered="#{ApplicationBean.charApplication}">
      <f:selectItems value="#{ApplicationBean.terminalTypes}"/>
    </h:selectOneMenu>
    <h:outputLabel for="terminalTypeOther" value="Other terminal type" rendered="#{ApplicationBean.charApplication}"/>
    <h:inputText id="terminalTypeOther" value="#{ApplicationBean.terminalTypeOther}" rendered="#{ApplicationBean.charApplication}"/>
    <h:outputLabel for="isFullScreen" value="Full screen"/>
    <h:selectBooleanCheckbox id="isFullScreen" value="#{ApplicationBean.isFullScreen}"/>
    <h:outputLabel for="isScalable" value="Scalable"/>
    <h:selectBooleanCheckbox id="isScalable" value="#{ApplicationBean.isScalable}"/>
    <h:outputLabel for="variableRootSize" value="Variable root size"/>
    <h:selectBooleanCheckbox id="variableRootSize" value="#{ApplicationBean.variableRootSize}"/>
    <h:outputLabel for="width" value="Width"/>
    <h:inputText id="width" value="#{ApplicationBean.width}"/>
    <h:outputLabel for="height" value="Height"/>
    <h:inputText id="height" value="#{ApplicationBean.height}"/>
    <h:outputLabel for="columns" value="Columns" rendered="#{ApplicationBean.charApplication}"/>
    <h:inputText id="columns" value="#{ApplicationBean.columns}" rendered="#{ApplicationBean.charApplication}"/>
    <h:outputLabel for="lines" value="Lines" rendered="#{ApplicationBean.charApplication}"/>
    <h:inputText id="lines" value="#{ApplicationBean.lines}" rendered="#{ApplicationBean.charApplication}"/>
    <h:outputLabel for="windowColorType" value="Window color"/>
    <h:selectOneMenu id="windowColorType" value="#{ApplicationBean.windowColorType}">
      <f:selectItems value="#{ApplicationBean.windowColorTypes}"/>
    </h:selectOneMenu>
    <h:outputLabel for="windowColor" value="Custom color"/>
    <h:inputText id="windowColor" value="#{ApplicationBean.windowColor}"/>
    <h:outputLabel for="colorDepth" value="Color depth"/>
    <h:selectOneMenu id="colorDepth" value="#{ApplicationBean.colorDepth}">
      <f:selectItems value="#{ApplicationBean.colorDepths}"/>
    </h:selectOneMenu>
    <h:outputLabel for="wallpaperDisabled" value="Disable wallpaper" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="wallpaperDisabled" value="#{ApplicationBean.wallpaperDisabled}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="fullWindowDragDisabled" value="Disable full window drag" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="fullWindowDragDisabled" value="#{ApplicationBean.fullWindowDragDisabled}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="menuAnimationsDisabled" value="Disable menu animations" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="menuAnimationsDisabled" value="#{ApplicationBean.menuAnimationsDisabled}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="themingDisabled" value="Disable theming" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="themingDisabled" value="#{ApplicationBean.themingDisabled}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="cursorShadowDisabled" value="Disable cursor shadow" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="cursorShadowDisabled" value="#{ApplicationBean.cursorShadowDisabled}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="cursorSettingsDisabled" value="Disable cursor settings" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="cursorSettingsDisabled" value="#{ApplicationBean.cursorSettingsDisabled}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="fontSmoothingEnabled" value="Font smoothing" rendered="#{ApplicationBean.winApplication}"/>
    <h:selectBooleanCheckbox id="fontSmoothingEnabled" value="#{ApplicationBean.fontSmoothingEnabled}" rendered="#{ApplicationBean.winApplication}"/>
    <h:outputLabel for="fontFamily" value="Font family" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectOneMenu id="fontFamily" value="#{ApplicationBean.fontFamily}" rendered="#{ApplicationBean.charApplication}">
      <f:selectItems value="#{ApplicationBean.fontFamilies}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isFontSizeFixed" value="Fixed font size" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectBooleanCheckbox id="isFontSizeFixed" value="#{ApplicationBean.isFontSizeFixed}" rendered="#{ApplicationBean.charApplication}"/>
    <h:outputLabel for="fontSize" value="Font size" rendered="#{ApplicationBean.charApplication}"/>
    <h:inputText id="fontSize" value="#{ApplicationBean.fontSize}" rendered="#{ApplicationBean.charApplication}"/>
    <h:outputLabel for="borderStyle" value="Border style" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectOneMenu id="borderStyle" value="#{ApplicationBean.borderStyle}" rendered="#{ApplicationBean.charApplication}">
      <f:selectItems value="#{ApplicationBean.borderStyles}"/>
    </h:selectOneMenu>
    <h:outputLabel for="cursor" value="Cursor" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectOneMenu id="cursor" value="#{ApplicationBean.cursor}" rendered="#{ApplicationBean.charApplication}">
      <f:selectItems value="#{ApplicationBean.cursors}"/>
    </h:selectOneMenu>
    <h:outputLabel for="attributeMap" value="Attribute map" rendered="#{ApplicationBean.charApplication}"/>
    <h:inputText id="attributeMap" value="#{ApplicationBean.attributeMap}" rendered="#{ApplicationBean.charApplication}"/>
    <h:outputLabel for="colorMap" value="Color map" rendered="#{ApplicationBean.charApplication}"/>
    <h:inputText id="colorMap" value="#{ApplicationBean.colorMap}" rendered="#{ApplicationBean.charApplication}"/>
    <h:outputLabel for="scrollStyle" value="Scroll style" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectOneMenu id="scrollStyle" value="#{ApplicationBean.scrollStyle}" rendered="#{ApplicationBean.charApplication}">
      <f:selectItems value="#{ApplicationBean.scrollStyles}"/>
    </h:selectOneMenu>
    <h:outputLabel for="vt420StatusLine" value="VT420 status line" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectOneMenu id="vt420StatusLine" value="#{ApplicationBean.vt420StatusLine}" rendered="#{ApplicationBean.charApplication}">
      <f:selectItems value="#{ApplicationBean.vt420StatusLines}"/>
    </h:selectOneMenu>
    <h:outputLabel for="wyse60StatusLine" value="Wyse 60 status line" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectOneMenu id="wyse60StatusLine" value="#{ApplicationBean.wyse60StatusLine}" rendered="#{ApplicationBean.charApplication}">
      <f:selectItems value="#{ApplicationBean.wyse60StatusLines}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isWrapLine" value="Line wrap" rendered="#{ApplicationBean.charApplication}"/>
    <h:selectBooleanCheckbox id="isWrapLine" value="#{ApplicationBean.isWrapLine}" rendered="#{ApplicationBean.charApplication}"/>
    <h:outputLabel for="hints" value="Hints"/>
    <h:inputText id="hints" value="#{ApplicationBean.hints}"/>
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
