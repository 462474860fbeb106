<%-- The client printing settings of the object shown (UserBean), the "user_printing" tab: inherited (the values
     its parent gives are shown) or its own. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<f:view>
<html>
<head><title>Configuration Manager</title></head>
<body>
<h:form id="PrintingForm">
  <h:panelGrid columns="2" rendered="#{UserBean.loadParentPrintingSettings}">
    <h:outputLabel for="isSpecificPrinting" value="#{UserBean.specificPrintingLabel}"/>
    <h:selectBooleanCheckbox id="isSpecificPrinting" value="#{UserBean.isSpecificPrinting}"/>
    <h:outputLabel for="clientPrinter" value="Client printers"/>
    <h:selectOneMenu id="clientPrinter" value="#{UserBean.clientPrinter}">
      <f:selectItems value="#{UserBean.clientPrinterChoices}"/>
    </h:selectOneMenu>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentClientPrinter" value="#{UserBean.parentClientPrinter}"/>
    <h:outputLabel for="isPdfPrinter" value="PDF printer"/>
    <h:selectBooleanCheckbox id="isPdfPrinter" value="#{UserBean.isPdfPrinter}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentIsPdfPrinter" value="#{UserBean.parentIsPdfPrinter}"/>
    <h:outputLabel for="isPdfPrinterDefault" value="PDF printer is the default"/>
    <h:selectBooleanCheckbox id="isPdfPrinterDefault" value="#{UserBean.isPdfPrinterDefault}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentIsPdfPrinterDefault" value="#{UserBean.parentIsPdfPrinterDefault}"/>
    <h:outputLabel for="isPdfViewer" value="PDF viewer printer"/>
    <h:selectBooleanCheckbox id="isPdfViewer" value="#{UserBean.isPdfViewer}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentIsPdfViewer" value="#{UserBean.parentIsPdfViewer}"/>
    <h:outputLabel for="isPdfViewerDefault" value="PDF viewer printer is the default"/>
    <h:selectBooleanCheckbox id="isPdfViewerDefault" value="#{UserBean.isPdfViewerDefault}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentIsPdfViewerDefault" value="#{UserBean.parentIsPdfViewerDefault}"/>
    <h:outputLabel for="printingDriver" value="PDF printer driver"/>
    <h:inputText id="printingDriver" value="#{UserBean.printingDriver}"/>
    <h:outputText value="Inherited"/>
    <h:outputText id="parentPrintingDriver" value="#{UserBean.parentPrintingDriver}"/>
  </h:panelGrid>
  <h:commandButton id="save" value="Save" action="#{UserBean.saveEntity}" disabled="#{UserBean.readOnly}"/>
  <h:panelGroup id="alert" rendered="#{ConfigManagerBean.alert && !ConfigManagerBean.alertEmpty}" layout="block">
    <h:outputText styleClass="alertSummary" value="#{ConfigManagerBean.alertBinding.summary}"/>:
    <h:outputText styleClass="alertDetail" value="#{ConfigManagerBean.alertBinding.detail}"/>
  </h:panelGroup>
</h:form>
</body>
</html>
</f:view>
