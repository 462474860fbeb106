/*
 * Picks the context class for an object: all-null arguments with an environment give the root
 * class-directory context, otherwise the object's runtime type selects an array, enumeration,
 * vector, hashtable, class, directory or plain object context, and a null object yields a null
 * context.
 */
package com.jalnotor.jndi.provider.javaobjects;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;

public class JavaContextFactory extends BaseContextFactory {

// OOPS: doesn't get changed on the fly...
static String classDir = BasicServerPolicy.getBasicServerPolicy().getBootstrapValues().getInstallDir()+"/bin/java";
/**
 * Any type listed here is wrapped as a plain object context before the other type checks.
 */
static Class nonContainingClasses[] = {};

public Object getObjectInstance(Object obj, Name name, Context ctx,
	    Hashtable env) throws Exception {
    if (obj == null && name == null && ctx == null && env != null)
	return new InitialJavaContext(env, new File(classDir), true);
    if (obj instanceof BaseJavaContext)
	return obj;
    // Only the first component of name becomes the child name, so name must be non-null past this
    // point.
    String n = name.get(0);
    if (obj != null) {
	Class cl = obj.getClass();
	for (int i = 0; i < nonContainingClasses.length; i++)
		if (nonContainingClasses[i].isInstance(obj))
		    return new ObjectJavaContext(obj, n, ctx, env);
	// Primitive arrays are checked first because casting them to Object[] would fail.
	if (cl.isArray() && cl.getComponentType().isPrimitive())
	    return new PrimitiveArrayContext(obj, n, ctx, env);
	if (cl.isArray())
	    return new ArrayJavaContext((Object[])obj, n, ctx, env);
	if (obj instanceof Enumeration)
	    return new EnumerationJavaContext((Enumeration)obj, n, ctx, env);
	if (obj instanceof Vector)
	    return new VectorJavaContext((Vector)obj, n, ctx, env);
	if (obj instanceof Hashtable)
	    return new HashtableJavaContext((Hashtable)obj, n, ctx, env);
	if (obj instanceof Class)
	    return new ClassJavaContext((Class)obj, n, ctx, env);
	if (obj instanceof File) {
            File file = (File)obj;
            // Only files whose path starts with classDir become directory contexts; other files
            // fall through to a plain object context.
            if (file.getPath().startsWith(classDir))
                return new InitialJavaContext(file, n, ctx, env);
        }
	return new ObjectJavaContext(obj, n, ctx, env);
    }
    return new NullJavaContext(n, ctx, env);
}

};
