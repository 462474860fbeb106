/*
 * Maps keys to values like a Dictionary while keeping insertion order, using two Vectors whose
 * indexes line up. Each lookup finds the key's index in the key Vector by a linear search, then
 * uses that index in the value Vector. Put, remove and toString all depend on the two Vectors
 * staying the same length.
 */
package com.jalnotor.tta.client.so.lwplugin.soap2;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Store associated Objects in parallel Vectors, conserving order.
 */
public class AssociationList
    extends Dictionary
    {
    //
    // Data
    //

    private Vector keys   = new Vector();
    /**
     * Invariant: values.elementAt(i) belongs to keys.elementAt(i), and each change updates both
     * Vectors at that index.
     */
    private Vector values = new Vector();

    //
    // Dictionary
    //

    @Override
    public final Enumeration elements()
	{
	return values.elements();
	}

    @Override
    public final Object get( Object key )
	{
	int index = keys.indexOf(key);
	// Put rejects null values, so a null result here always means the key is absent.
	return ( index < 0 ) ? null : values.elementAt(index);
	}

    @Override
    public final boolean isEmpty()
	{
	return size() == 0;
	}

    @Override
    public final Enumeration keys()
	{
	return keys.elements();
	}

    @Override
    public final Object put( Object key, Object value )
	{
	if( key == null || value == null )
	    throw new NullPointerException( "Can't associate " + key +
					    " with  value" );

	int index = keys.indexOf(key);
	if( index < 0 )
	    {
	    keys.addElement(key);
	    values.addElement(value);
	    return null;
	    }
	else
	    {
	    Object oldValue = values.elementAt(index);
	    // An existing key keeps its position, so put a,1; put b,2; put a,3 still enumerates a
	    // before b.
	    values.setElementAt( value, index );
	    return oldValue;
	    }
	}

    @Override
    public final Object remove( Object key )
	{
	int index = keys.indexOf(key);
	if( index < 0 )
	    return null;
	else
	    {
	    Object oldValue = values.elementAt(index);
	    // Removing at the same index in both Vectors keeps them aligned; later pairs shift down by
	    // one.
	    keys.removeElementAt(index);
	    values.removeElementAt(index);
	    return oldValue;
	    }
	}

    @Override
    public final int size()
	{
	return keys.size();
	}

    /**
     * A printable string describing the group.
     */
    @Override
    public String toString()
	{
	StringBuffer buf = new StringBuffer( "AssociationList: " );
	int nMembers = size();
	buf.append(nMembers);
	buf.append(" members\n");
  
	for( int i = 0; i < nMembers; i++ )
	    {
	    buf.append( '\t' );
	    buf.append(keys.elementAt(i));
	    buf.append( " => " );
	    buf.append(values.elementAt(i));
	    buf.append( '\n' );
	    }
	return buf.toString();
	}
    }
