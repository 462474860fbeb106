<%-- Client printing (ArrayBean), in the NavBody frame of the "generalPrinting" tab. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PrintingForm">
  <h:panelGrid columns="2">
    <h:outputLabel for="clientPrinter" value="Client printers"/>
    <h:selectOneMenu id="clientPrinter" value="#{ArrayBean.clientPrinter}">
      <f:selectItems value="#{ArrayBean.clientPrinterChoices}"/>
    </h:selectOneMenu>
    <h:outputLabel for="isPdfPrinter" value="PDF printer"/>
    <h:selectBooleanCheckbox id="isPdfPrinter" value="#{ArrayBean.isPdfPrinter}"/>
    <h:outputLabel for="isPdfPrinterDefault" value="PDF printer is the default"/>
    <h:selectBooleanCheckbox id="isPdfPrinterDefault" value="#{ArrayBean.isPdfPrinterDefault}"/>
    <h:outputLabel for="isPdfViewer" value="PDF viewer printer"/>
    <h:selectBooleanCheckbox id="isPdfViewer" value="#{ArrayBean.isPdfViewer}"/>
    <h:outputLabel for="isPdfViewerDefault" value="PDF viewer printer is the default"/>
    <h:selectBooleanCheckbox id="isPdfViewerDefault" value="#{ArrayBean.isPdfViewerDefault}"/>
    <h:outputLabel for="printingDriver" value="PDF printer driver"/>
    <h:inputText id="printingDriver" value="#{ArrayBean.printingDriver}"/>
    <h:outputLabel for="printTimeout" value="Printer name mapping timeout"/>
    <h:inputText id="printTimeout" value="#{ArrayBean.printTimeout}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{ArrayBean.saveServer}" disabled="#{ArrayBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
