/*
 * Treats binding keys as composite names. Its getAll returns only the bindings that are direct
 * children of the given name, read lazily from one snapshot of the file.
 */
package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class HierarchicalFileArchiveModel extends FlatFileArchiveModel {
	public HierarchicalFileArchiveModel(File f) {
		super(f);
	}
	
	@SuppressWarnings("unchecked")
	public synchronized NamingEnumeration getAll(final String id) throws IOException {
		final Hashtable h = refreshFromFile();
		try {
			final CompositeName cname = new CompositeName(id);
			final Enumeration keys = h.keys();
			return new BaseListEnumerator() {
				// Computed ahead so hasMore can answer without advancing.
				String nextKeyMatch =findNextKey();
				public boolean hasMore() {
					return nextKeyMatch != null;
				}
	
				public Object next() {
					if (!hasMore()) {
						throw new NoSuchElementException();
					}
					Object rc = h.get(nextKeyMatch);
					nextKeyMatch = findNextKey();
					if (rc == null)
						return next();
					return rc;
				}
	
				// finds the next key that is a direct child of id
				String findNextKey() {
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						// The string prefix test is a quick filter, and the component checks below
						// decide. For id a, key a/b matches, a/b/c has too many components, and
						// ab/x fails the component startsWith.
						if (!key.startsWith(id))
							continue;
						try {
							CompositeName cname2 = new CompositeName(key);
							if (cname2.size() != cname.size() + 1)
								continue;
							if (!cname2.startsWith(cname))
								continue;
							return key;
						}catch (NamingException ignored) {
						}
					}
					return null;
				}
			};
			} catch (NamingException ex) {
				// An id that isn't a valid composite name yields an empty enumeration.
				return BaseListEnumerator.EMPTY_ENUMERATION;
			}
		}
	}
