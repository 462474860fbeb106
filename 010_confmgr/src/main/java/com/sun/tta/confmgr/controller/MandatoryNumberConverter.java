package com.sun.tta.confmgr.controller;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

public class MandatoryNumberConverter implements Converter {
    /**
     * Convert from string to Object for MandatoryNumberField
     * @param FacesContext, UIComponent
     * @return Object whose data has been converted for MandatoryNumberField
     */
   public Object getAsObject(FacesContext context, UIComponent component, String value) {

        // An empty or missing entry becomes the string "-5", so an unset mandatory field still
        // yields a value; the result stays a String, not a number.
        String ret = value;
        if( value == null || value.length() == 0)
            ret = "-5";
        return ret;
   }

    /**
     * Convert from Object to string for MandatoryNumberField
     * @param FacesContext, UIComponent,Object
     * @return String whose data has been converted for MandatoryNumberField
     */
   public String getAsString(FacesContext context, UIComponent component, Object value) {
        // Returns an empty string when value is null.
        return value == null ? "" : value.toString();
   }

}
