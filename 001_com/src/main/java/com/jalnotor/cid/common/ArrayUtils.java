/*
 * Static helpers for object arrays that use reflection to build their results with the input's
 * runtime component type.
 */
package com.jalnotor.cid.common;

import java.lang.reflect.Array;

public class ArrayUtils
{

public static Object concat(Object array1[], Object array2[])
  {
  // The result takes array1's component type, so every element of array2 must be storable in it,
  // or arraycopy throws ArrayStoreException.
  Object array[] = (Object[])Array.newInstance(array1.getClass().getComponentType(), array1.length + array2.length);
  
  System.arraycopy(array1, 0, array, 0, array1.length);
  System.arraycopy(array2, 0, array, array1.length, array2.length);

  return (array);
  }
  
public static Object[] removeNulls(Object array[])
  {
  int nobjects = 0;
  
  for (int i = 0; i < array.length; ++i)
    {
    if (array[i] != null)
      ++nobjects;
    }
   
  // When there are no nulls, the same array instance is returned.
  if (nobjects == array.length)
    return (array);
 
  Object newArray[] = (Object[])Array.newInstance(array.getClass().getComponentType(), nobjects);

  // Filling from the back while decrementing nobjects keeps the original order; e.g. {a,null,b}
  // gives {a,b}.
  for (int i = array.length - 1; i >= 0; --i)
    {
    if (array[i] != null) newArray[--nobjects] = array[i];
    }
  return (newArray);
  }
}
