package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.JavaAttributeConversion;

import java.io.File;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class DiskDSContextFactory extends BaseContextFactory {

	public Object getObjectInstance(Object refInfo, Name name, Context context, Hashtable env) throws Exception {
		// With no reference, name or context but an environment, this is the initial-context
		// request; anything else must carry a reference and name relative to a DiskDSContext.
		if (refInfo == null && name == null && context == null && env != null) {
			DiskDSInitialContext ctx = new DiskDSInitialContext(env);
			ctx.init();
			
			return ctx;
		} else if (refInfo != null && name != null && context instanceof DiskDSContext){
			if (name.isEmpty()) {
				//create a new instance of this same context
				return ((DiskDSContext)context).copy();
			} else {
				// The context's local name is cloned before the addAll so the parent context's own
				// name is not changed.
				Name internalName = (Name)((DiskDSContext)context).getLocalName().clone();
				internalName = internalName.addAll(name);
				
				DiskDSCacheObject diskDSCacheObj;
				//check if we are dealing with an internalRef or a DiskDSCacheObject
				if (refInfo instanceof DiskDSContext.InternalRef) {
					diskDSCacheObj = ((DiskDSContext.InternalRef)refInfo).getObj();
				} else if (refInfo instanceof DiskDSCacheObject) {
					diskDSCacheObj = (DiskDSCacheObject)refInfo;
				} else {
					return null;
				}
				
				File directory = diskDSCacheObj.getDirectory();
				// An InternalRef skips loading attributes and always yields a context.
				if (refInfo instanceof DiskDSContext.InternalRef) {
					//an internal ref always resolves to a context
					return this.getDiskDSContextInstance(env, (CompositeName)internalName, directory, (DiskDSContext)context); 
				}
				
				// get an instance of a disk ds object
				// if we are returning an object then create that java object and return it
				// else return an instance of a ds context
				Attributes attributes = diskDSCacheObj.loadAttributes();
				if (JavaAttributeConversion.representsJavaObject(attributes)) {
					return JavaAttributeConversion.convertToJavaObject(attributes);
				} else {
					return this.getDiskDSContextInstance(env, (CompositeName)internalName, directory, (DiskDSContext)context);
				}
			}
		}
		
		return null;
	}
	
	protected DiskDSContext getDiskDSContextInstance(Hashtable env, CompositeName localName, File dir, DiskDSContext context) throws NamingException {
		DiskDSContext newCTX = new DiskDSContext(env, localName, dir, context);
		newCTX.init();
		return newCTX;		
	}
}
