<%-- The children of the node selected in the tree (PasswordsBean.treeProvider): select one and take it
     (PasswordsBean.selectAction, back to NewPassword.jsp in the whole window), or search instead. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SearchForm" target="SelectorBody">
  <h:outputLabel for="criteria" value="#{PasswordsBean.label}"/>
  <h:inputText id="criteria" value="#{PasswordsBean.criteria}"/>
  <h:commandButton id="search" value="Search" action="#{PasswordsBean.search2}"/>
</h:form>
<h:form id="ChildrenForm" target="_top">
  <h3><h:outputText value="#{PasswordsBean.tableTitle}"/></h3>
  <ui:tableRowGroup id="children" binding="#{PasswordsBean.treeGroup}" sourceData="#{PasswordsBean.treeProvider}" sourceVar="children"
      selected="#{PasswordsBean.treeSelect.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{PasswordsBean.treeSelect.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{children.value.name}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{children.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{children.value.path}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="select" value="Select" action="#{PasswordsBean.selectAction}"/>
</h:form>
</body>
</html>
</f:view>
