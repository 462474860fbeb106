package com.jalnotor.tta.admin.common.actions.beans.typehandlers;

import com.jalnotor.tta.admin.common.actions.beans.TypeConversionException;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNBeanMachine;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class NamedBeanTypeHandler implements ITypeHandler {

    private static final String BEANS_CTX_NAME = ".../_service/sco/tta/config/beans/";

    /**
     * Implementation of the ITypeHandler Interface to handle name bean types
     * @param className The name of the bean, absolute or relative to the beans context
     * @param context The context used to look up the bean
     * @return The value of the data obtained
     * @throws TypeConversionException this will be thrown if an error is detected
     */
    public Object handle(String className, DirContext context ) throws TypeConversionException {
        Object returnValue = null;
        try {
            Object o = null;
            CompositeName contextName;
            // Names starting with "..." are used as given; "./name" and a bare name are both
            // resolved under BEANS_CTX_NAME. For example, "./foo" and "foo" both become
            // ".../_service/sco/tta/config/beans/foo".
            if ( className.startsWith( "..." ) ) {
                contextName = new CompositeName( className );
            } else if ( className.startsWith( "./" ) ) {
                // Drops the two-character "./" prefix before appending to the beans context.
                String relativeName = className.substring( 2 );
                contextName = new CompositeName( BEANS_CTX_NAME + relativeName );
            } else {
                contextName = new CompositeName( BEANS_CTX_NAME + className );
            }
            Object obj = context.lookup( contextName );
            // The full composite name, not the caller's short name, is passed on, so the bean sees
            // its absolute location.
            returnValue = TFNBeanMachine.newInstance( obj, contextName.toString() );
        } catch ( InvalidNameException ine ) {
            throw new TypeConversionException( "Could not find bean " + className + "invallid name.", ine );
        } catch ( NameNotFoundException nnfe ) {
            throw new TypeConversionException( "Could not find bean " + className, nnfe );
        } catch ( NamingException ne ) {
            throw new TypeConversionException( "Error finding bean " + className, ne );
        }
        return returnValue;
    }

}
