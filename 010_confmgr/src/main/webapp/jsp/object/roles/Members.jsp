<%-- The members of the role shown (RoleBean), the "group_members" tab of a role: remove the selected ones. Add...
     opens the window to choose more (addassignment/AddAssignment.jsp). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="AddForm" target="_top">
  <h:commandButton id="add" value="Add..." action="#{RoleBean.loadAddAssignmentWindow}"/>
</h:form>
<h:form id="RolesMembersForm">
  <h3>Members</h3>
  <ui:tableRowGroup id="assignments" binding="#{RoleBean.directAssignmentsGroup}" sourceData="#{RoleBean.directAssignments}" sourceVar="assignments"
      selected="#{RoleBean.select.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{RoleBean.select.selected}"/>
      <f:subview id="row"><h:inputHidden id="id0" value="#{assignments.value.stringValue}"/></f:subview>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet>
      <h:commandLink id="show" value="#{assignments.value.uiName}" action="#{ConfigManagerBean.showObject}" target="_top">
        <f:param name="ID" value="#{assignments.value.stringValue}"/>
      </h:commandLink>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{assignments.value.uiType}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{assignments.value.uiLocation}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Repository"/></f:facet><h:outputText value="#{assignments.value.uiBackend}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="delete" value="Remove" actionListener="#{RoleBean.deleteAssignments}"/>
  <h:commandButton id="reload" value="Reload" action="#{RoleBean.reloadDirectAssignments}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
