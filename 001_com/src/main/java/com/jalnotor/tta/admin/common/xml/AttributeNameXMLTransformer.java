/*
 * Replaces the value of each "name" attribute on start tags named "attribute" or "attributes" with
 * its localised title, then hands every event to the parent transformer for output. Titles come
 * from a shared resource bundle, and names without a title pass through unchanged.
 */
package com.jalnotor.tta.admin.common.xml;

import com.jclark.xml.output.XMLWriter;
import com.jclark.xml.parse.StartElementEvent;
import com.jalnotor.cid.xml.NormalXMLTransformer;
import com.jalnotor.cid.xml.adaptors.StartElementEventAdaptor;
import com.jalnotor.tta.admin.common.CCResource;
import com.jalnotor.tta.admin.common.actions.ValidateCommand;

import java.io.IOException;
import java.io.InputStream;

/**
 * Substitute localised attribute titles for the 'name' attributes
 * of 'attribute' and 'attributes' tags.
 */
public class AttributeNameXMLTransformer extends NormalXMLTransformer {

	/**
	 * Singleton that supplies the attribute bundle for every lookup.
	 */
	CCResource resource = CCResource.instance();

	public AttributeNameXMLTransformer(XMLWriter xmlWriter) throws IOException {
		super(xmlWriter);
	}

	public AttributeNameXMLTransformer(InputStream stream, XMLWriter xmlWriter) throws IOException {
		super(stream, xmlWriter);
	}

	public void startElement(StartElementEvent event) throws IOException {
		String tagName = event.getName();
		// The tag match is case-sensitive, and other elements go out untouched.
		if ((tagName.equals("attribute")) || (tagName.equals("attributes"))) {
			event = substitute(event);
		}
		super.startElement(event);
	}

	String localise(String s) {
		String r = ValidateCommand.getAttributeTitleValue(resource.getAttributeBundle(), s);
		// Falls back to the raw name when no title exists, so the output keeps a value.
		if (r == null) {
			return s;
		}
		return r;
	}

	StartElementEvent substitute(StartElementEvent event) {
		// Wraps the event instead of copying it and overrides only the two value getters; "name"
		// matches in any case, e.g. "NAME".
		return new StartElementEventAdaptor(event) {
			public String getAttributeValue(String attr) {
				String r = event.getAttributeValue(attr);
				if (attr.equalsIgnoreCase("name")) {
					r = localise(r);
				}
				return r;
			}
			// Positional reads also localise, so callers that read by index see the same values as
			// lookups by name.
			public String getAttributeValue(int pos) {
				String attributeName = event.getAttributeName(pos);
				String r = event.getAttributeValue(pos);
				if (attributeName.equalsIgnoreCase("name")) {
					r = localise(r);
				}
				return r;
			}
		};
	}
}
