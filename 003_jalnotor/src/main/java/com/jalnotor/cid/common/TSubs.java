/*
 * Provides small shared helpers: a clock in seconds, whitespace word parsing, glob matching, and
 * parameters read from a pattern file that is reread when its timestamp changes. Param asks
 * PatternFile for matches on each uncached lookup. PatternFile asks a FileLease for the file's
 * modification time, so the disk is checked at most once per second. The mayThrow helpers read
 * their probabilities through the global Param, so failures can be injected by editing that file
 * while the program runs.
 */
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

public class TSubs {
    // Times in seconds
    static double s_t0 = 0;
    /**
     * Returns seconds elapsed since the first call, which therefore returns 0; s_t0 doubles as the
     * "not yet started" marker while it holds 0.
     */
    public static double getTime() {
        double t = System.currentTimeMillis() * 0.001;
        if (s_t0 == 0.d) s_t0 = t;
        return t - s_t0;
    }
    public static void sleep(double dt) {
        if (dt == 0.d) return;
        // The deadline is fixed once, and each pass sleeps only the time remaining, so an
        // interrupted or early wake-up simply loops again; a negative dt gives a deadline already
        // passed and returns at once.
        double t1 = getTime() + dt;
        while (true) {
            dt = t1 - getTime();
            if (dt <= 0.d) break;
            // Caps a single Thread.sleep at 1000 seconds; for example dt = 2.5 sleeps 2500 ms in
            // one pass.
            if (dt > 1000.d) dt = 1000.d;
            try {
                Thread.sleep((int)(dt * 1000.d));
            } catch (Exception e) {}
        }
    }
    
    public static void print(Object o) {
        System.out.println(o);
    }

    ///////////////////////////////
    // WordReader
    // Parses a line according to white space and doesn't throw too much
    ///////////////////////////////
    public static class WordReader {
        /**
         * Must be non-null before getWord or getRest is called; the no-argument constructor leaves
         * it null, so reset(line) has to come first.
         */
        String _line;
        int _posi;

        public WordReader() { reset(null); }
        public WordReader(String line) { reset(line); }

        public void reset(String line) {
            _line = line;
            _posi = 0;
        }

        // getWord: get space delimited word
        public String getWord() {
            // At the end of the line all three loops stop immediately and an empty string is
            // returned, so getInt and getDouble then throw NumberFormatException.
            int size = _line.length();

            // Find start of word
            while (_posi < size && Character.isWhitespace(_line.charAt(_posi))) _posi++;
            int i = _posi;

            // Find end of word
            while (_posi < size && !Character.isWhitespace(_line.charAt(_posi))) _posi++;
            int j = _posi;
            
            // Skip spaces after word
            while (_posi < size && Character.isWhitespace(_line.charAt(_posi))) _posi++;

            return _line.substring(i, j);
        }

        // getInt: get integer
        public int getInt() {
            return Integer.parseInt(getWord());
        }

        // getDouble: get double
        public double getDouble() {
            return Double.parseDouble(getWord());
        }

        // getRest: return the rest of line
        public String getRest() {
            return _line.substring(_posi);
        }

    }

    ///////////////////////////////
    // Regex
    // Wrapper around Pattern to make it easier to use
    ///////////////////////////////
    public static class Regex {
        java.util.regex.Pattern _pattern;

        public Regex(String spec) { _pattern = java.util.regex.Pattern.compile(spec); }
        public boolean matches(String str) { return _pattern.matcher(str).matches(); }
        public String toString() { return _pattern.pattern(); }
    }
    
    // Convenience
    public static Regex regex(String spec) { return new Regex(spec); }

    ///////////////////////////////
    // Glob: * and ? = wildcards
    ///////////////////////////////
    public static class Glob {
        Regex _regex;

        public Glob(String spec) {
            // Escaping the dot must happen before '?' becomes '.', or that dot would be escaped
            // too; "a*.txt" becomes "a.*\.txt" and must match the whole input.
            String regexSpec = spec
                .replaceAll("\\(", "\\\\(")
                .replaceAll("\\)", "\\\\)")
                .replaceAll("\\.", "\\\\.")
                .replaceAll("\\+", "\\\\+")
                .replaceAll("\\?", ".")
                .replaceAll("\\*", ".*");
            _regex = new Regex(regexSpec);
        }

        public boolean matches(String str) { return _regex.matches(str); }
        public String toString() { return "<Glob: " + _regex + ">"; }
    }

    // Convenience
    public static Glob glob(String spec) { return new Glob(spec); }

    ///////////////////////////////
    // File containing pairs of glob pattern's and corresponding actions.
    // Bracketed lines select the profile the following entries apply to
    ///////////////////////////////
    public static class PatternFile {
        
        static class Entry {
            Glob _glob;
            String _action;

            Entry(String spec, String action) {
                _glob = glob(spec);
                _action = action;
            }
        }
        
        File _file;
        long _lastChange;
        /**
         * Caches the file's modification time for one second, so frequent lastChange calls do not
         * stat the file each time.
         */
        FileLease _fileLease;
        String _profile;
        /**
         * Raw list of Entry, in file order; order matters because section headers and "use last"
         * lookups depend on it.
         */
        ArrayList _entries;

        public PatternFile(File file) { reset(file); }
        public PatternFile(String path) { reset(new File(path)); }

        void reset(File file) {
            _file = file;
            _lastChange = 0;
            _fileLease = new FileLease(file, 1.d);  
            _entries = new ArrayList();
        }

        public synchronized void read() throws IOException {
            // Entries are collected in a new list and only committed once the whole file is read
            ArrayList newEntries = new ArrayList();
            DataInputStream dis = new DataInputStream(new FileInputStream(_file));
            try {
            // Each line splits into a first word (the glob) and the rest (the action); a first
            // word like "[te*]" becomes a section header whose glob is matched against the profile
            // and whose action is null.
            while (dis.available() > 0) {
                String line = dis.readLine();            
                WordReader wr = new WordReader(line);
                String spec = wr.getWord();
                String action = wr.getRest();
                if (spec.matches("\\[.*\\]")) {
                    spec = spec.substring(1, spec.length() - 1);
                    action = null;
                }
                Entry entry = new Entry(spec, action);                
                newEntries.add(entry);
            }
            } finally {
                dis.close();
            }

            // Commit
            _entries = newEntries;
        }

        public synchronized long lastChange() {
            long last = _lastChange;
            // The initial value 0 differs from any real timestamp, so the first call after
            // construction rereads the file; a failed reread is ignored and the old entries stay.
            _lastChange = _fileLease.lastChange();
            // Check in-between if file changed
            if (_lastChange != last) {
                try {
                    read();
                } catch (Exception e) {}
            }
            return _lastChange;
        }


        // Get all matches
        public Enumeration getMatches(String src) {
            return new EntryEnum(this, src);
        }

        class EntryEnum implements Enumeration {
            final PatternFile _pf;
            int _posi;
            String _src;
            Object _next;

            EntryEnum(PatternFile pf, String src) {
                _src = src;
                _pf = pf;
            }

            boolean findNext() {
                // With no profile set, no entry matches at all.
                if (_profile == null) return false;  // We are neutral
                boolean inverse = false;
                // Reads the enclosing PatternFile's current _entries on each step, so a reread
                // between calls changes what the enumeration walks. Entries before any header
                // always apply; after a header whose glob misses the profile, entries are skipped
                // until the next header. Example: profile "test", lines "[te*]" and "foo* 3": src
                // "food" yields "3".
                while (_posi < _entries.size()) {
                    Entry entry = (Entry) _entries.get(_posi++);
                    if (inverse && entry._action != null) continue;
                    if (entry._action == null) inverse = !entry._glob.matches(_profile);
                    else {
                        if (entry._glob.matches(_src)) {
                            _next = entry._action;
                            return true;
                        }
                    }
                }
                return false;
            }

            public boolean hasMoreElements() {
                synchronized (_pf) {
                    // Looks ahead and keeps the found action in _next, so repeated hasMoreElements
                    // calls do not skip entries.
                    return _next != null || findNext();
                }
            }

            public Object nextElement() {
                synchronized (_pf) {
                    // Returns null when nothing remains, rather than throwing
                    // NoSuchElementException.
                    if (_next == null) findNext();
                    Object next = _next;
                    _next = null;
                    return next;
                }
            }
        }

        public void setProfile(String profile) {
            _profile = profile;
        }
        
        public String getProfile() {
            return _profile;
        }
        
    }


    ///////////////////////////////
    // FileLease
    // Assumes you use file no matter what, just caches the last_modified value
    ///////////////////////////////
    public static class FileLease {
        File _file;
        long _lastChange;    
        double _expireTime;
        double _length;

        FileLease(File file, double length) { _file = file; _length = length; }
        FileLease(String path, double length) { _file = new File(path); _length = length; }

        public synchronized long lastChange() {
            // Within _length seconds of the last check the cached value is returned without
            // touching the file; File.lastModified gives 0 for a missing file.
            if (getTime() < _expireTime) return _lastChange;
            _lastChange = _file.lastModified();
            _expireTime = getTime() + _length;
            return _lastChange;
        }

        public boolean hasChanged() {
            long last = _lastChange;
            _lastChange = lastChange();
            // True only when a timestamp seen earlier has moved; the first call, with last still
            // 0, always reports false.
            return last != _lastChange && last != 0;
        }
    }
    
    ///////////////////////////////
    // Utilities to toss something
    ///////////////////////////////

    static Random s_random = new Random();
    /**
     * Throws a new instance of the given class with probability p; if the class cannot be
     * instantiated the call returns normally.
     */
    public static void mayThrow(Class exceptionClass, double p, String desc) throws Exception {
        if (s_random.nextDouble() < p) {
            try {
                throw (Exception) exceptionClass.newInstance();
            } catch (InstantiationException ie) {
            } catch (IllegalAccessException iae) {
            }
        }
    }
    public static void mayThrow(double p, String desc) throws Exception {
        if (s_random.nextDouble() < p) {
            throw new Exception("mayThrow: " + desc);
        }
    }
    public static void mayThrowRuntime(double p, String desc) throws RuntimeException {
        if (s_random.nextDouble() < p) {
            throw new RuntimeException("mayThrowRuntime: " + desc);
        }
    }
    public static void mayThrowIO(double p, String desc) throws IOException {
        if (s_random.nextDouble() < p) {
            throw new IOException("mayThrowIO: " + desc);
        }
    }
    /**
     * The probability comes from the global parameter named desc plus "-mayThrow", defaulting to
     * 0, which never throws because nextDouble is never below 0.
     */
    public static void mayThrow(String desc) throws Exception { mayThrow(Param.getGlobalDouble(desc + "-mayThrow", 0.d), desc); }
    public static void mayThrowRuntime(String desc) throws RuntimeException {mayThrowRuntime(Param.getGlobalDouble(desc + "-mayThrowRuntime", 0.d), desc); }
    public static void mayThrowIO(String desc) throws IOException { mayThrowIO(Param.getGlobalDouble(desc + "-mayThrowIO", 0.d), desc); }

    ///////////////////////////////
    // Param
    // Provides a way to:
    //   (a) Set parameters that can change dynamically (without restart)
    //   (b) Set an option on the command line, and refer to it later
    ///////////////////////////////
    public static class Param {
        long _lastChange;
        PatternFile _patternFile;
        /**
         * Maps each spec to its resolved value, including null for specs with no match, so
         * repeated misses skip the pattern scan; cleared whenever the file's timestamp changes.
         */
        HashMap _cache;

        public Param(String path) {
            setPath(path);
        }

        public void setPath(String path) {
            _patternFile = new PatternFile(path);
            _lastChange = 0;
            _cache = new HashMap();
            // A missing or unreadable file leaves an empty entry list, so every lookup returns its
            // default.
            try { _patternFile.read(); } catch (Exception e) {}
        }

        public boolean checkHash() {
            return _lastChange != _patternFile.lastChange();
        }
        
        void check() {
            if (_lastChange != _patternFile.lastChange()) {
                _cache.clear();
                _lastChange = _patternFile.lastChange();
            }
        }
        
        public String get(String spec) { return get(spec, null); }
        public String get(String spec, String defaultValue) {
            check();
            String value = (String) _cache.get(spec);
            if (value != null) return value;
            // A cached null means an earlier lookup found no match.
            if (_cache.containsKey(spec)) return defaultValue;
            Enumeration e = _patternFile.getMatches(spec);
            while (e.hasMoreElements())
                value = (String) e.nextElement();   // Use last
            _cache.put(spec, value);
            return value != null ? value : defaultValue;
        }

        public int getInt(String spec, int defaultValue) {
            String s = get(spec, null);
            if (s == null) return defaultValue;
            return Integer.parseInt(s);
        }

        public double getDouble(String spec, double defaultValue) {
            String s = get(spec, null);
            if (s == null) return defaultValue;
            return Double.parseDouble(s);
        }

        public void set(String spec, String value) {
            // Overrides only the cache, so the value is lost once the pattern file changes and
            // check clears the cache.
            _cache.put(spec, value);
        }
        
        static String s_path = "Debug.patterns";

        static boolean s_doInitFlag = true;
        static Param s_param;
        /**
         * Called lazily by every global accessor on first use, reading s_path at that moment.
         */
        static void s_init() {
            s_param = new Param(s_path);
            s_doInitFlag = false;
        }

        public static String getGlobal(String spec) { if (s_doInitFlag) s_init(); return s_param.get(spec); }
        public static String getGlobal(String spec, String defaultValue) { if (s_doInitFlag) s_init(); return s_param.get(spec, defaultValue); }
        public static int getGlobalInt(String spec, int defaultValue) { if (s_doInitFlag) s_init(); return s_param.getInt(spec, defaultValue); }
        public static double getGlobalDouble(String spec, double defaultValue) { if (s_doInitFlag) s_init(); return s_param.getDouble(spec, defaultValue); }
        public static void setGlobal(String spec, String value) { if (s_doInitFlag) s_init(); s_param.set(spec, value); }
        /**
         * Before the first global use this only sets the path used by s_init; afterwards it
         * replaces the live instance's file and clears its cache.
         */
        public static void setGlobalPath(String path) { TSubs.print("Param.setPath: " + path); s_path = path; if (s_doInitFlag) s_init(); else s_param.setPath(path); }
    }

    public static String clipString(String s, int maxLength) {
        // The result can exceed maxLength by the length of the suffix.
        if (s.length() > maxLength) s = s.substring(0, maxLength) + " <CLIPPED>";
        return s;
    }

    // Takes care of multiple threads doing their own thing
    private static ThreadLocal _threadEnv = new ThreadLocal() { protected synchronized Object initialValue() { return new Hashtable(); } };
    /**
     * Each thread gets its own Hashtable, created on that thread's first call.
     */
    public static Hashtable threadEnv() { return (Hashtable) _threadEnv.get(); }

    // Utilities
    static String indent(int level) { return indent(level, "  "); }
    static String indent(int level, String ind) {
        // A negative level gives an empty string; otherwise ind is repeated level times, e.g.
        // level 3 gives six spaces.
        if (level < 0) return "";
        StringBuilder sb = new StringBuilder(level * ind.length());
        while (level-- > 0) sb.append(ind);
        return sb.toString();
    }

}
