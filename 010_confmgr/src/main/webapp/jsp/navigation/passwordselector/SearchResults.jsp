<%-- The user identities or application servers found (PasswordsBean.searchProvider): select one and take it back
     to NewPassword.jsp, search again, or browse the tree instead. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SearchForm">
  <h:outputLabel for="criteria" value="#{PasswordsBean.label}"/>
  <h:inputText id="criteria" value="#{PasswordsBean.criteria}"/>
  <h:commandButton id="search" value="Search" action="#{PasswordsBean.search2}"/>
  <h:commandButton id="browse" value="Browse" action="#{PasswordsBean.browse}"/>
</h:form>
<h:form id="ResultsForm" target="_top">
  <ui:tableRowGroup id="results" binding="#{PasswordsBean.searchGroup}" sourceData="#{PasswordsBean.searchProvider}"
      sourceVar="results" selected="#{PasswordsBean.searchSelect.selectedState}" border="1">
    <h:column><h:selectBooleanCheckbox id="select" value="#{PasswordsBean.searchSelect.selected}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{results.value.name}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{results.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{results.value.path}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="select" value="Select" action="#{PasswordsBean.selectAction}"/>
</h:form>
</body>
</html>
</f:view>
