package com.jalnotor.tta.admin.common.actions;

import java.util.Vector;

import javax.naming.directory.Attribute;

public class PersonValidateObjectCommand extends ValidateObjectCommand {

    protected void checkAllowedValues(Attribute att, Vector oclasses) {
        // Themes are not checked against the values allowed by the
        // config for the template
        if ((att != null) && (att.getID().equals("scottatheme"))) {
            return;
        } else {
            super.checkAllowedValues(att, oclasses);
        }
    }
}
