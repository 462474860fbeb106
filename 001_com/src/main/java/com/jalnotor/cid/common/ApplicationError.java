/*
 * An unchecked Error that keeps an optional root cause in its own field. toString appends the
 * root's text to the normal message. Each printStackTrace overload prints this error's trace and
 * then the root's trace.
 */
package com.jalnotor.cid.common;

import java.io.PrintStream;
import java.io.PrintWriter;

public class ApplicationError
  extends Error
{
private static final long serialVersionUID = 8135232347621685749L;

protected Throwable rootCause = null;

	public ApplicationError()
	{
		super();
	}

	public ApplicationError(String msg)
	{
		super(msg);
	}

	public ApplicationError(Throwable t)
	{
		// The message is taken from t, so t must not be null.
		this(t.getMessage(), t);
	}

	public ApplicationError(String msg, Throwable t)
	{
		this(msg);
		rootCause = t;
	}


	public Throwable getRootCause()
	{
		return (rootCause);
	}


	public String toString()
	{
		Throwable root = getRootCause();
		if( root == null )
			return (super.toString());
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("[Root exception is ").append(root.toString()).append("]");
		return (sb.toString());
	}

	public void printStackTrace()
	{
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintStream out)
  {
    super.printStackTrace(out);
    // With no root cause, the output is the same as a plain Error trace.
    if( getRootCause() == null )
      return;
    out.println(toString()+": Root exception is");
    getRootCause().printStackTrace(out);
  }

	public void printStackTrace(PrintWriter writer)
  {
    super.printStackTrace(writer);
    if( getRootCause() == null )
      return;
    writer.println(toString()+": Root exception is");
    getRootCause().printStackTrace(writer);
  }
}
