<%-- The objects to add, searched (AddAssignmentBean.searchProvider): select the ones to add and add them, search
     again, or browse the tree instead. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SearchForm">
  <h:outputLabel for="criteria" value="#{AddAssignmentBean.label}"/>
  <h:inputText id="criteria" value="#{AddAssignmentBean.criteria}"/>
  <h:commandButton id="search" value="Search" action="#{AddAssignmentBean.search}"/>
  <h:commandButton id="browse" value="Browse" action="#{AddAssignmentBean.browse}"/>
</h:form>
<h:form id="ResultsForm" target="_top">
  <ui:tableRowGroup id="results" binding="#{AddAssignmentBean.searchGroup}" sourceData="#{AddAssignmentBean.searchProvider}"
      sourceVar="results" selected="#{AddAssignmentBean.searchSelect.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{AddAssignmentBean.searchSelect.selected}"/>
      <f:subview id="row"><h:inputHidden id="id0" value="#{results.value.id}"/></f:subview>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{results.value.name}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{results.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{results.value.path}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="add" value="Add" binding="#{AddAssignmentBean.addAssignmentButton}"/>
</h:form>
</body>
</html>
</f:view>
