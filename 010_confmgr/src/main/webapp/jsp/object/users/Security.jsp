<%-- The connection definitions of the object shown (ConnectionsBean.table: its own, then those it inherits), the
     "user_security" tab: select one to change it in the fields below, add the fields as a new one, delete or move
     the selected ones. They apply while connection definitions are on in the global Security settings. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<%@ taglib uri="http://www.sun.com/web/ui" prefix="ui" %>
<f:view>
<html>
<head><title>Configuration Manager</title>
<script type="text/javascript">
function alertSaveContentForm(message) { return true; }
function disableActions() { }
function initAllRows() { }
</script>
</head>
<body>
<h:form id="SecurityForm">
  <h:outputText value="Connection definitions are off in the global Security settings." rendered="#{!ConnectionsBean.globalEnabled}"/>
  <ui:table id="connections" binding="#{ConnectionsBean.table}"/>
  <h:commandButton id="select" value="Edit Selected" action="#{ConnectionsBean.selectConnection}"/>
  <h:commandButton id="delete" value="Delete" action="#{ConnectionsBean.deleteConnections}" disabled="#{UserBean.readOnly}"/>
  <h:commandButton id="up" value="Move Up" action="#{ConnectionsBean.moveConnectionUp}" disabled="#{UserBean.readOnly}"/>
  <h:commandButton id="down" value="Move Down" action="#{ConnectionsBean.moveConnectionDown}" disabled="#{UserBean.readOnly}"/>
  <h:panelGrid columns="2">
    <h:outputLabel for="clientAddress" value="Client address"/>
    <h:inputText id="clientAddress" value="#{ConnectionsBean.clientAddress}"/>
    <h:outputLabel for="serverAddress" value="Server address"/>
    <h:inputText id="serverAddress" value="#{ConnectionsBean.serverAddress}"/>
    <h:outputLabel for="connectionType" value="Connection type"/>
    <h:selectOneMenu id="connectionType" value="#{ConnectionsBean.connectionType}">
      <f:selectItems value="#{ConnectionsBean.connectionTypes}"/>
    </h:selectOneMenu>
  </h:panelGrid>
  <h:commandButton id="add" value="Add" action="#{ConnectionsBean.addConnection}" disabled="#{UserBean.readOnly}"/>
  <h:commandButton id="edit" value="Save Changes" action="#{ConnectionsBean.editConnection}" disabled="#{UserBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
