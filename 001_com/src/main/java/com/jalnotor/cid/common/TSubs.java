package com.jalnotor.cid.common;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.regex.Pattern;

/**
	Utility subroutines.
*/
public class TSubs {
	/**
	 * Lazily fixed on the first getTime() call; 0.0 means unset, so every later call measures from
	 * that first call.
	 */
	static double s_t0;
	static Random s_random;

	static {
		s_t0 = 0.0;
		s_random = new Random();
	}

    /** gets the current time in seconds since some origin (typically program start).
    */
    public static double getTime() {
        double t = System.currentTimeMillis() * 0.001;

        // If the first call lands exactly on epoch time 0.0 the origin would be reset again on the
        // next call.
        if( s_t0 == 0.0 ) {
            s_t0 = t;
        }
        return t - s_t0;
    }

    /** sleeps for the given number of seconds.
        The sleep is broken up into chunks of at most 1000 seconds.
    */
    public static void sleep( double sec ) {
        if( sec == 0.0 ) {
            return;
        }

        // The deadline is absolute, so an interrupted Thread.sleep only sleeps the remaining time
        // on the next pass instead of restarting the full wait.
        double endTime = getTime() + sec;

        for( ;; ) {
            double dt = endTime - getTime();
            if( dt <= 0.0 ) {
                break;
            }

            // Caps each chunk at 1000 seconds, which is 1,000,000 ms and keeps the int cast in
            // Thread.sleep well in range.
            if( dt > 1000.0 ) {
                dt = 1000.0;
            }

            try {
                // Any exception, including InterruptedException, is swallowed and the loop
                // resumes, so this sleep cannot be cut short by an interrupt.
                Thread.sleep( (int) (dt * 1000) );
            } catch( Exception e ) {
            }
        }
    }

    /** prints the given object to standard out.
    */
    public static void print( Object s ) {
        int a = 0;

        System.out.println( s );
    }





    /** Convenience method for creating Regex object.
    */
    public static Regex regex( String s ) {
        return new Regex( s );
    }

    /** Convenience method for creating Glob object.
    */
    public static Glob glob( String s ) {
        return new Glob( s );
    }




    /** may throw with some probability, throws instance of given class via
        Class.newInstance().  Useful for testing.  If probability zero, returns
        immediately.
    */
    public static void mayThrow( Class throwClass, double probability, String context ) throws Exception {
        // With probability 0.0 nextDouble() can never be below it, so nothing is thrown; with 1.0
        // it always throws.
        if( s_random.nextDouble() < probability ) {
            try {
                // If the class cannot be instantiated the method returns normally without
                // throwing.
                throw (Exception) throwClass.newInstance();
            } catch( InstantiationException e ) {
            } catch( IllegalAccessException e ) {
            }
        }
    }

    public static void mayThrow( double probability, String context ) throws Exception {
        if( s_random.nextDouble() < probability ) {
            throw new Exception( "mayThrow: " + context );
        }
    }

    /** may throw RuntimeException with some probability.  Useful for testing.
    */
    public static void mayThrowRuntime( double probability, String context ) throws RuntimeException {
        if( s_random.nextDouble() < probability ) {
            throw new RuntimeException( "mayThrowRuntime: " + context );
        }
    }

    /** may throw IOException with some probability.  Useful for testing.
    */
    public static void mayThrowIO( double probability, String context ) throws IOException {
        if( s_random.nextDouble() < probability ) {
            throw new IOException( "mayThrowIO: " + context );
        }
    }

    /** calls mayThrow with given context.
        Probability obtained from Param object.
    */
    public static void mayThrow( String context ) throws Exception {
        // Looks up the key "<context>-mayThrow", e.g. "save-mayThrow"; a missing key gives
        // probability 0.0 and never throws.
        mayThrow( Param.getGlobalDouble( context + "-mayThrow", 0.0 ), context );
    }

    /** calls mayThrowRuntime with given context.
        Probability obtained from Param object.
    */
    public static void mayThrowRuntime( String context ) throws RuntimeException {
        mayThrowRuntime( Param.getGlobalDouble( context + "-mayThrowRuntime", 0.0 ), context );
    }

    /** calls mayThrowIO with given context.
        Probability obtained from Param object.
    */
    public static void mayThrowIO( String context ) throws IOException {
        mayThrowIO( Param.getGlobalDouble( context + "-mayThrowIO", 0.0 ), context );
    }





    /** clips the string to the given length, or returns string if not that long.
        appends " <CLIPPED>" to clipped strings.
    */
    public static String clipString( String s, int maxLength ) {
        // A maxLength of 5 turns "abcdefgh" into "abcde <CLIPPED>", so the result is longer than
        // maxLength by the suffix.
        if( s.length() > maxLength ) {
            s = s.substring( 0, maxLength ) + " <CLIPPED>";
        }
        return s;
    }





    /**
     * Each thread gets its own Hashtable on first access; values put by one thread are never seen
     * by another.
     */
    static private ThreadLocal _threadEnv = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return new Hashtable();
        }
    };

    public static Hashtable threadEnv() {
        return (Hashtable) _threadEnv.get();
    }






	/** returns n two-space indents.
	*/
	static String indent( int n ) {
		return indent( n, "  " );
	}

    /** returns a string with s repeated n times.
        returns "" with n < 0.
    */
    static String indent( int n, String s ) {
        if( n < 0 ) {
            return "";
        }
        // A negative n has already returned, so the capacity is never negative; a null s would
        // throw here.
        StringBuilder b = new StringBuilder( n * s.length() );

        for( ; n-- > 0; ) {
            b.append( s );
        }
        return b.toString();
    }




    /** maintains a position over a line of text and returns successive tokens.
    */
    public static class WordReader {
        /**
         * Must be set through reset() with a non-null line before getWord() or getRest(); the
         * no-argument constructor leaves it null.
         */
        String _line;
        int _posi;

        public WordReader() {
            reset( null );
        }

        public WordReader( String line ) {
            reset( line );
        }

        public void reset( String line ) {
            _line = line;
            _posi = 0;
        }

        public String getWord() {
            int n = _line.length();

            while( _posi < n && Character.isWhitespace( _line.charAt( _posi ) ) ) {
                _posi++;
            }

            int newPosi = _posi;

            while( _posi < n && !Character.isWhitespace( _line.charAt( _posi ) ) ) {
                _posi++;
            }

            int endPosi = _posi;

            // Trailing whitespace is skipped as well, so getRest() begins at the next word with no
            // leading spaces.
            while( _posi < n && Character.isWhitespace( _line.charAt( _posi ) ) ) {
                _posi++;
            }
            // Once the line is used up this returns "", and getInt() and getDouble() then throw
            // NumberFormatException.
            return _line.substring( newPosi, endPosi );
        }

        public int getInt() {
            return Integer.parseInt( getWord() );
        }

        public double getDouble() {
            return Double.parseDouble( getWord() );
        }

        /** returns line starting with the next word.
        */
        public String getRest() {
            return _line.substring( _posi );
        }
    }






	/** represents precompiled regular expression.
	*/
	public static class Regex {
		Pattern _pattern;

		public Regex( String s ) {
			_pattern = Pattern.compile( s );
		}

		public boolean matches( String s ) {
			return _pattern.matcher( s ).matches();
		}

        public String toString() {
            return _pattern.pattern();
        }
	}

	/** represents precompiled wildcard.
	*/
	public static class Glob {
		Regex _regex;

		public Glob( String s ) {
			// Parentheses, dots and plus signs are escaped before '?' and '*' are turned into
			// regex syntax; doing it afterwards would escape the "." produced by those steps.
			s = s.replaceAll( "\\(", "\\\\(" );
			s = s.replaceAll( "\\)", "\\\\)" );
			s = s.replaceAll( "\\.", "\\\\." );
			s = s.replaceAll( "\\+", "\\\\+" );

			s = s.replaceAll( "\\?", "." );
			// E.g. "a?b*.txt" becomes "a.b.*\.txt"; other regex metacharacters such as '[' or '^'
			// pass through unescaped.
			s = s.replaceAll( "\\*", ".*" );

			_regex = new Regex( s );
		}

		public boolean matches( String s ) {
			return _regex.matches( s );
		}

		public String toString() {
			return "<Glob: " + _regex + ">";
		}
	}






	/** reads a file of patterns for associating profile value wildcards to actions.
		Returns an enumeration of matching actions for the profile
		assigned to this object via setProfile().
	*/
	public static class PatternFile {
		File _file;
		long _lastChange;
		FileLease _fileLease;
		String _profile;
		ArrayList _entries;

		/** reads given file whenever modification is detected.
		*/
		public PatternFile( File file ) {
			reset( file );
		}

		public PatternFile( String filename ) {
			reset( new File( filename ) );
		}

		void reset( File file ) {
			_file = file;
			_lastChange = 0;
			// The file's modification time is read from disk at most once per second; calls inside
			// that window return the cached value.
			_fileLease = new FileLease( file, 1.0 );
			_entries = new ArrayList();
		}



		/** prepares reading of this file by tokenizing all contents.
		*/
		public synchronized void read() throws IOException {
			ArrayList entries = new ArrayList();
			DataInputStream dis = new DataInputStream( new FileInputStream( _file ) );
			try {

			// Reading stops when available() reports 0, and each line becomes one Entry, blank
			// lines included as an empty pattern.
			while( dis.available() > 0 ) {
				String s = dis.readLine();

				WordReader wr = new WordReader( s );
				// The first word is the wildcard pattern and the rest of the line is the action
				// text.
				String pattern = wr.getWord();
				String action = wr.getRest();

				// a bracketed pattern starts a profile section and has no action:

				if( pattern.matches( "\\[.*\\]" ) ) {
					// "[prod*]" is stored as pattern "prod*" with a null action, marking the start
					// of a section.
					pattern = pattern.substring( 1, pattern.length() - 1 );
					action = null;
				}

				entries.add( new Entry( pattern, action ) );
			}
			} finally {
				dis.close();
			}

			// The list is replaced only after the whole file is read, so a failed read keeps the
			// previous entries.
			_entries = entries;
		}



		/** checks to see if the file has changed since last checked.
			Re-reads the file if it has changed.
			After re-reading, _lastChange is changed to the modification time of the file.
			Returns the last-change time of the file.
		*/
		public synchronized long lastChange() {
			long a = _lastChange;

			// A missing file reports 0; a change from any time to 0 also triggers a re-read, which
			// then fails and is ignored.
			_lastChange = _fileLease.lastChange();

			// Read failures are swallowed, leaving the old entries in use while _lastChange
			// already shows the new time.
			if( _lastChange != a ) {
				try {
					read();
				} catch( Exception e ) {
				}
			}
			return _lastChange;
		}



		public Enumeration getMatches( String action ) {
			return new EntryEnum( this, action );
		}

		public void setProfile( String profile ) {
			_profile = profile;
		}

		public String getProfile() {
			return _profile;
		}






		/** represents a line from a pattern file.
		*/
		static class Entry {
			Glob _glob;
			String _action;

			Entry( String patternString, String action ) {
				_glob = glob( patternString );
				_action = action;
			}
		}






		/** enumerates pattern matches for a given profile.
		*/
		class EntryEnum implements Enumeration {
			int _posi;
			String _src;
			Object _next;
			final PatternFile _pf;

			EntryEnum( PatternFile pf, String src ) {
				_src = src;
				_pf = pf;
			}

			boolean findNext() {
				// With no profile set, nothing ever matches.
				if( _profile == null ) {
					return false;
				}
				int n = _entries.size();
				// Entries before the first section header always apply; a header whose glob does
				// not match the profile hides the actions that follow it until the next header.
				boolean profileOff = false;

				// _posi persists across calls, so each entry is returned at most once per
				// enumeration.
				for( ; _posi < n; ) {
					Entry a = (Entry) _entries.get( _posi++ );

					if( profileOff && a._action != null ) {
						continue;
					}

					if( a._action == null ) {
						profileOff = !a._glob.matches( _profile );
					} else if( a._glob.matches( _src ) ) {
						_next = a._action;
						return true;
					}
				}
				return false;
			}

			public boolean hasMoreElements() {
				synchronized( _pf ) {
					// _next caches a found action so that repeated hasMoreElements() calls do not
					// skip entries.
					return _next != null || findNext();
				}
			}

			public Object nextElement() {
				synchronized( _pf ) {
					if( _next == null ) {
						findNext();
					}

					Object a = _next;

					_next = null;
					return a;
				}
			}
		}
	}






	/** checks to see if a file has been modified since the last check.
	*/
	public static class FileLease {
		File _file;
		long _lastChange;
		/**
		 * Starts at 0.0, so the first lastChange() call always checks the file.
		 */
		double _expireTime;
		double _length;

		/** checks to see if the file has changed within the expiration time.
		*/
		FileLease( File file, double expireTime ) {
			_file = file;
			// _length is the cache lifetime in seconds, compared against getTime().
			_length = expireTime;
		}

		FileLease( String filename, double expireTime ) {
			_file = new File( filename );
			_length = expireTime;
		}

		/** returns 0 if file is missing.
		*/
		public synchronized long lastChange() {
			if( getTime() < _expireTime ) {
				return _lastChange;
			}

			_lastChange = _file.lastModified();
			_expireTime = getTime() + _length;

			return _lastChange;
		}

        /** returns true just when it discovers the file has been modified or overwritten.
        */
        public boolean hasChanged() {
			long a = _lastChange;

			_lastChange = lastChange();

			// The first observation (previous time 0) is not reported as a change.
			return a != _lastChange && a != 0;
        }
	}







	/** provides access to parameters in a file monitored for changes.
	*/
	public static class Param {
		long _lastChange;
		PatternFile _patternFile;
		HashMap _cache;
		static String s_path = "Debug.patterns";
		static boolean s_doInitFlag = true;
        static Param s_param;

		public Param( String path ) {
			setPath( path );
		}

		public void setPath( String path ) {
			_patternFile = new PatternFile( path );
			// The empty profile: lines before the first section header apply, as do sections
			// whose pattern matches "" (e.g. [*]).
			_patternFile.setProfile( "" );
			_lastChange = 0;
			_cache = new HashMap();

			try {
				_patternFile.read();
			} catch( Exception e ) {
			}
		}

		public boolean checkHash() {
			return _lastChange != _patternFile.lastChange();
		}

		void check() {
			// A file change drops every cached value, including ones stored through set().
			if( _lastChange != _patternFile.lastChange() ) {
				_cache.clear();
				_lastChange = _patternFile.lastChange();
			}
		}

		public String get( String key ) {
			return get( key, null );
		}

		public String get( String key, String defaultValue ) {
			String value;

			check();

			if( (value = (String) _cache.get( key )) != null ) {
				return value;
			}

			// A key cached with a null value means no pattern matched; the default is returned
			// without scanning again.
			if( _cache.containsKey( key ) ) {
				return defaultValue;
			}

			// When several lines match, the last one wins.
			for( Enumeration e = _patternFile.getMatches( key ); e.hasMoreElements(); ) {
				value = (String) e.nextElement();
			}

			// The default is never cached; a miss is cached as null, so later calls still return
			// their own default.
			_cache.put( key, value );

			return value != null ? value : defaultValue;
		}

		public int getInt( String key, int defaultValue ) {
			String value = get( key, null );

			if( value == null ) {
				return defaultValue;
			}

			// A non-numeric value throws NumberFormatException instead of falling back to the
			// default.
			return Integer.parseInt( value );
		}

		public double getDouble( String key, double defaultValue ) {
			String value = get( key, null );

			if( value == null ) {
				return defaultValue;
			}

			return Double.parseDouble( value );
		}

		public void set( String key, String value ) {
			_cache.put( key, value );
		}









		/**
		 * The global instance reads "Debug.patterns" unless setGlobalPath() was called first; the
		 * initialisation is not synchronized.
		 */
		static void s_init() {
			s_param = new Param( s_path );
			s_doInitFlag = false;
		}

		public static String getGlobal( String key ) {
			if( s_doInitFlag ) {
				s_init();
			}

			return s_param.get( key );
		}

		public static String getGlobal( String key, String defaultValue ) {
			if( s_doInitFlag ) {
				s_init();
			}

			return s_param.get( key, defaultValue );
		}

		public static int getGlobalInt( String key, int defaultValue ) {
			if( s_doInitFlag ) {
				s_init();
			}

			return s_param.getInt( key, defaultValue );
		}

		public static double getGlobalDouble( String key, double defaultValue ) {
			if( s_doInitFlag ) {
				s_init();
			}

			return s_param.getDouble( key, defaultValue );
		}

		public static void setGlobal( String key, String value ) {
			if( s_doInitFlag ) {
				s_init();
			}

			s_param.set( key, value );
		}

		public static void setGlobalPath( String path ) {
			TSubs.print( "Param.setPath: " + path );

			s_path = path;

			if( s_doInitFlag ) {
				s_init();
			} else {
				// Once initialised, the existing instance is reloaded in place, so the values
				// cached so far are discarded.
				s_param.setPath( path );
			}
		}


	}








}
