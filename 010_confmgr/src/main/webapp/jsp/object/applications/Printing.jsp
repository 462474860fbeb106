<%-- The client printing settings: inherited (the values its parent gives are shown) or its own, of the application shown (ApplicationBean), the "application_printing" tab of its object view. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PrintingForm">
  <h:panelGrid columns="2" rendered="#{ApplicationBean.loadParentPrintingSettings}">
    <h:outputLabel for="isSpecificPrinting" value="#{ApplicationBean.specificPrintingLabel}"/>
    <h:selectBooleanCheckbox id="isSpecificPrinting" value="#{ApplicationBean.isSpecificPrinting}"/>
    <h:outputLabel for="clientPrinter" value="Client printers"/>
    <h:selectOneMenu id="clientPrinter" value="#{ApplicationBean.clientPrinter}">
      <f:selectItems value="#{ApplicationBean.clientPrinterChoices}"/>
    </h:selectOneMenu>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentClientPrinter" value="#{ApplicationBean.parentClientPrinter}"/>
    <h:outputLabel for="noPrintPrefs" value="No printing preferences"/>
    <h:selectBooleanCheckbox id="noPrintPrefs" value="#{ApplicationBean.noPrintPrefs}"/>
    <h:outputLabel for="isPdfPrinter" value="PDF printer"/>
    <h:selectBooleanCheckbox id="isPdfPrinter" value="#{ApplicationBean.isPdfPrinter}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentIsPdfPrinter" value="#{ApplicationBean.parentIsPdfPrinter}"/>
    <h:outputLabel for="isPdfPrinterDefault" value="PDF printer is the default"/>
    <h:selectBooleanCheckbox id="isPdfPrinterDefault" value="#{ApplicationBean.isPdfPrinterDefault}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentIsPdfPrinterDefault" value="#{ApplicationBean.parentIsPdfPrinterDefault}"/>
    <h:outputLabel for="isPdfViewer" value="PDF viewer printer"/>
    <h:selectBooleanCheckbox id="isPdfViewer" value="#{ApplicationBean.isPdfViewer}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentIsPdfViewer" value="#{ApplicationBean.parentIsPdfViewer}"/>
    <h:outputLabel for="isPdfViewerDefault" value="PDF viewer printer is the default"/>
    <h:selectBooleanCheckbox id="isPdfViewerDefault" value="#{ApplicationBean.isPdfViewerDefault}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentIsPdfViewerDefault" value="#{ApplicationBean.parentIsPdfViewerDefault}"/>
    <h:outputLabel for="printingDriver" value="PDF printer driver"/>
    <h:inputText id="printingDriver" value="#{ApplicationBean.printingDriver}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentPrintingDriver" value="#{ApplicationBean.parentPrintingDriver}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{ApplicationBean.saveEntity}" disabled="#{ApplicationBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
