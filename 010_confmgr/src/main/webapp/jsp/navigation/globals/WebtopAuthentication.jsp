<%-- How users log in to the webtop (WebtopAuthWizardBean, the wizard's event listener), in the NavBody frame of
     the "generalWebAuth" tab: the authentication methods, then a step for each method chosen, then the overview;
     Finish saves them. The step ids are those the bean checks the steps by. Opening the page (not a post of its
     form) loads the settings from the server (loadParams). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="WebtopAuthForm">
  <h:outputText value="#{WebtopAuthWizardBean.loadParams}" rendered="#{empty param['WebtopAuthForm']}"/>
  <h:panelGroup id="alert" rendered="#{WebtopAuthWizardBean.alert}" layout="block">
    <h:outputText styleClass="alertDetail" value="#{WebtopAuthWizardBean.alertDetails}"/>
  </h:panelGroup>
  <ui:wizard id="wizard" eventListener="#{WebtopAuthWizardBean}">
    <h:panelGrid id="extSgdAuthStep" columns="2">
      <h:outputLabel for="sgdAuth" value="The server authenticates the users"/>
      <h:selectBooleanCheckbox id="sgdAuth" value="#{WebtopAuthWizardBean.isSgdAuth}"/>
      <h:outputLabel for="extAuth" value="The web server authenticates the users (third party)"/>
      <h:selectBooleanCheckbox id="extAuth" value="#{WebtopAuthWizardBean.isExtAuth}"/>
      <h:outputLabel for="ssoAuth" value="Single sign-on (Oracle Access Manager)"/>
      <h:selectBooleanCheckbox id="ssoAuth" value="#{WebtopAuthWizardBean.isSSOAuth}"/>
    </h:panelGrid>
    <h:panelGrid id="ssoMapStep" columns="2" rendered="#{WebtopAuthWizardBean.isSSOAuth}">
      <h:outputLabel for="ssoUrl" value="Single sign-on URL"/>
      <h:inputText id="ssoUrl" value="#{WebtopAuthWizardBean.ssoUrl}" size="60"/>
      <h:outputLabel for="useLocalWebGate" value="Use the WebGate of this host"/>
      <h:selectBooleanCheckbox id="useLocalWebGate" value="#{WebtopAuthWizardBean.useLocalWebGate}"/>
      <h:outputLabel for="webGateInstallationDir" value="WebGate installation directory"/>
      <h:inputText id="webGateInstallationDir" value="#{WebtopAuthWizardBean.webGateInstallationDir}" size="60"/>
      <h:outputLabel for="webGateInstanceDir" value="WebGate instance directory"/>
      <h:inputText id="webGateInstanceDir" value="#{WebtopAuthWizardBean.webGateInstanceDir}" size="60"/>
      <h:outputLabel for="webGateConf" value="WebGate configuration"/>
      <h:inputText id="webGateConf" value="#{WebtopAuthWizardBean.webGateConf}" size="60"/>
    </h:panelGrid>
    <h:panelGrid id="userIdMapStep" columns="2" rendered="#{WebtopAuthWizardBean.isExtAuth}">
      <h:outputLabel for="localSearch" value="Search the local repository"/>
      <h:selectBooleanCheckbox id="localSearch" value="#{WebtopAuthWizardBean.isLocalSearch}"/>
      <h:outputLabel for="ldapSearch" value="Search the LDAP repository"/>
      <h:selectBooleanCheckbox id="ldapSearch" value="#{WebtopAuthWizardBean.isLdapSearch}"/>
      <h:outputLabel for="noSearch" value="No search (default profile)"/>
      <h:selectBooleanCheckbox id="noSearch" value="#{WebtopAuthWizardBean.isNoSearch}"/>
      <h:outputLabel for="ldapSearchProfile" value="Profile of an LDAP user"/>
      <h:selectOneMenu id="ldapSearchProfile" value="#{WebtopAuthWizardBean.ldapSearchProfile}">
        <f:selectItems value="#{WebtopAuthWizardBean.ldapSearchProfiles}"/>
      </h:selectOneMenu>
    </h:panelGrid>
    <h:panelGrid id="loginAuthStep" columns="2" rendered="#{WebtopAuthWizardBean.isSgdAuth}">
      <h:outputLabel for="ldapAuth" value="LDAP / Active Directory"/>
      <h:selectBooleanCheckbox id="ldapAuth" value="#{WebtopAuthWizardBean.isLdapAuth}"/>
      <h:outputLabel for="unixAuth" value="UNIX system"/>
      <h:selectBooleanCheckbox id="unixAuth" value="#{WebtopAuthWizardBean.isUnixAuth}"/>
      <h:outputLabel for="securidAuth" value="RSA SecurID"/>
      <h:selectBooleanCheckbox id="securidAuth" value="#{WebtopAuthWizardBean.isSecuridAuth}"/>
      <h:outputLabel for="tokenAuth" value="Authentication token"/>
      <h:selectBooleanCheckbox id="tokenAuth" value="#{WebtopAuthWizardBean.isTokenAuth}"/>
      <h:outputLabel for="anonymAuth" value="Anonymous users"/>
      <h:selectBooleanCheckbox id="anonymAuth" value="#{WebtopAuthWizardBean.isAnonymAuth}"/>
    </h:panelGrid>
    <h:panelGrid id="unixStep" columns="2" rendered="#{WebtopAuthWizardBean.isSgdAuth && WebtopAuthWizardBean.isUnixAuth}">
      <h:outputLabel for="unixUser" value="Search the local repository for the user"/>
      <h:selectBooleanCheckbox id="unixUser" value="#{WebtopAuthWizardBean.isUnixUser}"/>
      <h:outputLabel for="unixGroup" value="Search the local repository for the group"/>
      <h:selectBooleanCheckbox id="unixGroup" value="#{WebtopAuthWizardBean.isUnixGroup}"/>
      <h:outputLabel for="unixDefault" value="Use the default profile"/>
      <h:selectBooleanCheckbox id="unixDefault" value="#{WebtopAuthWizardBean.isUnixDefault}"/>
    </h:panelGrid>
    <h:panelGrid id="securidMapStep" columns="2" rendered="#{WebtopAuthWizardBean.isSgdAuth && WebtopAuthWizardBean.isSecuridAuth}">
      <h:outputLabel for="localSearchSecurID" value="Search the local repository"/>
      <h:selectBooleanCheckbox id="localSearchSecurID" value="#{WebtopAuthWizardBean.isLocalSearchSecurID}"/>
      <h:outputLabel for="directorySearchSecurID" value="Search the directory"/>
      <h:selectBooleanCheckbox id="directorySearchSecurID" value="#{WebtopAuthWizardBean.isDirectorySearchSecurID}"/>
      <h:outputLabel for="noSearchSecurID" value="No search (default profile)"/>
      <h:selectBooleanCheckbox id="noSearchSecurID" value="#{WebtopAuthWizardBean.isNoSearchSecurID}"/>
    </h:panelGrid>
    <h:panelGrid id="ldapStep" columns="2"
        rendered="#{(WebtopAuthWizardBean.isSgdAuth && WebtopAuthWizardBean.isLdapAuth) || (WebtopAuthWizardBean.isExtAuth && WebtopAuthWizardBean.isLdapSearch)}">
      <h:outputLabel for="ldapType" value="Directory type"/>
      <h:selectOneMenu id="ldapType" value="#{WebtopAuthWizardBean.ldapType}">
        <f:selectItems value="#{WebtopAuthWizardBean.ldapTypes}"/>
      </h:selectOneMenu>
      <h:outputLabel for="ldapUrls" value="URLs"/>
      <h:inputText id="ldapUrls" value="#{WebtopAuthWizardBean.ldapUrls}" size="60"/>
      <h:outputLabel for="ldapUsername" value="User name"/>
      <h:inputText id="ldapUsername" value="#{WebtopAuthWizardBean.ldapUsername}"/>
      <h:outputLabel for="ldapPassword" value="Password"/>
      <h:inputSecret id="ldapPassword" value="#{WebtopAuthWizardBean.ldapPassword}" redisplay="true"/>
      <h:outputLabel for="adConnectionType" value="Active Directory connection"/>
      <h:selectOneMenu id="adConnectionType" value="#{WebtopAuthWizardBean.adConnectionType}">
        <f:selectItems value="#{WebtopAuthWizardBean.adConnectionTypes}"/>
      </h:selectOneMenu>
      <h:outputLabel for="adCertificate" value="Client certificate"/>
      <h:selectBooleanCheckbox id="adCertificate" value="#{WebtopAuthWizardBean.isAdCertificateEnabled}"/>
      <h:outputLabel for="adBaseDomain" value="Active Directory base domain"/>
      <h:inputText id="adBaseDomain" value="#{WebtopAuthWizardBean.adBaseDomain}"/>
      <h:outputLabel for="adDefaultDomain" value="Active Directory default domain"/>
      <h:inputText id="adDefaultDomain" value="#{WebtopAuthWizardBean.adDefaultDomain}"/>
    </h:panelGrid>
    <h:panelGrid id="overviewStep" columns="2">
      <h:outputText value="The server authenticates the users"/><h:outputText value="#{WebtopAuthWizardBean.isSgdAuth}"/>
      <h:outputText value="The web server authenticates the users"/><h:outputText value="#{WebtopAuthWizardBean.isExtAuth}"/>
      <h:outputText value="Single sign-on"/><h:outputText value="#{WebtopAuthWizardBean.isSSOAuth}"/>
      <h:outputText value="LDAP / Active Directory"/><h:outputText value="#{WebtopAuthWizardBean.isLdapAuth}"/>
      <h:outputText value="Directory"/><h:outputText value="#{WebtopAuthWizardBean.localizedLdapType}"/>
      <h:outputText value="URLs"/><h:outputText value="#{WebtopAuthWizardBean.ldapUrlsReadOnly}"/>
      <h:outputText value="UNIX system"/><h:outputText value="#{WebtopAuthWizardBean.isUnixAuth}"/>
      <h:outputText value="RSA SecurID"/><h:outputText value="#{WebtopAuthWizardBean.isSecuridAuth}"/>
      <h:outputText value="Authentication token"/><h:outputText value="#{WebtopAuthWizardBean.isTokenAuth}"/>
      <h:outputText value="Anonymous users"/><h:outputText value="#{WebtopAuthWizardBean.isAnonymAuth}"/>
    </h:panelGrid>
  </ui:wizard>
</h:form>
</body>
</html>
</f:view>
