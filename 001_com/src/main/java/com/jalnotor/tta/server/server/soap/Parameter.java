/*
 * Ordered container of named values, built with addParam and read back through getKeysInOrder and
 * getValue. Repeated keys build up into an ArrayList, and a nested Parameter whose item child is a
 * list is stored as a String[].
 */
package com.jalnotor.tta.server.server.soap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class Parameter implements IContainer 
{
    private LinkedHashMap<String,Object> m_params = new LinkedHashMap<String,Object>();
    
    public Parameter()
    {
        
    }
    
    public Iterator<String> getKeysInOrder()
    {
        return m_params.keySet().iterator();
    }
    
    public Object getValue(String key)
    {
        return m_params.get(key);
    }
    
    public int getSize()
    {
        return m_params.size();
    }
    

    /**
     * E.g. adding a=x and then a=y stores a=[x, y], and a third a=z appends to that list. If the
     * first value stored is itself an ArrayList, later values are appended to it. A null value
     * counts as absent, so the next value for that key replaces it.
     */
    public void addParam(String key,Object value)
    {
        if (value instanceof Parameter)
        {
            Parameter pv = (Parameter)value;
            Object iv = pv.getValue("item");
            // A nested Parameter holding several item children collapses to a String[] of them; a
            // single item child leaves the Parameter unchanged.
            if (iv != null && iv instanceof ArrayList)
            {
                String[] array = new String[((ArrayList)iv).size()];
                ((ArrayList)iv).toArray(array);
                value = array;
            }
        }
        
        Object current = m_params.get(key);
        
        if (current == null)
        {
            m_params.put(key, value);
        }
        else
        {
            if (current instanceof ArrayList)
            {
                ArrayList al = (ArrayList)current;
                al.add(value);
            }
            else
            {
                ArrayList al = new ArrayList(4);
                al.add(current);
                al.add(value);
                m_params.put(key, al);
            }
            
        }
    }
    
    public String toString()
    {
        return m_params.toString();
    }
}
