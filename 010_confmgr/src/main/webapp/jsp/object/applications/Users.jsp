<%-- The users assigned to the application shown (ApplicationToUserAssignmentsBean), the "application_users" tab:
     the direct assignments (remove the selected ones), then every user it is assigned to with the assignment it
     comes through. An assignment's kind opens the chain it comes through (AssignmentDetails.jsp). Add... opens the
     window to choose more (addassignment/AddAssignment.jsp). Below, the LDAP search that assigns users too
     (LdapSearchBean): its root (chosen in selectldapuser/SelectLdapUser.jsp) and filters, or the search URLs
     themselves; save, reset, preview its users (LdapSearchPreview.jsp). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="AddForm" target="_top">
  <h:commandButton id="add" value="Add..." action="#{ApplicationToUserAssignmentsBean.loadAddAssignmentWindow}"/>
</h:form>
<h:form id="ApplicationsUsersForm">
  <h3>Direct assignments</h3>
  <ui:tableRowGroup id="assignments" binding="#{ApplicationToUserAssignmentsBean.directAssignmentsGroup}" sourceData="#{ApplicationToUserAssignmentsBean.directAssignments}" sourceVar="assignments"
      selected="#{ApplicationToUserAssignmentsBean.select.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{ApplicationToUserAssignmentsBean.select.selected}"/>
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
  <h:commandButton id="delete" value="Remove" actionListener="#{ApplicationToUserAssignmentsBean.deleteAssignments}"/>
  <h:commandButton id="reload" value="Reload" action="#{ApplicationToUserAssignmentsBean.reloadDirectAssignments}"/>
  <h3>Effective users</h3>
  <ui:tableRowGroup id="effective" binding="#{ApplicationToUserAssignmentsBean.assignedUsersGroup}" sourceData="#{ApplicationToUserAssignmentsBean.assignedUsers}" sourceVar="effective" border="1">
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{effective.value.endEntity.uiName}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{effective.value.endEntity.uiType}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Assignment"/></f:facet>
      <h:commandLink id="details" value="#{effective.value.assignmentType}" action="#{ApplicationToUserAssignmentsBean.showAssignmentDetails}">
        <f:param name="assignedEntity" value="#{effective.value.endEntity.stringValue}"/>
      </h:commandLink>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Through"/></f:facet><h:outputText value="#{effective.value.sourceEntity.uiPath}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="reloadEffective" value="Reload" action="#{ApplicationToUserAssignmentsBean.reloadAssignedUsers}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
<h:form id="LdapRootForm" target="_top" rendered="#{LdapSearchBean.reload && LdapSearchBean.isSimpleSearch}">
  <h:outputText value="Search root: #{LdapSearchBean.uiSearchRoot}"/>
  <h:commandButton id="chooseRoot" value="Choose..." action="#{LdapSearchBean.loadSelectRootWindow}"/>
</h:form>
<h:form id="LdapSearchForm" rendered="#{LdapSearchBean.reload}">
  <h3>Users found by LDAP search</h3>
  <h:commandButton id="simple" value="Simple" actionListener="#{LdapSearchBean.selectSimple}" disabled="#{LdapSearchBean.isSimpleSearch}"/>
  <h:commandButton id="advanced" value="Advanced" actionListener="#{LdapSearchBean.selectAdvanced}" disabled="#{LdapSearchBean.isAdvancedSearch}"/>
  <h:panelGroup rendered="#{LdapSearchBean.isSimpleSearch}">
    <h:selectOneMenu id="filterType" value="#{LdapSearchBean.filterType}">
      <f:selectItems value="#{LdapSearchBean.filterTypes}"/>
    </h:selectOneMenu>
    <ui:tableRowGroup id="filters" binding="#{LdapSearchBean.filtersGroup}" sourceData="#{LdapSearchBean.filters}" sourceVar="filters"
        selected="#{LdapSearchBean.select.selectedState}" border="1">
      <h:column><h:selectBooleanCheckbox id="select" value="#{LdapSearchBean.select.selected}"/></h:column>
      <h:column><h:selectOneMenu id="attribute" value="#{filters.value.attribute}"><f:selectItems value="#{LdapSearchBean.attributes}"/></h:selectOneMenu></h:column>
      <h:column><h:selectOneMenu id="relation" value="#{filters.value.relation}"><f:selectItems value="#{LdapSearchBean.relations}"/></h:selectOneMenu></h:column>
      <h:column><h:inputText id="text" value="#{filters.value.text}"/></h:column>
    </ui:tableRowGroup>
    <h:commandButton id="addFilter" value="Add Filter" actionListener="#{LdapSearchBean.addFilterLine}"/>
    <h:commandButton id="deleteFilter" value="Delete Filters" actionListener="#{LdapSearchBean.deleteFilterLine}"/>
  </h:panelGroup>
  <h:inputTextarea id="searchUrls" value="#{LdapSearchBean.searchUrls}" rows="4" cols="80" rendered="#{LdapSearchBean.isAdvancedSearch}"/>
  <h:commandButton id="saveSearch" value="Save" actionListener="#{LdapSearchBean.saveSearchFilter}"/>
  <h:commandButton id="resetSearch" value="Reset" actionListener="#{LdapSearchBean.resetSearchFilter}"/>
  <h:commandButton id="preview" value="Preview" action="#{LdapSearchBean.previewResult}"/>
</h:form>
<script type="text/javascript">
<h:outputText rendered="#{param.assignedEntity != null}" escape="false"
    value="parent.location.href = '#{facesContext.externalContext.requestContextPath}/faces/jsp/object/Content.jsp?page=assignment_details';"/>
</script>
</body>
</html>
</f:view>
