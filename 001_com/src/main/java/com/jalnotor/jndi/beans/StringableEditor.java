/*
 * Edits Stringable values as text: getAsText uses toString (null gives "null"), while setAsText
 * parses into the current value in place, so a value must already be set.
 */
package com.jalnotor.jndi.beans;

import com.jalnotor.cid.common.Stringable;

import java.beans.PropertyEditorSupport;

public class StringableEditor extends PropertyEditorSupport
{

    public String getAsText()
    {
        Stringable val = (Stringable) getValue();
        return (val == null) ? String.valueOf((Object) null) :
                String.valueOf(val.toString());
    }

    public void setAsText(String str)
    {
        Stringable val = (Stringable) getValue();
        val.fromString(str);
        setValue(val);
    }
}
