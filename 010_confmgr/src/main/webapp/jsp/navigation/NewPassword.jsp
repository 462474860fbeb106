<%-- A new password cache entry (PasswordsBean.newRender), or the one selected in Passwords.jsp to change
     (PasswordsBean.changeRender, isReadOnlyMode: only the login, password and type can be changed). Browse...
     chooses the identity or the server in passwordselector/Selector.jsp. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title><h:outputText value="#{PasswordsBean.windowTitle}"/></title></head>
<body>
<h2><h:outputText value="#{PasswordsBean.pageTitle}"/></h2>
<p><h:outputText value="#{PasswordsBean.pageHelp}"/></p>
<h:form id="NewPasswordForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="entryType" value="Entry type"/>
    <h:selectOneRadio id="entryType" value="#{PasswordsBean.entryType}" disabled="#{PasswordsBean.isReadOnlyMode}">
      <f:selectItems value="#{PasswordsBean.entryTypes}"/>
    </h:selectOneRadio>
    <h:outputLabel for="userIdentity" value="User identity"/>
    <h:selectOneMenu id="userIdentity" value="#{PasswordsBean.userIdentity}" disabled="#{PasswordsBean.isReadOnlyMode}">
      <f:selectItems value="#{PasswordsBean.userIdentities}"/>
    </h:selectOneMenu>
    <h:outputLabel for="userIdentityId" value="Identity"/>
    <h:panelGroup>
      <h:inputText id="userIdentityId" value="#{PasswordsBean.userIdentityId}" disabled="#{PasswordsBean.isReadOnlyMode}"/>
      <h:commandButton id="browseUser" value="Browse..." action="#{PasswordsBean.browseUserAction}" onclick="this.form.target='_top'"
          rendered="#{!PasswordsBean.isReadOnlyMode}"/>
    </h:panelGroup>
    <h:outputLabel for="server" value="Server"/>
    <h:selectOneMenu id="server" value="#{PasswordsBean.server}" disabled="#{PasswordsBean.isReadOnlyMode}">
      <f:selectItems value="#{PasswordsBean.servers}"/>
    </h:selectOneMenu>
    <h:outputLabel for="serverId" value="Application server"/>
    <h:panelGroup>
      <h:inputText id="serverId" value="#{PasswordsBean.serverId}" disabled="#{PasswordsBean.isReadOnlyMode}"/>
      <h:commandButton id="browseServer" value="Browse..." action="#{PasswordsBean.browseServerAction}" onclick="this.form.target='_top'"
          rendered="#{!PasswordsBean.isReadOnlyMode}"/>
    </h:panelGroup>
    <h:outputLabel for="loginName" value="Login"/>
    <h:inputText id="loginName" value="#{PasswordsBean.loginName}"/>
    <h:outputLabel for="loginPassword" value="Password"/>
    <h:inputSecret id="loginPassword" value="#{PasswordsBean.loginPassword}"/>
    <h:outputLabel for="passwordType" value="Type"/>
    <h:selectOneMenu id="passwordType" value="#{PasswordsBean.passwordType}">
      <f:selectItems value="#{PasswordsBean.passwordTypes}"/>
    </h:selectOneMenu>
  </h:panelGrid>
  <h:commandButton id="create" value="OK" action="#{PasswordsBean.newAction}" rendered="#{!PasswordsBean.isReadOnlyMode}"/>
  <h:commandButton id="change" value="OK" action="#{PasswordsBean.changeAction}" rendered="#{PasswordsBean.isReadOnlyMode}"/>
  <h:commandButton id="cancel" value="Cancel" action="globalpasscache" immediate="true"/>
</h:form>
</body>
</html>
</f:view>
