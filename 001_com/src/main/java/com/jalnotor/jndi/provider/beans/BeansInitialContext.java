package com.jalnotor.jndi.provider.beans;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.FlatContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.beans.Beans;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
  @class BeansInitialContext
  The implemention of javax.naming.Context for the <B><I>beans</I></B> URL
  scheme.
  Lookups on an object of this class return Java Bean instances.
  @see FlatContext
*/

public class
BeansInitialContext extends FlatContext {


    public
    BeansInitialContext(BeansInitialContext that)
    throws NamingException {
        super(that);
    }


    public
    BeansInitialContext(Hashtable environment)
    throws NamingException
    {
        super(environment);
    }


    /**
      Instantiate a JavaBean instance.
    */
    protected Object
    f_lookupLink(FlatName name, Continuation cont)
    throws NamingException {
        Object ans;

        // If no name is given, return a copy of this context.
        if (isEmpty(name)) {
            return copy();
        }

        try {

            ans = Beans.instantiate(null, name.get(0));

        } catch (IOException e) {
            throw
                namingException(CommunicationException.class, e, cont);

        } catch (ClassNotFoundException e) {
            throw
                namingException(NameNotFoundException.class, e, cont);

        } catch (IllegalArgumentException e) {
            throw
                namingException(InvalidNameException.class, e, cont);

        } catch (RuntimeException e) {

            throw e;
        }

        return ans;
    }


}
