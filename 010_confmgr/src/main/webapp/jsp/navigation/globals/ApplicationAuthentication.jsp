<%-- How applications are authenticated and launched (ArrayBean), in the NavBody frame of the "generalAppAuth" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="ApplicationAuthenticationForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="isPassCacheActivated" value="Password cache"/>
    <h:selectBooleanCheckbox id="isPassCacheActivated" value="#{ArrayBean.isPassCacheActivated}"/>
    <h:outputLabel for="isPassCacheUsed" value="Try the cached password of the login"/>
    <h:selectBooleanCheckbox id="isPassCacheUsed" value="#{ArrayBean.isPassCacheUsed}"/>
    <h:outputLabel for="serverDefaultPasswordCache" value="Default password cache scope"/>
    <h:selectOneMenu id="serverDefaultPasswordCache" value="#{ArrayBean.serverDefaultPasswordCache}">
      <f:selectItems value="#{ArrayBean.serverDefaultPasscacheOptions}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isServerAuditOnDisconnect" value="Audit the password cache on disconnect"/>
    <h:selectBooleanCheckbox id="isServerAuditOnDisconnect" value="#{ArrayBean.isServerAuditOnDisconnect}"/>
    <h:outputLabel for="isSmartCardAllowed" value="Smart card authentication"/>
    <h:selectBooleanCheckbox id="isSmartCardAllowed" value="#{ArrayBean.isSmartCardAllowed}"/>
    <h:outputLabel for="isAuthDialogShiftClick" value="Dialog on Shift-click"/>
    <h:selectBooleanCheckbox id="isAuthDialogShiftClick" value="#{ArrayBean.isAuthDialogShiftClick}"/>
    <h:outputLabel for="isAuthDialogPwdPb" value="Dialog on password problems"/>
    <h:selectBooleanCheckbox id="isAuthDialogPwdPb" value="#{ArrayBean.isAuthDialogPwdPb}"/>
    <h:outputLabel for="passwordExpired" value="Expired password"/>
    <h:selectOneMenu id="passwordExpired" value="#{ArrayBean.passwordExpired}">
      <f:selectItems value="#{ArrayBean.passwordExpiredChoices}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isPasswordBoxChecked" value="Save password box checked"/>
    <h:selectBooleanCheckbox id="isPasswordBoxChecked" value="#{ArrayBean.isPasswordBoxChecked}"/>
    <h:outputLabel for="isPasswordBoxModifiable" value="Save password box can be changed"/>
    <h:selectBooleanCheckbox id="isPasswordBoxModifiable" value="#{ArrayBean.isPasswordBoxModifiable}"/>
    <h:outputLabel for="isSmartCardBoxChecked" value="Smart card box checked"/>
    <h:selectBooleanCheckbox id="isSmartCardBoxChecked" value="#{ArrayBean.isSmartCardBoxChecked}"/>
    <h:outputLabel for="isSmartCardBoxModifiable" value="Smart card box can be changed"/>
    <h:selectBooleanCheckbox id="isSmartCardBoxModifiable" value="#{ArrayBean.isSmartCardBoxModifiable}"/>
    <h:outputLabel for="launchDialogDelay" value="Show the launch dialog after (seconds)"/>
    <h:inputText id="launchDialogDelay" value="#{ArrayBean.launchDialogDelay}"/>
    <h:outputLabel for="isLauchDetailsShowed" value="Launch details shown"/>
    <h:selectBooleanCheckbox id="isLauchDetailsShowed" value="#{ArrayBean.isLauchDetailsShowed}"/>
    <h:outputLabel for="isLaunchDetailsShowedOnError" value="Launch details shown on error"/>
    <h:selectBooleanCheckbox id="isLaunchDetailsShowedOnError" value="#{ArrayBean.isLaunchDetailsShowedOnError}"/>
    <h:outputLabel for="isLaunchDetailsModifiable" value="Launch details can be changed"/>
    <h:selectBooleanCheckbox id="isLaunchDetailsModifiable" value="#{ArrayBean.isLaunchDetailsModifiable}"/>
    <h:outputText value="Single sign-on"/>
    <h:outputText id="isSingleSignOnEnabled" value="#{ArrayBean.isSingleSignOnEnabled ? 'Yes' : 'No'}"/>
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
