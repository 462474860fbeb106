<%-- The children of the node selected in the tree (NewMappingBean.provider): select the application and add the
     mapping of the type typed here to it (NewMappingBean.create). --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="ChildrenForm">
  <h3><h:outputText value="#{NewMappingBean.tableTitle}"/></h3>
  <ui:tableRowGroup id="children" binding="#{NewMappingBean.group}" sourceData="#{NewMappingBean.provider}" sourceVar="children"
      selected="#{NewMappingBean.select.selectedState}" border="1">
    <h:column>
      <h:selectBooleanCheckbox id="select" value="#{NewMappingBean.select.selected}"/>
      <f:subview id="row"><h:inputHidden id="id0" value="#{children.value.id}"/></f:subview>
    </h:column>
    <h:column><f:facet name="header"><h:outputText value="Name"/></f:facet><h:outputText value="#{children.value.name}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Type"/></f:facet><h:outputText value="#{children.value.type}"/></h:column>
    <h:column><f:facet name="header"><h:outputText value="Location"/></f:facet><h:outputText value="#{children.value.path}"/></h:column>
  </ui:tableRowGroup>
  <h:outputLabel for="mapType" value="Mapping"/>
  <h:inputText id="mapType" value="#{NewMappingBean.mapType}"/>
  <h:commandButton id="add" value="Add" action="#{NewMappingBean.create}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
<script type="text/javascript">
<h:outputText value="#{NewMappingBean.reloadNavigation}" escape="false"/>;
</script>
</body>
</html>
</f:view>
