/*
 * Leaf context wrapping one AttributeBinding from a store: it serves that binding's attributes,
 * edits them when addressed by the empty name, and removes itself by asking its parent to unbind
 * the binding's name. Modify and unbind do nothing for any name other than the empty one.
 */
package com.jalnotor.jndi.provider.store;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.ModificationItem;

public class AttributeStoreContext extends BaseStoreContext implements TerminalContext {
    AttributeBinding data;

    public AttributeStoreContext(AttributeBinding data, Hashtable env, SimplePartialCompositeContext parent, String name) throws NamingException {
        super(env, parent, name, null);
        this.data = data;
    }

    public AttributeStoreContext(AttributeStoreContext c) throws NamingException {
        super(c);
        data = c.getData();
    }

    public AttributeBinding getData() {
        return data;
    }

    /**
     * With null ids every attribute comes back as is; otherwise a new set with the same case rule
     * gets a clone of each requested attribute that exists, so ids {"a","b"} where only a exists
     * yield just a. A null binding yields an empty case-ignoring set.
     */
    public Attributes f_getAttributes(FlatName name, String[] ids, Continuation cont) throws NamingException {
        if(data != null) {
            Attributes all = data.getAttributes();
            if(ids == null)
                return all;
            Attributes result = new BasicAttributes(all.isCaseIgnored());
            for(String id : ids) {
                Attribute attr = all.get(id);
                if(attr != null)
                    result.put((Attribute) attr.clone());
            }
            return result;
        }
        else
            return new BasicAttributes(true);
    }

    public void f_modifyAttributes(FlatName name, ModificationItem[] mods, Continuation cont) throws NamingException {
        if(isEmpty(name)) {
            Attributes attrs = getAttributes(name);
            simpleModifyAttributes(attrs, mods);
        }
    }

    /**
     * The parent holds this entry under data.getName(), so the removal happens there rather than
     * in this context.
     */
    public void f_unbind(FlatName name, Continuation cont) throws NamingException {
        if(name.isEmpty())
            parentctx.unbind(data.getName());
    }

	public String toString(){
		StringBuilder result = new StringBuilder();
		result.append("AttributeStoreContext\n");
		result.append("Data:\n");
		result.append(data.toString());
		result.append("\n");
		result.append("Attributes: ");
		result.append(data.getAttributes());
		return result.toString();
	}
}
