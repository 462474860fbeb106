/*
 * Launches other classes' static main(String[]) methods by reflection, taking the class name and
 * its arguments from a command line. Arguments are split into groups at each "--". Each group
 * followed by "--" runs on a new thread named after its class, while the last group runs on the
 * calling thread. Direct runs rethrow the target's own exception; threaded runs print stack traces
 * instead.
 */
package com.jalnotor.cid.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Run
{

    public static void main(final String[] args) throws Exception
    {
        int base = 0;
        // E.g. "A x -- B y" starts A with [x] on a thread, then calls B with [y] directly; a
        // trailing "--" leaves an empty last group, which run skips.
        base_loop: while (base < args.length)
        {
            int separator = base;
            while (true)
            {
                if (separator < args.length)
                {
                    if (args[separator].equals("--"))
                    {
                        run(args, base, (separator-base), true);
                        base = separator+1;
                        continue base_loop;
                    }
                }
                else
                {
                    run(args, base, (args.length-base), false);
                    break base_loop;
                }
                separator++;
            }
        }
    }

    public static void run(final String[] args) throws Exception
    {
    	run(args, 0, args.length, false);
    }

    private static void invoke(String className, String[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
		Method mainProc = (Class.forName(className)).getDeclaredMethod("main", new Class[] { args.getClass() });
		mainProc.invoke(null, new Object[] { args });
    }

    private static void run(final String[] args, int base, int length, boolean inThread) throws Exception
    {
    	// The first element of a group is the class name and the rest are copied out as its
    	// arguments.
    	if (length <= 0) return;
		final String className = args[base];
		final String classArgs[] = new String[length-1];
		System.arraycopy(args, base+1, classArgs, 0, length-1);
	    if (!inThread)
	    {
			try
			{
				invoke(className, classArgs);
			}
			catch (ClassNotFoundException e)
			{
				// Lookup and access failures all surface as IllegalArgumentException carrying the
				// original message.
				throw new IllegalArgumentException(e.toString());
			}
			catch (NoSuchMethodException e)
			{
				throw new IllegalArgumentException(e.toString());
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalArgumentException(e.toString());
			}
			catch (InvocationTargetException e)
			{
			    // Unwrapping means callers see the exception main itself threw, not the reflection
			    // wrapper.
			    final Throwable t = e.getTargetException();
			    if (t instanceof Error)
			    {
			        throw (Error)t;
			    }
			    else if (t instanceof Exception)
			    {
			        throw (Exception)t;
			    }
			    else
			    {
			        throw e;
			    }
			}
	    }
	    else
	    {
	    	Runnable r = new Runnable()
	    	{
				public void run()
				{
					try
					{
						invoke(className, classArgs);
					}
			        catch (InvocationTargetException e)
					{
			            e.getTargetException().printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
	    	};
        	Thread t = new Thread(r, className);
        	t.start();
	    }
    }
}
