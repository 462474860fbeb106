<%-- The mappings of the dynamic application shown (VirtualApplicationBean): for each type of client, the
     application it launches; the "applicationvirtual_mappings" tab. Remove the selected ones, reload. Add... opens
     the window to add one (newmapping/NewMapping.jsp). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="AddForm" target="_top">
  <h:commandButton id="add" value="Add..." action="#{VirtualApplicationBean.loadAddMappingWindow}"/>
</h:form>
<h:form id="MappingsForm">
  <ui:tableRowGroup id="mappings" binding="#{VirtualApplicationBean.directMappingsGroup}" sourceData="#{VirtualApplicationBean.directMappings}"
      sourceVar="mappings" selected="#{VirtualApplicationBean.select.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{VirtualApplicationBean.select.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Mapping"/></f:facet><h:outputText value="#{mappings.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Application"/></f:facet><h:outputText value="#{mappings.value.application}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="delete" value="Remove" action="#{VirtualApplicationBean.deleteMappings}" disabled="#{VirtualApplicationBean.readOnly}"/>
  <h:commandButton id="reload" value="Reload" action="#{VirtualApplicationBean.reload}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
