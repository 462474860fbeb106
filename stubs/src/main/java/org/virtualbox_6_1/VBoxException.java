package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' VBoxException (package org.virtualbox_6_1, served by no
 * registry): the unchecked error of every VirtualBox call.
 */
public class VBoxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VBoxException(String message) {
        super(message);
    }

    public VBoxException(String message, Throwable cause) {
        super(message, cause);
    }
}
