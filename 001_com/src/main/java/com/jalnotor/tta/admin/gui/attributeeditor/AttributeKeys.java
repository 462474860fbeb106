/*
 * String constants for the attribute editor: key and element names, plus numeric and textual
 * spellings of boolean flag values.
 */
package com.jalnotor.tta.admin.gui.attributeeditor;

/**
 * Constants used by the attribute editor.
 */
public interface AttributeKeys {

    String ATTRIBUTE = "attribute";
    String BEAN = "bean";
    String EDITABLE = "editable";
    String DEFAULT = "default";
    String ALLOWED = "allowedvalues";
    String DISPLAY = "displayvalues";
    String FALSE = "0";
    String TRUE = "1";
    String TEXTFALSE = "false";
    String TEXTTRUE = "true";
}//end interface
