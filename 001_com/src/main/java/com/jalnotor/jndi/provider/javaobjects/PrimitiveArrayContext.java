/*
 * Wraps a primitive array as an array context by boxing it into an Object[] before handing it to
 * ArrayJavaContext. convertToObjectArray dispatches on the component type to one overload per
 * primitive type, and each overload allocates a wrapper array of the same length and boxes element
 * by element.
 */
package com.jalnotor.jndi.provider.javaobjects;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class PrimitiveArrayContext extends ArrayJavaContext
{
  public PrimitiveArrayContext(PrimitiveArrayContext ctx)
    throws NamingException {
    super(ctx);
  }

  public PrimitiveArrayContext(Object arrayObject,String path,
			       Context parentContext, Hashtable env)
    throws NamingException {
    // The conversion runs inside the super call because the boxed array is the argument to the
    // superclass constructor.
    super(convertToObjectArray(arrayObject),path,parentContext,env);
  }

  static Object[] convertToObjectArray(Object primArray) throws NamingException {
    Class clazz=primArray.getClass();
    // A non-array argument is rejected; an array whose component type is not primitive, e.g.
    // String[], matches no branch and yields an empty Object[].
    if (clazz.isArray()==false)
      throw new OperationNotSupportedException("Been passed non-primitive or "+
					       "non-array");
    Class inner=clazz.getComponentType();
    // Integer.TYPE and the others are the primitive class objects such as int.class, so these are
    // identity checks on the component type.
    if (inner==Integer.TYPE)
      return convertToObjectArray((int[])primArray);
    else if (inner==Boolean.TYPE)
      return convertToObjectArray((boolean[])primArray);
    else if (inner==Byte.TYPE)
      return convertToObjectArray((byte[])primArray);
    else if (inner==Character.TYPE)
      return convertToObjectArray((char[])primArray);
    else if (inner==Short.TYPE)
      return convertToObjectArray((short[])primArray);
    else if (inner==Long.TYPE)
      return convertToObjectArray((long[])primArray);
    else if (inner==Double.TYPE)
      return convertToObjectArray((double[])primArray);
    else if (inner==Float.TYPE)
      return convertToObjectArray((float[])primArray);
    return new Object[0];
  }

  static Object[] convertToObjectArray(boolean array[]) {
    // The result's runtime type is Boolean[], so storing a non-Boolean into it later throws
    // ArrayStoreException.
    Boolean newer[]=new Boolean[array.length];
    for (int i=0;i<array.length;i++)
      newer[i]=array[i];
    return newer;
  }

  static Object[] convertToObjectArray(byte array[]) {
    Byte newer[]=new Byte[array.length];
    for (int i=0;i<array.length;i++)
      newer[i]=array[i];
    return newer;
  }

  static Object[] convertToObjectArray(char array[]) {
    Character newer[]=new Character[array.length];
    for (int i=0;i<array.length;i++)
      newer[i]=array[i];
    return newer;
  }

  static Object[] convertToObjectArray(short array[]) {
    Short newer[]=new Short[array.length];
    for (int i=0;i<array.length;i++)
      newer[i]=array[i];
    return newer;
  }

  static Object[] convertToObjectArray(int array[]) {
    Integer newer[]=new Integer[array.length];
    for (int i=0;i<array.length;i++)
      newer[i]=array[i];
    return newer;
  }

  static Object[] convertToObjectArray(long array[]) {
    Long newer[]=new Long[array.length];
    for (int i=0;i<array.length;i++)
      newer[i]=array[i];
    return newer;
  }

  static Object[] convertToObjectArray(float array[]) {
    Float newer[]=new Float[array.length];
    // Each element is boxed into a newly created Float.
    for (int i=0;i<array.length;i++)
      newer[i]=new Float(array[i]);
    return newer;
  }

  static Object[] convertToObjectArray(double array[]) {
    Double newer[]=new Double[array.length];
    for (int i=0;i<array.length;i++)
      newer[i]=new Double(array[i]);
    return newer;
  }
}
