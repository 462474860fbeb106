<%-- The children of the node selected in the tree (AddAssignmentBean.provider): select the ones to add and add
     them (AddAssignmentBean.addAssignmentButton runs the tab's addAssignment, its answer in the whole window), or
     search instead. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SearchForm" target="AddAssignBody">
  <h:outputLabel for="criteria" value="#{AddAssignmentBean.label}"/>
  <h:inputText id="criteria" value="#{AddAssignmentBean.criteria}"/>
  <h:commandButton id="search" value="Search" action="#{AddAssignmentBean.search}"/>
</h:form>
<h:form id="ChildrenForm" target="_top">
  <h3><h:outputText value="#{AddAssignmentBean.tableTitle}"/></h3>
  <ui:tableRowGroup id="children" binding="#{AddAssignmentBean.group}" sourceData="#{AddAssignmentBean.provider}" sourceVar="children"
      selected="#{AddAssignmentBean.select.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{AddAssignmentBean.select.selected}"/>
      <f:subview id="row"><h:inputHidden id="id0" value="#{children.value.id}"/></f:subview>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{children.value.name}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{children.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{children.value.path}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="add" value="Add" binding="#{AddAssignmentBean.addAssignmentButton}"/>
</h:form>
<script type="text/javascript">
<h:outputText value="#{AddAssignmentBean.reloadNavigation}" escape="false"/>;
</script>
</body>
</html>
</f:view>
