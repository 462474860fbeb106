<%-- The children of the node selected in the tree (BrowseBean.provider), in the Children frame: open one in the
     object view, create one (NewEntity.jsp), delete or duplicate the selected ones, reload. After a change the tree
     frame is reloaded (BrowseBean.reloadNavigation). A search shows its results in the NavBody frame. New... is for
     an ENS node (the users' root too, where organizations are made), where BrowseBean.showNew is false
     (NavigationTree.isSelectedLdap answers whether the node is ENS-backed). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="SearchForm" target="NavBody">
  <h:outputLabel for="criteria" value="#{SearchBean.label}"/>
  <h:inputText id="criteria" value="#{SearchBean.criteria}"/>
  <h:commandButton id="search" value="Search" action="#{SearchBean.search}"/>
</h:form>
<h:form id="ChildrenForm">
  <h3><h:outputText value="#{BrowseBean.tableTitle}"/></h3>
  <ui:tableRowGroup id="children" binding="#{BrowseBean.group}" sourceData="#{BrowseBean.provider}" sourceVar="children"
      selected="#{BrowseBean.select.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{BrowseBean.select.selected}" rendered="#{BrowseBean.editTable}"/>
      <f:subview id="row"><h:inputHidden id="id0" value="#{children.value.id}"/></f:subview>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet>
      <h:commandLink id="show" value="#{children.value.name}" action="#{ConfigManagerBean.showObject}" target="_top">
        <f:param name="ID" value="#{children.value.id}"/>
      </h:commandLink>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{children.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{children.value.path}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Repository"/></f:facet><h:outputText value="#{children.value.backend}"/></h:column>
  </ui:tableRowGroup>
  <h:outputLink id="new" value="NewEntity.jsp" target="NavBody" rendered="#{BrowseBean.editTable && !BrowseBean.showNew}"><h:outputText value="New..."/></h:outputLink>
  <h:panelGroup rendered="#{BrowseBean.editTable && !BrowseBean.ldapContainer}">
    <h:commandButton id="duplicate" value="Duplicate" actionListener="#{BrowseBean.duplicateAction}"/>
    <h:commandButton id="delete" value="Delete" actionListener="#{BrowseBean.deleteAction}"/>
  </h:panelGroup>
  <h:commandButton id="reload" value="Reload" actionListener="#{BrowseBean.reloadAction}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
<script type="text/javascript">
<h:outputText value="#{BrowseBean.reloadNavigation}" escape="false"/>;
</script>
</body>
</html>
</f:view>
