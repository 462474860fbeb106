<%-- A user profile's, profile's or organization's general settings (UserBean), the "user_general" tab of its
     object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="GeneralForm">
  <h:panelGrid columns="2">
    <h:outputText value="Name"/>
    <h:outputText id="name" value="#{UserBean.name}"/>
    <h:outputLabel for="description" value="Description"/>
    <h:inputText id="description" value="#{UserBean.description}"/>
    <h:outputLabel for="surname" value="Surname" rendered="#{UserBean.user}"/>
    <h:inputText id="surname" value="#{UserBean.surname}" rendered="#{UserBean.user}"/>
    <h:outputLabel for="isAccessEnabled" value="Login" rendered="#{UserBean.user}"/>
    <h:selectBooleanCheckbox id="isAccessEnabled" value="#{UserBean.isAccessEnabled}" rendered="#{UserBean.user}"/>
    <h:outputLabel for="isShared" value="Shared between users" rendered="#{UserBean.user}"/>
    <h:selectBooleanCheckbox id="isShared" value="#{UserBean.isShared}" rendered="#{UserBean.user}"/>
    <h:outputLabel for="username" value="User name" rendered="#{UserBean.isUidUser}"/>
    <h:inputText id="username" value="#{UserBean.username}" rendered="#{UserBean.isUidUser}"/>
    <h:outputLabel for="emailAddress" value="Email address" rendered="#{UserBean.isMailUser}"/>
    <h:inputText id="emailAddress" value="#{UserBean.emailAddress}" rendered="#{UserBean.isMailUser}"/>
    <h:outputLabel for="windowsNTDomain" value="Windows domain" rendered="#{UserBean.user}"/>
    <h:inputText id="windowsNTDomain" value="#{UserBean.windowsNTDomain}" rendered="#{UserBean.user}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{UserBean.saveEntity}" disabled="#{UserBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
