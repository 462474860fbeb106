/*
 * Parses URL strings into protocol, host, port, file and ref, resolving a relative string against
 * a context parser, and rebuilds an external form from those parts. The two-argument constructor
 * does the parsing: it trims whitespace, skips an optional "url:" prefix, takes the protocol up to
 * the first ':' before any '/', splits off the ref at '#', reads an authority after "//", and then
 * resolves and normalizes the file path. The setters change fields directly with no checks, and
 * clone copies all five fields into a new instance.
 */
package com.jalnotor.cid.common;

import java.io.File;
import java.net.MalformedURLException;

/**
	Simple class for manipulating urls.
	When parsing a url, the protocol is converted to all lower case.
*/
public final class URLParser implements Cloneable {
	private String protocol;
	private String host;
	/**
	 * A port of -1 means no port, and toExternalForm then leaves it out.
	 */
	private int port = -1;
	private String file;
	private String ref;

	public Object clone() {
		return new URLParser( protocol, host, port, file, ref );
	}

	protected URLParser( String protocol, String host, int port, String file, String ref ) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.file = file;
		this.ref = ref;
	}

	public URLParser( String protocol, String host, int port, String fileAndRef ) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;

		// The split is at the first '#', so "/a/b.html#top" gives file "/a/b.html" and ref "top";
		// with no '#', ref stays null.
		int i = fileAndRef.indexOf( '#' );

		file = i < 0 ? fileAndRef : fileAndRef.substring( 0, i );
		ref = i < 0 ? null : fileAndRef.substring( i + 1 );
	}

	/**
		parses the url into protocol, host, port, file and ref.
		Simply ignores white spaces at the beginning and end
		of the string.
		Throws MalformedURLException if no protocol is given.
		The resulting file has "." and ".." elements removed.
	*/
	public URLParser( String url ) throws MalformedURLException {
		this( null, url );
	}

	/**
	 * determines the url by resolving the specified URL string
	 * against the context url (if this is not a complete url)
	 * 
	 * @throws MalformedURLException
	 */
	public URLParser( URLParser context, String url )
		throws MalformedURLException {
		String oldurl = url;

		int posi = 0;
		int endi;

		String type = null;
		boolean fileOnly = false;

		// find protocol:

		try {
			endi = url.length();

			// peruse trailing whitespace:

			while( endi > 0 ) {
				if( url.charAt( endi - 1 ) > ' ' ) {
					break;
				}
				endi -= 1;
			}

			// peruse leading whitespace:

			while( posi < endi ) {
				if( url.charAt( posi ) > ' ' ) {
					break;
				}
				posi += 1;
			}

			if( url.regionMatches( true, posi, "url:", 0, 4 ) ) {
				posi = posi + 4;
			}

			// A string that starts with '#' holds only a ref, so the protocol scan is skipped and
			// a context parser supplies everything else.
			if( posi < url.length() && url.charAt( posi ) == '#' ) {
				fileOnly = true;
			}

			for( int i = posi; !fileOnly && i < endi; i++ ) {
				char c = url.charAt( i );

				if( c == '/' ) {
					break;
				}

				if( c == ':' ) {
					type = url.substring( posi, i ).toLowerCase();
					posi = i + 1;
					break;
				}
			}

			// Context fields are inherited only when the protocol is absent or the same; a
			// different protocol starts from null host and file.
			if( context != null && (type == null || type.equals( context.protocol )) ) {
				protocol = context.protocol;
				host     = context.host;
				port     = context.port;
				file     = context.file;
			} else {
				protocol = type;
			}

			if( protocol == null ) {
				throw new MalformedURLException( "no protocol: " + oldurl );
			}

			int i = url.indexOf( '#', posi );

			if( i >= 0 ) { // have ref
				ref = url.substring( i + 1, endi );
				endi = i;
			}
		} catch( MalformedURLException e ) {
			throw e;
		} catch( Exception e ) {
			throw new MalformedURLException( oldurl + ": " + e );
		}

		if( posi <= endi - 2 && url.charAt( posi ) == '/' && url.charAt( posi + 1 ) == '/' ) {
			posi = posi + 2;

			int ei = url.indexOf( '/', posi );

			if( ei < 0 || ei > endi ) {
				ei = endi;
			}

			int ci = url.indexOf( ':', posi );

			port = -1;

			if( ci < ei && ci >= 0 ) {

				// parse port:

				try {
					port = Integer.parseInt( url.substring( ci + 1, ei ) );
				} catch( Exception e ) {
				}

				if( ci > posi ) {
					host = url.substring( posi, ci );
				}
			} else {
				host = url.substring( posi, ei );
			}

			posi = ei;
			file = null;
		} else {
			if( host == null ) {
				host = "";
			}
		}

		// get file:

		if( posi < endi ) {
			if( url.charAt( posi ) == '/' ) { // absolute
				file = url.substring( posi, endi );
			} else {

				// file is relative to existing file:

				if( file != null && file.length() > 0 ) {
					// A relative path replaces the last segment of the context file, so
					// "/a/b.html" resolved with "c.html" becomes "/a/c.html".
					int ei = Math.max( file.lastIndexOf( '/' ), file.lastIndexOf( File.separatorChar ) );
					file = file.substring( 0, ei ) + "/" + url.substring( posi, endi );
				} else {
					file = "/" + url.substring( posi, endi );
				}
			}
		}

		// make sure file is valid:

		if( file == null || file.length() == 0 ) {
			file = "/";
		}

		// remove "/./" and "/../" dirs:

		for( int i; (i = file.indexOf( "/./" )) >= 0; ) {
			// Each "/./" collapses to "/", so "/a/./b" becomes "/a/b".
			file = file.substring( 0, i ) + file.substring( i + 2 );
		}

		for( int i; (i = file.indexOf( "/../" )) >= 0; ) {
			// The segment before "/../" is removed: for "/a/b/../c", i=4 and j=2, so the result is
			// "/a" plus "/c", giving "/a/c".
			int j = file.lastIndexOf( '/', i - 1 );

			if( j >= 0 ) {
				file = file.substring( 0, j ) + file.substring( i + 3 );
			} else {
				file = file.substring( i + 3 );
			}
		}
	}

	public int getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public String getFile() {
		return file;
	}

	public File getLocalFile() {
		if( File.separatorChar == '/' ) {
			return new File( getFile() );
		} else {
			StringBuilder b = new StringBuilder( getFile() );

			for( int i = b.length() - 1; i >= 0; i-- ) {
				if( b.charAt( i ) == '/' ) {
					b.setCharAt( i, File.separatorChar );
				}

			}

			// With '\\' separators, "/C:/dir" first becomes "\\C:\\dir", and then the leading
			// separator is dropped, giving "C:\\dir".
			if( File.separatorChar == '\\' &&
				b.length() >= 3 &&
				b.charAt( 2 ) == ':' &&
				b.charAt( 0 ) == File.separatorChar ) {
				return new File( b.toString().substring( 1 ) );
			}

			return new File( b.toString() );
		}
	}

	public String getRef() {
		return ref;
	}

	public String toExternalForm() {
		String a = protocol + "://" + host;

		if( port >= 0 ) {
			a += ":" + port;
		}

		// A file set without a leading '/' gets one added here.
		if( file.indexOf( "/" ) == 0 ) {
			a += file;
		} else {
			a += "/" + file;
		}

		if( ref != null && ref.length() > 0 ) {
			a += "#" + ref;
		}

		return a;
	}

	public String toString() {
		return toExternalForm();
	}

	public void setProtocol( String value ) {
		protocol = value;
	}

	public void setHost( String value ) {
		host = value;
	}

	public void setPort( int value ) {
		port = value;
	}

	public void setFile( String value ) {
		file = value;
	}

	public void setRef( String value ) {
		ref = value;
	}
}
