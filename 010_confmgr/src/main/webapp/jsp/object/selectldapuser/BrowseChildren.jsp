<%-- The children of the node selected in the tree (SelectLdapUserBean.provider): select one and take it as the
     search root (LdapSearchBean.selectRootDn, its answer in the whole window), or search instead. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SearchForm" target="AddAssignBody">
  <h:outputLabel for="criteria" value="Search"/>
  <h:inputText id="criteria" value="#{SelectLdapUserBean.criteria}"/>
  <h:commandButton id="search" value="Search" action="#{SelectLdapUserBean.search}"/>
</h:form>
<h:form id="ChildrenForm" target="_top">
  <h3><h:outputText value="#{SelectLdapUserBean.tableTitle}"/></h3>
  <ui:tableRowGroup id="children" binding="#{SelectLdapUserBean.group}" sourceData="#{SelectLdapUserBean.provider}" sourceVar="children"
      selected="#{SelectLdapUserBean.select.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{SelectLdapUserBean.select.selected}"/>
      <f:subview id="row"><h:inputHidden id="id0" value="#{children.value.id}"/></f:subview>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{children.value.name}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{children.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{children.value.path}"/></h:column>
  </ui:tableRowGroup>
  <h:commandButton id="choose" value="Select" action="#{LdapSearchBean.selectRootDn}"/>
</h:form>
<script type="text/javascript">
<h:outputText value="#{SelectLdapUserBean.reloadNavigation}" escape="false"/>;
</script>
</body>
</html>
</f:view>
