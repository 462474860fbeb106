<%-- The objects found (SelectLdapUserBean.searchProvider): select one and take it as the search root, search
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
  <h:outputLabel for="criteria" value="Search"/>
  <h:inputText id="criteria" value="#{SelectLdapUserBean.criteria}"/>
  <h:commandButton id="search" value="Search" action="#{SelectLdapUserBean.search}"/>
  <h:commandButton id="browse" value="Browse" action="#{SelectLdapUserBean.browse}"/>
</h:form>
<h:form id="ResultsForm" target="_top">
  <ui:tableRowGroup id="results" binding="#{SelectLdapUserBean.searchGroup}" sourceData="#{SelectLdapUserBean.searchProvider}"
      sourceVar="results" selected="#{SelectLdapUserBean.searchSelect.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{SelectLdapUserBean.searchSelect.selected}"/>
      <f:subview id="row"><h:inputHidden id="id0" value="#{results.value.id}"/></f:subview>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{results.value.name}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{results.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{results.value.path}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="choose" value="Select" action="#{LdapSearchBean.selectRootDn}"/>
</h:form>
</body>
</html>
</f:view>
