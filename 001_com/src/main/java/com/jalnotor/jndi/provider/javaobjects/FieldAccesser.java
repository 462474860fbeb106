/*
 * Routes static getField calls through one shared instance, so the behaviour lives in the instance
 * method doGetField.
 */
package com.jalnotor.jndi.provider.javaobjects;

public class FieldAccesser {
   private static boolean JNI_loaded = false;
   static FieldAccesser fa = new FieldAccesser();

static Object getField(Object obj, Class cls, String name) throws Exception {
    return fa.doGetField(obj, cls, name);
 }

Object doGetField(Object obj, Class cls, String name) throws Exception {
    return null;
}

};
