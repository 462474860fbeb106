package com.jalnotor.tta.admin.shell;

//
// This is an internal exception class.  If a command for example
// cannot be parsed, then it can be immediately thrown.
//
class ShellException extends Exception
{   
	private static final long serialVersionUID = 3877596716995348434L;

	boolean exitShell;

    public ShellException() {}

    public ShellException( boolean exitShell ) {
        super();
        this.exitShell = exitShell;
    }

    public ShellException( Object e ) {
        super( e.toString() );
    }

    public ShellException( Object e, boolean exitShell ) {
        super( e.toString() );
        this.exitShell = exitShell;
    }

    public boolean shouldExit() {
        return exitShell;
    }

}
