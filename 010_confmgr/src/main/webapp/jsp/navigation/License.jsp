<%-- The licence keys of the array (LicenseBean): the keys with their components, the totals and the usage; add a
     key, remove one. A count of 999999999 is LicenseDataProvider's unlimited. LicenseBean.alert reads the keys on
     the page's first rendering, so it comes first. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="LicenseForm">
  <h:panelGroup id="alert" rendered="#{LicenseBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
  <ui:tableRowGroup id="licenses" binding="#{LicenseBean.tableRowGroup}" sourceData="#{LicenseBean.license}" sourceVar="license" border="1">
    <h:column><f:facet name="header"><h:outputText value="Key"/></f:facet><h:outputText value="#{license.value.name}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Base"/></f:facet><h:outputText value="#{license.value.base == '999999999' ? 'unlimited' : license.value.base}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Security"/></f:facet><h:outputText value="#{license.value.security == '999999999' ? 'unlimited' : license.value.security}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Advanced security"/></f:facet><h:outputText value="#{license.value.advSecurity == '999999999' ? 'unlimited' : license.value.advSecurity}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Windows"/></f:facet><h:outputText value="#{license.value.windows == '999999999' ? 'unlimited' : license.value.windows}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="UNIX"/></f:facet><h:outputText value="#{license.value.unix == '999999999' ? 'unlimited' : license.value.unix}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="AS/400"/></f:facet><h:outputText value="#{license.value.as400 == '999999999' ? 'unlimited' : license.value.as400}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Mainframe"/></f:facet><h:outputText value="#{license.value.mainframe == '999999999' ? 'unlimited' : license.value.mainframe}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Directory services"/></f:facet><h:outputText value="#{license.value.dsi}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Load management"/></f:facet><h:outputText value="#{license.value.loadBalancing}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Portal"/></f:facet><h:outputText value="#{license.value.portal}"/></h:column>
    <h:column>
      <h:commandLink id="remove" value="Remove" action="#{LicenseBean.deleteLicense}">
        <f:param name="param" value="#{license.value.id0}"/>
      </h:commandLink>
    </h:column>
  </ui:tableRowGroup>
  <h:panelGrid columns="3" border="1" rendered="#{LicenseBean.license.totalValue != null}">
    <h:outputText value=""/><h:outputText value="Total"/><h:outputText value="In use"/>
    <h:outputText value="Base"/><h:outputText value="#{LicenseBean.license.totalValue.base == '999999999' ? 'unlimited' : LicenseBean.license.totalValue.base}"/><h:outputText value="#{LicenseBean.license.usageValue.base}"/>
    <h:outputText value="Security"/><h:outputText value="#{LicenseBean.license.totalValue.security == '999999999' ? 'unlimited' : LicenseBean.license.totalValue.security}"/><h:outputText value="#{LicenseBean.license.usageValue.security}"/>
    <h:outputText value="Advanced security"/><h:outputText value="#{LicenseBean.license.totalValue.advSecurity == '999999999' ? 'unlimited' : LicenseBean.license.totalValue.advSecurity}"/><h:outputText value="#{LicenseBean.license.usageValue.advSecurity}"/>
    <h:outputText value="Windows"/><h:outputText value="#{LicenseBean.license.totalValue.windows == '999999999' ? 'unlimited' : LicenseBean.license.totalValue.windows}"/><h:outputText value="#{LicenseBean.license.usageValue.windows}"/>
    <h:outputText value="UNIX"/><h:outputText value="#{LicenseBean.license.totalValue.unix == '999999999' ? 'unlimited' : LicenseBean.license.totalValue.unix}"/><h:outputText value="#{LicenseBean.license.usageValue.unix}"/>
    <h:outputText value="AS/400"/><h:outputText value="#{LicenseBean.license.totalValue.as400 == '999999999' ? 'unlimited' : LicenseBean.license.totalValue.as400}"/><h:outputText value="#{LicenseBean.license.usageValue.as400}"/>
    <h:outputText value="Mainframe"/><h:outputText value="#{LicenseBean.license.totalValue.mainframe == '999999999' ? 'unlimited' : LicenseBean.license.totalValue.mainframe}"/><h:outputText value="#{LicenseBean.license.usageValue.mainframe}"/>
  </h:panelGrid>
  <h:outputLabel for="licenseKey" value="Licence key"/>
  <h:inputText id="licenseKey" value="#{LicenseBean.licenseKey}" size="40"/>
  <h:commandButton id="add" value="Add" action="#{LicenseBean.addLicense}"/>
  <h:commandButton id="reload" value="Reload" action="#{LicenseBean.reload}"/>
</h:form>
</body>
</html>
</f:view>
