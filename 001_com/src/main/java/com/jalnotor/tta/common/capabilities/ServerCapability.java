package com.jalnotor.tta.common.capabilities;

/**
 * A version made of a major and a minor number, written "major.minor".
 */
public class ServerCapability
{
	int major, minor;
	String stringForm;

	public ServerCapability( int major, int minor )
	{
		this.major = major;
		this.minor = minor;
		// stringForm is set here and refreshed by setMajor and setMinor, so toString and hashCode follow them.
		stringForm = this.major + "." + this.minor; //$NON-NLS-1$
	}

	public ServerCapability( String s )
	{
		try
		{
			int period = s.indexOf( '.' );
			if ( period >= 0 )
			{
				major = Integer.parseInt( s.substring( 0, period ) );
				// Text after the first period is parsed whole, so "1.2.3" fails and is reported as
				// a bad value.
				minor = Integer.parseInt( s.substring( period + 1 ) );
			}
			else
			{
				throw new IllegalArgumentException( "Bad capability value; no period delimiter: " + s );
			}
			stringForm = major + "." + minor; //$NON-NLS-1$
		}
		catch (NumberFormatException nfe)
		{
			throw new IllegalArgumentException( "Bad capability value: " + s );
		}
	}

	public int getMajor()
	{
		return major;
	}

	public int getMinor()
	{
		return minor;
	}

	public void setMajor( int major )
	{
		this.major = major;
		stringForm = this.major + "." + this.minor; //$NON-NLS-1$
	}

	public void setMinor( int minor )
	{
		this.minor = minor;
		stringForm = this.major + "." + this.minor; //$NON-NLS-1$
	}

	public String toString()
	{
		return stringForm;
	}

	public boolean equals( Object o )
	{
		return ( o instanceof ServerCapability
				&& ( ( ServerCapability ) o ).major == major
				&& ( ( ServerCapability ) o ).minor == minor );
	}

	/**
	 * Major is compared first, so 2.0 ranks above 1.9.
	 */
	public int compareTo( ServerCapability sc )
	{
		if ( major > sc.major )
			return 1;
		if ( major < sc.major )
			return -1;
		if ( minor > sc.minor )
			return 1;
		if ( minor < sc.minor )
			return -1;
		return 0;
	}

	public int hashCode()
	{
		// The hash comes from stringForm, which the setters keep in step with major and minor, so
		// equal objects hash alike.
		return toString().hashCode();
	}
}
