<%-- The applications assigned to the object shown (UserAssignmentsBean), the "user_webtopContent" tab: the direct
     assignments (remove the selected ones), then every application the user gets with the assignment it comes
     through. An assignment's kind opens the chain it comes through (AssignmentDetails.jsp). Add... opens the
     window to choose more (addassignment/AddAssignment.jsp). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="AddForm" target="_top">
  <h:commandButton id="add" value="Add..." action="#{UserAssignmentsBean.loadAddAssignmentWindow}"/>
</h:form>
<h:form id="UsersWebtopContentForm">
  <h3>Direct assignments</h3>
  <ui:tableRowGroup id="assignments" binding="#{UserAssignmentsBean.directAssignmentsGroup}" sourceData="#{UserAssignmentsBean.directAssignments}" sourceVar="assignments"
      selected="#{UserAssignmentsBean.select.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{UserAssignmentsBean.select.selected}"/>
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
  <h:commandButton id="delete" value="Remove" actionListener="#{UserAssignmentsBean.deleteAssignments}"/>
  <h:commandButton id="reload" value="Reload" action="#{UserAssignmentsBean.reloadDirectAssignments}"/>
  <h3>Effective applications</h3>
  <ui:tableRowGroup id="effective" sourceData="#{UserAssignmentsBean.assignedApplications}" sourceVar="effective" border="1">
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{effective.value.endEntity.uiName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{effective.value.endEntity.uiType}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Assignment"/></f:facet>
      <h:commandLink id="details" value="#{effective.value.assignmentType}" action="#{UserAssignmentsBean.showAssignmentDetails}">
        <f:param name="assignedEntity" value="#{effective.value.endEntity.stringValue}"/>
      </h:commandLink>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Through"/></f:facet><h:outputText value="#{effective.value.sourceEntity.uiPath}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="reloadEffective" value="Reload" action="#{UserAssignmentsBean.reloadAssignedApplications}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
<script type="text/javascript">
<h:outputText rendered="#{param.assignedEntity != null}" escape="false"
    value="parent.location.href = '#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp?page=assignment_details';"/>
</script>
</body>
</html>
</f:view>
