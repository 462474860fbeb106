package com.jalnotor.tta.admin.common;

import java.io.Serializable;

/**
 * <code>IAdminObject</code> is the main interface to objects that encapsulate Lorranix admin objects,
 * either <i>on disk</i> or in the <i>environment</i>.
 * Objects of this class will have the objects as data items, as well as the necessary logic to carry out
 * common or specialized actions. A admin object  will acts as a <i>gateway</i> to the underlying object representation, using it
 * but never revealing the representation of the object to any other object.
 * <p><b>Note:</b> The use of admin objects is independent of whether it is used to encapsulate JNDI
 * <i>on disk or in the environment</i>.
 */


public interface IAdminObject extends Serializable
{

    /** The Admin Console type of the object */
    String getTTAObjectType();

    /** A <i>simple</i> and brief name for the admin object */
    String getName();

}
