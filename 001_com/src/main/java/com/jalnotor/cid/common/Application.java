package com.jalnotor.cid.common;

public class Application extends RunnableThreadGroup implements Runnable
{


// Switched arguments can be terminated by another switched argument
// or can be followed by qualifiers.

String[] argv = null;	// Command line arguments
/**
 * A "--" switch consumes itself plus at most one following non-switch qualifier. "--key=value" and
 * plain arguments consume only themselves. For example, in {"--out","f","--v"} consume(args,0)
 * returns 2.
 */
ArgumentParser parser = new ArgumentParser()
  {
  public int consume(String[] args, int numArg)
    {
    if (!args[numArg].startsWith("--")) return (numArg+1);
    if (args[numArg].indexOf("=") > 0) return (numArg+1);
    ++numArg;
    if ( (numArg < args.length) && !args[numArg].startsWith("--") ) ++numArg;
    return (numArg);
    }
  };

	public Application(String argv[])
	{
		this(argv, (Runnable)null);
	}

	public Application(String argv[], Runnable runnable)
	{
		super("Application", runnable);
		this.argv = argv;
	}


	public String[] getArgs()
	{
		return (argv);
	}

	public void setArgs(String argv[])
	{
		this.argv = argv;
	}

	public void setArgumentParser(ArgumentParser parser)
  {
  this.parser = parser;
  }

	public boolean isSwitched(String key)
	{
		String prefix = key+"=";
		// Only positions the parser steps to are tested, so a qualifier that equals key is not
		// taken for the switch.
		for( int i = 0; i < argv.length; )
		{
			if( (argv[i].equals(key)) || (argv[i].startsWith(prefix)) )
				return true;
			i = parser.consume(argv, i);
		}
		return false;
	}

	public String[] getSwitchedArgs(String key)
	{
		String prefix = key+"=";
		for( int i = 0; i < argv.length; )
		{
			if( argv[i].equals(key) )
			{
			  int next = parser.consume(argv, i);
			  // Clamped so a parser returning an index past the end cannot make the copy run
			  // beyond argv. The result may be an empty array.
			  next = Math.min(next, argv.length);
			  int argCount = next - i;
				String args[] = new String[argCount-1];
				System.arraycopy(argv, i+1, args, 0, argCount-1);
				return args;
			}
			else if( argv[i].startsWith(prefix) )
			{
				// The "key=value" form returns the value as the single element.
				String args[] = new String[1];
				args[0] = argv[i].substring(prefix.length());
				return args;
			}
			i = parser.consume(argv, i);
		}
		// Null, not an empty array, means the key is absent.
		return null;
	}

	public String getSwitchedArg(String key, String def)
	{
		String args[] = getSwitchedArgs(key);
		// A switch given without qualifiers also yields def.
		if( (args == null) || (args.length == 0) )
			return def;
		return args[0];
	}

	public void removeSwitch(String key, boolean andQualifiers)
	{
		String prefix = key+"=";
		for( int i = 0; i < argv.length; )
		{
			if( (argv[i].equals(key)) || (argv[i].startsWith(prefix)) )
			{
			  // Without andQualifiers only the switch element is dropped and its qualifiers stay
			  // in place.
			  int argCount = 1;
			  if (andQualifiers)
			    {
        argCount = parser.consume(argv, i);
        argCount = Math.min(argCount, argv.length);
        argCount = argCount - i;
        }
				// Only the first occurrence is removed.
				String args[] = new String[argv.length-argCount];
				System.arraycopy(argv, 0, args, 0, i);
				System.arraycopy(argv, i+argCount, args, i, args.length-i);
				setArgs(args);
				return;
			}
			i = parser.consume(argv, i);
		}
	}
	
  /** 
   * ArgumentParser defines how many elements to consume out of a String
   * array for a given switch. This parser is used to find the beginning of
   * the next switch.
   */
	public interface ArgumentParser
  {
  /** Return the next index at which to test for the presence of a switch.
   @param args the String array being examined.
   @param numArg the current position in the String array
   */	  
  int consume(String[] args, int numArg);
  }
}
