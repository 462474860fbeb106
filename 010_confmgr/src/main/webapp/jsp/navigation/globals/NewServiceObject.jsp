<%-- A new, changed or duplicated directory service object (ServiceObjectBean.newRender, changeRender,
     duplicateRender): its URLs, the credentials kept in the password cache for it, and for Active Directory the
     domains and the connection type; test the connection, save (submitAction). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title><h:outputText value="#{ServiceObjectBean.windowTitle}"/></title></head>
<body>
<h2><h:outputText value="#{ServiceObjectBean.pageTitle}"/></h2>
<p><h:outputText value="#{ServiceObjectBean.pageHelp}"/></p>
<h:form id="NewServiceObjectForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="name" value="Name"/>
    <h:inputText id="name" value="#{ServiceObjectBean.name}" disabled="#{ServiceObjectBean.isEditMode}"/>
    <h:outputLabel for="type" value="Type"/>
    <h:selectOneMenu id="type" value="#{ServiceObjectBean.type}">
      <f:selectItems value="#{ServiceObjectBean.types}"/>
    </h:selectOneMenu>
    <h:outputLabel for="ldapUrls" value="URLs"/>
    <h:inputText id="ldapUrls" value="#{ServiceObjectBean.ldapUrls}" size="60"/>
    <h:outputLabel for="enabled" value="Enabled"/>
    <h:selectBooleanCheckbox id="enabled" value="#{ServiceObjectBean.enabled}"/>
    <h:outputLabel for="ldapUsername" value="User name"/>
    <h:inputText id="ldapUsername" value="#{ServiceObjectBean.ldapUsername}"/>
    <h:outputLabel for="ldapPassword" value="Password"/>
    <h:inputSecret id="ldapPassword" value="#{ServiceObjectBean.ldapPassword}"/>
    <h:outputLabel for="adBaseDomain" value="Active Directory base domain" rendered="#{ServiceObjectBean.isAd}"/>
    <h:inputText id="adBaseDomain" value="#{ServiceObjectBean.adBaseDomain}" rendered="#{ServiceObjectBean.isAd}"/>
    <h:outputLabel for="adDefaultDomain" value="Active Directory default domain" rendered="#{ServiceObjectBean.isAd}"/>
    <h:inputText id="adDefaultDomain" value="#{ServiceObjectBean.adDefaultDomain}" rendered="#{ServiceObjectBean.isAd}"/>
    <h:outputLabel for="adConnectionType" value="Connection type" rendered="#{ServiceObjectBean.isAd}"/>
    <h:selectOneMenu id="adConnectionType" value="#{ServiceObjectBean.adConnectionType}" rendered="#{ServiceObjectBean.isAd}">
      <f:selectItems value="#{ServiceObjectBean.adConnectionTypes}"/>
    </h:selectOneMenu>
    <h:outputLabel for="adCertificate" value="Client certificate" rendered="#{ServiceObjectBean.isAd}"/>
    <h:selectBooleanCheckbox id="adCertificate" value="#{ServiceObjectBean.isAdCertificateEnabled}" rendered="#{ServiceObjectBean.isAd}"/>
  </h:panelGrid>
  <h:commandButton id="test" value="Test Connection" action="#{ServiceObjectBean.test}"/>
  <h:commandButton id="submit" value="#{ServiceObjectBean.submitText}" title="#{ServiceObjectBean.submitAlt}" action="#{ServiceObjectBean.submitAction}"/>
  <h:commandButton id="cancel" value="Cancel" action="#{ServiceObjectBean.cancelAction}" immediate="true"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
