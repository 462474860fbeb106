package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.toolkit.utils.AttributeBinding;

import java.io.IOException;
import java.io.Serializable;

import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;

/** <p> This interface defines an abstract factory model for FileArchive services
 * a FileArchiveModel manages one Binding, which has an Object object, a String 
 * name, and an Attributes listing.  This model is designed with the assumption 
 * that all of the data within the ArchiveFileNode can be encapsulated within the
 * Attributes class, however this is not mandatory since the name-Object binding 
 * for all of this can also be encapsulated in the AttributeBinding implementation
 * returned by the <code>get</code> methods of this model</p>
 *
 */
public interface FileArchiveModel extends FileAssociation, Serializable {

	/**
	 * Return the binding within this model that is related to the key (may be 
	 * the full name, the lookup name etc).  Note that we are using a subclass
	 * of binding here (AttributeBinding) so we may pass attributes as well.  The
	 * key will contain an escaped name, the binding returned will contain an 
	 * unescaped name.
	 *
	 * @param key the key by which this model will lookup the binding
	 *
	 * @return AttributeBinding the Binding with the given key (if it exists)
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public AttributeBinding get(final String key) throws IOException;

	/**
	 * Return all of the bindings within this model that are related to the key
	 * (may be the full name, the lookup name etc).  Again we use AttributeBinding
	 * here since that may contain attributes as well.  The key passed in will be 
	 * assumed to be unescaped, whereas the enumeration returned will have bindings
	 * with names appropriate to that of the context looking it up.
	 *
	 * @param key the key by which this model will lookup the binding
	 *
	 * @return NamingEnumeration a naming enumeration over the bindings within
	 *                           this model that are found to match the given key
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public NamingEnumeration getAll(final String key) throws IOException;

	/**
	 * Put the given binding into the model
	 *
	 * @param binding the binding to put into the model
	 *
	 * @return AttributeBinding an (previous?) AttributeBinding with the given 
	 *                          key (if it exists)
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public AttributeBinding put(final AttributeBinding binding)
		throws IOException;

	/**
	 * Remove the binding within this model (if it exists) that matches the key 
	 * (full name, lookup name etc).  Note that it is up to the model to ensure 
	 * the backend storage is updated when this method is invoked.
	 *
	 * @param key the key by which this model will lookup the binding
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public AttributeBinding remove(final String key) throws IOException;

	/**
	 * Set the <code>DirContext</code> for the given schema object.
	 * This schema context should be used in conjunction with the values
	 * in this context to create the necessary bindings.
	 *
	 * @param ctx the schema <code>DirContext</code>
	 */
	public void setSchema(DirContext ctx);

}
