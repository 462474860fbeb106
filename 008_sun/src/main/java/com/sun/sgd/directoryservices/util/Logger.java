/*
 * Each constant is a level-bound front end to java.util.logging. A call first asks the logger
 * named after the source object's runtime class, or the given class, whether that level is
 * enabled. Only then does it walk the stack to find the calling class and method and record them
 * with logp. Loggers are cached per name in one static map shared by all constants.
 */
package com.sun.sgd.directoryservices.util;

import java.util.HashMap;
import java.util.logging.Level;

/** Logging class, automatically build log records so that currently executing method is known
 */
public enum Logger {

    SEVERE( Level.SEVERE ),
    WARNING( Level.WARNING ),
    INFO( Level.INFO ),
    FINE( Level.FINE ),
    FINER( Level.FINER ),
    FINEST( Level.FINEST );

    /**
     * The cache is a plain HashMap guarded by the lock in getLogger; the java.util.logging loggers it holds are
     * looked up by name.
     */
    private static final HashMap<String, java.util.logging.Logger> loggers = new HashMap<String, java.util.logging.Logger>();
    private Level level;

    Logger( Level level ) {
        this.level = level;                
    }

    /**
     * Synchronized on the enum class, which guards the shared map. A miss fetches the logger from
     * java.util.logging and stores it, so later calls with the same name get the same instance.
     */
    protected static synchronized java.util.logging.Logger getLogger( String loggerName ) {

        if( loggers.containsKey( loggerName ) )
            return loggers.get( loggerName );

        java.util.logging.Logger l = java.util.logging.Logger.getLogger( loggerName );
        loggers.put( loggerName, l );
        return l;
    }

    public boolean skipLog( Object logObject ) {
        return skipLog( logObject, level );
    }

    public static boolean skipLog( Object logObject, Level level ) {
        // True when the level is disabled, letting each log call return before taking a stack
        // trace.
        return !getLogger( logObject.getClass().getName() ).isLoggable( level );
    }

    public boolean skipLog( Class logClass ) {
        return skipLog( logClass, level );
    }

    public static boolean skipLog( Class logClass, Level level ) {
        return !getLogger( logClass.getName() ).isLoggable( level );
    }

    public void log( Object srcObj, String message ) {

        if( skipLog( srcObj.getClass() ) )
            return;

        // Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller of log.
        // The record names that caller rather than Logger.
        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        getLogger( srcObj.getClass().getName() ).logp( level,
                upOne.getClassName(), upOne.getMethodName(), message );
    }

    /**
     * A single non-array argument binds here and fills {0}. A lone Throwable binds to the
     * Throwable overload and becomes the record's exception. An Object[] binds to the varargs
     * overload, so its elements fill {0}, {1} and so on.
     */
    public void log( Object srcObj, String message, Object param ) {

        if( skipLog( srcObj.getClass() ) )
            return;

        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        getLogger( srcObj.getClass().getName() ).logp( level,
                upOne.getClassName(), upOne.getMethodName(), message, param );
    }

    public void log( Object srcObj, String message, Object... param ) {

        if( skipLog( srcObj.getClass() ) )
            return;

        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        getLogger( srcObj.getClass().getName() ).logp( level,
                upOne.getClassName(), upOne.getMethodName(), message, param );
    }

    public void log( Object srcObj, String message, Throwable thrown ) {

        if( skipLog( srcObj.getClass() ) )
            return;

        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        getLogger( srcObj.getClass().getName() ).logp( level,
                upOne.getClassName(), upOne.getMethodName(), message, thrown );
    }

    /**
     * The last element of params must be a Throwable; an empty array or any other type makes this
     * method throw. In the passed array it is replaced by its toString, so a placeholder such as
     * {2} prints the exception text.
     */
    public static void throwing( Object srcObj, String message, Object... params) {

        if( skipLog( srcObj.getClass(), Level.FINE ) )
            return;

        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger( srcObj.getClass().getName() );

        Throwable thrown = (Throwable)params[params.length - 1];
        params[params.length - 1] = thrown.toString();

        logger.logp( Level.FINE, upOne.getClassName(), upOne.getMethodName(),
                message, params );

        // java.util.logging records throwing at FINER, so this second record appears only when
        // FINER is enabled, even though the FINE check passed.
        logger.throwing( upOne.getClassName(), upOne.getMethodName(), thrown );
    }

    public void log( Class srcClass, String message ) {

        if( skipLog( srcClass ) )
            return;

        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        getLogger( srcClass.getName() ).logp( level,
                upOne.getClassName(), upOne.getMethodName(), message );
    }

    public void log( Class srcClass, String message, Object param ) {

        if( skipLog( srcClass ) )
            return;

        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        getLogger( srcClass.getName() ).logp( level,
                upOne.getClassName(), upOne.getMethodName(), message, param );
    }

    public void log( Class srcClass, String message, Object... param ) {

        if( skipLog( srcClass ) )
            return;

        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        getLogger( srcClass.getName() ).logp( level,
                upOne.getClassName(), upOne.getMethodName(), message, param );
    }

    public void log( Class srcClass, String message, Throwable thrown ) {

        if( skipLog( srcClass ) )
            return;

        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        getLogger( srcClass.getName() ).logp( level,
                upOne.getClassName(), upOne.getMethodName(), message, thrown );
    }

    public static void throwing( Class srcClass, String message, Object... params) {

        if( skipLog( srcClass, Level.FINE ) )
            return;

        StackTraceElement upOne = Thread.currentThread().getStackTrace()[2];
        java.util.logging.Logger logger = getLogger( srcClass.getName() );

        // Unlike the Object overload, a non-Throwable last parameter is accepted here. It is still
        // shown as text, and the throwing record below is skipped.
        Object thrown = params[params.length - 1];
        params[params.length - 1] = thrown.toString();

        logger.logp( Level.FINE, upOne.getClassName(), upOne.getMethodName(),
                message, params );

        if (thrown instanceof Throwable)
            logger.throwing( upOne.getClassName(), upOne.getMethodName(), (Throwable)thrown );
    }
}
