package com.jalnotor.jndi.beans;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * A bean paired with the name it is stored under. A bean property of this
 * type is stored as the name alone; when the owning bean is read back, the
 * name is looked up again (see resolve). A name starting with "./" is relative
 * to the context that holds the owning bean; names starting with ".../", such as
 * ".../_beans/" plus a class name, are looked up from the federation's root.
 */
public class NamedBean implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Object bean;
    private String name;
    private transient NamingException failure;

    public NamedBean(Object bean, String name)
    {
        this.bean = bean;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the bean, or null when it has not been looked up.
     *
     * @throws NamingException if looking it up by name failed.
     */
    public Object getBean() throws NamingException
    {
        if (failure != null)
            throw failure;
        return bean;
    }

    /**
     * Looks the bean up by name if it is not held yet. A failure is kept, and
     * getBean() throws it, so that the owner can report which bean did not load.
     *
     * @param ctx the context holding the owning bean's context
     * @param base the name, relative to ctx, of the context holding the owning bean
     */
    public void resolve(Context ctx, Name base)
    {
        if (bean != null || name == null)
            return;
        try
        {
            Name n;
            if (name.startsWith("./"))
            {
                n = new CompositeName();
                for (int i = 0; i < base.size(); i++)
                    n.add(base.get(i));
                n.addAll(new CompositeName(name.substring(2)));
            }
            else
            {
                n = new CompositeName(name);
            }
            if (name.startsWith(".../"))
            {
                Hashtable env = (Hashtable) ctx.getEnvironment().clone();
                Object federation = env.get("java.naming.federation.factory.initial");
                if (federation != null)
                    env.put(Context.INITIAL_CONTEXT_FACTORY, federation);
                ctx = new InitialContext(env);
            }
            bean = ctx.lookup(n);
            failure = null;
        }
        catch (NamingException e)
        {
            failure = e;
        }
    }
}
