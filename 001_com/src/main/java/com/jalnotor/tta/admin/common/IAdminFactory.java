/*
 * Factory contract for building the admin directory object that represents a named entry with its
 * context and attributes.
 */
package com.jalnotor.tta.admin.common;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public interface IAdminFactory {
    IAdminDirObject makeAdminDirObject(Name name, DirContext context, Attributes attrs) throws NamingException;
}
