<%-- An application server's general settings (ApplicationServerBean), the "applicationserver_general" tab of its
     object view: address and location, application authentication, and for a virtual server broker or a hypervisor
     host its class, parameters and hypervisor settings. A hypervisor host's login opens in
     applicationservers/HypervisorCredentials.jsp. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="CredentialsForm" target="_top" rendered="#{ApplicationServerBean.isHypervisorHost}">
  <h:outputText value="#{ApplicationServerBean.hypervisorCredentialsHelpText}"/>
  <h:commandButton id="credentials" value="Hypervisor Credentials..." action="#{HypervisorCredentialsBean.openEditCredentialsDialog}"/>
</h:form>
<h:form id="GeneralForm">
  <h:panelGrid columns="2">
    <h:outputText value="Name"/>
    <h:outputText id="name" value="#{ApplicationServerBean.name}"/>
    <h:outputLabel for="description" value="Description"/>
    <h:inputText id="description" value="#{ApplicationServerBean.description}"/>
    <h:outputLabel for="address" value="Address"/>
    <h:inputText id="address" value="#{ApplicationServerBean.address}"/>
    <h:outputLabel for="location" value="Location"/>
    <h:inputText id="location" value="#{ApplicationServerBean.location}"/>
    <h:outputLabel for="isAccessEnabled" value="Application launches"/>
    <h:selectBooleanCheckbox id="isAccessEnabled" value="#{ApplicationServerBean.isAccessEnabled}"/>
    <h:outputLabel for="windowsNTDomain" value="Windows domain"/>
    <h:inputText id="windowsNTDomain" value="#{ApplicationServerBean.windowsNTDomain}"/>
    <h:outputLabel for="locale" value="Locale"/>
    <h:inputText id="locale" value="#{ApplicationServerBean.locale}"/>
    <h:outputLabel for="isSpecificPasswordPolicy" value="Own password cache setting"/>
    <h:selectBooleanCheckbox id="isSpecificPasswordPolicy" value="#{ApplicationServerBean.isSpecificPasswordPolicy}"/>
    <h:outputLabel for="isPasswordCache" value="Password cache"/>
    <h:selectBooleanCheckbox id="isPasswordCache" value="#{ApplicationServerBean.isPasswordCache}"/>
    <h:outputText value="Global password cache setting"/>
    <h:outputText id="globalPasswordPolicy" value="#{ApplicationServerBean.globalPasswordPolicy}"/>
    <h:outputLabel for="vsbClassDropDown" value="Virtual server broker class" rendered="#{ApplicationServerBean.isVirtual}"/>
    <h:selectOneMenu id="vsbClassDropDown" value="#{ApplicationServerBean.vsbClassDropDown}" rendered="#{ApplicationServerBean.isVirtual}">
      <f:selectItems value="#{ApplicationServerBean.vsbClassDropDownItems}"/>
    </h:selectOneMenu>
    <h:outputLabel for="vsbClass" value="Custom class" rendered="#{ApplicationServerBean.vsbClassTextFieldVisible}"/>
    <h:inputText id="vsbClass" value="#{ApplicationServerBean.vsbClass}" rendered="#{ApplicationServerBean.vsbClassTextFieldVisible}"/>
    <h:outputLabel for="vsbParams" value="Broker parameters" rendered="#{ApplicationServerBean.isVirtual}"/>
    <h:inputText id="vsbParams" value="#{ApplicationServerBean.vsbParams}" rendered="#{ApplicationServerBean.isVirtual}"/>
    <h:outputLabel for="hypervisorProtocol" value="Hypervisor protocol" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:selectOneMenu id="hypervisorProtocol" value="#{ApplicationServerBean.hypervisorProtocol}" rendered="#{ApplicationServerBean.isHypervisorHost}">
      <f:selectItems value="#{ApplicationServerBean.hypervisorProtocolOptions}"/>
    </h:selectOneMenu>
    <h:outputLabel for="hypervisorHostname" value="Hypervisor host" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:inputText id="hypervisorHostname" value="#{ApplicationServerBean.hypervisorHostname}" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:outputLabel for="hypervisorPort" value="Hypervisor port" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:inputText id="hypervisorPort" value="#{ApplicationServerBean.hypervisorPort}" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:outputLabel for="hypervisorPath" value="Hypervisor path" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:inputText id="hypervisorPath" value="#{ApplicationServerBean.hypervisorPath}" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:outputLabel for="hypervisorVBoxGroups" value="VirtualBox groups" rendered="#{ApplicationServerBean.isVBoxHost}"/>
    <h:inputText id="hypervisorVBoxGroups" value="#{ApplicationServerBean.hypervisorVBoxGroups}" rendered="#{ApplicationServerBean.isVBoxHost}"/>
    <h:outputLabel for="hypervisorOVMTags" value="Oracle VM tags" rendered="#{ApplicationServerBean.isOVMHost}"/>
    <h:inputText id="hypervisorOVMTags" value="#{ApplicationServerBean.hypervisorOVMTags}" rendered="#{ApplicationServerBean.isOVMHost}"/>
    <h:outputLabel for="hypervisorOVMPools" value="Oracle VM server pools" rendered="#{ApplicationServerBean.isOVMHost}"/>
    <h:inputText id="hypervisorOVMPools" value="#{ApplicationServerBean.hypervisorOVMPools}" rendered="#{ApplicationServerBean.isOVMHost}"/>
    <h:outputLabel for="hypervisorOVMServers" value="Oracle VM servers" rendered="#{ApplicationServerBean.isOVMHost}"/>
    <h:inputText id="hypervisorOVMServers" value="#{ApplicationServerBean.hypervisorOVMServers}" rendered="#{ApplicationServerBean.isOVMHost}"/>
    <h:outputLabel for="hypervisorVMNames" value="Virtual machine names" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:inputText id="hypervisorVMNames" value="#{ApplicationServerBean.hypervisorVMNames}" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:outputLabel for="hypervisorVMOSTypes" value="Virtual machine OS types" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:inputText id="hypervisorVMOSTypes" value="#{ApplicationServerBean.hypervisorVMOSTypes}" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:outputLabel for="hypervisorVMSubnetAddress" value="Virtual machine subnet address" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:inputText id="hypervisorVMSubnetAddress" value="#{ApplicationServerBean.hypervisorVMSubnetAddress}" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:outputLabel for="hypervisorVMSubnetMask" value="Virtual machine subnet mask" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:inputText id="hypervisorVMSubnetMask" value="#{ApplicationServerBean.hypervisorVMSubnetMask}" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:outputLabel for="remoteAccessChoice" value="Remote access" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
    <h:selectOneMenu id="remoteAccessChoice" value="#{ApplicationServerBean.remoteAccessChoice}" rendered="#{ApplicationServerBean.isHypervisorHost}">
      <f:selectItems value="#{ApplicationServerBean.remoteAccessChoices}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isAutoStartHostEnabled" value="Start hosts when needed" rendered="#{ApplicationServerBean.isVirtualOrHypervisor}"/>
    <h:selectBooleanCheckbox id="isAutoStartHostEnabled" value="#{ApplicationServerBean.isAutoStartHostEnabled}" rendered="#{ApplicationServerBean.isVirtualOrHypervisor}"/>
    <h:outputLabel for="isAutoStopHostEnabled" value="Stop idle hosts" rendered="#{ApplicationServerBean.isVirtualOrHypervisor}"/>
    <h:selectBooleanCheckbox id="isAutoStopHostEnabled" value="#{ApplicationServerBean.isAutoStopHostEnabled}" rendered="#{ApplicationServerBean.isVirtualOrHypervisor}"/>
    <h:outputLabel for="idleTimeout" value="Idle timeout (minutes)" rendered="#{ApplicationServerBean.isVirtualOrHypervisor}"/>
    <h:inputText id="idleTimeout" value="#{ApplicationServerBean.idleTimeout}" rendered="#{ApplicationServerBean.isVirtualOrHypervisor}"/>
  </h:panelGrid>
  <h:commandButton id="test" value="Test Connection" action="#{ApplicationServerBean.test}" rendered="#{ApplicationServerBean.isHypervisorHost}"/>
  <h:commandButton id="save" value="Save" action="#{ApplicationServerBean.saveEntity}" disabled="#{ApplicationServerBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
