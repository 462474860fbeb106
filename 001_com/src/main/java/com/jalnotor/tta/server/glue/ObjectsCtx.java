/*
 * Collects several result objects for operations that return a list. Each addObject makes a new
 * current object and also appends it, so later attribute calls fill the object appended last.
 * getResultObjects dumps the objects in insertion order, building a new list on every call.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadObject;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

public class ObjectsCtx extends ObjectCtx implements IObjectsCtx 
{	
	private Vector resultObjects = new Vector ();

	public ObjectsCtx(Object source, DirContext userContext,
		boolean peerConnection, String FQName, int infolevel)
        {
		super(source, userContext, peerConnection, FQName, infolevel);
	}

	public AsadList getResultObjects(){
		AsadList resultList = new AsadList(AsadObject.class);
		Enumeration enumeration = resultObjects.elements();
		while (enumeration.hasMoreElements()) {
			ObjectCtx.DataObject dataObj = (ObjectCtx.DataObject) enumeration.nextElement();
			resultList.add(dataObj.dump());
		}

		return resultList;
	}
	public int getResultCount() {
		return resultObjects.size();
	}
 
	public void addObject (String FQName) {
		super.addObject(FQName);
		resultObjects.addElement(currentObject);
	}
}
