/*
 * Not-found exception that carries the missing name and forces its response code to
 * Codes.NO_SUCH_OBJ; each message accessor appends the name after a comma.
 */
package com.sun.directoryservices.service;

import com.sun.sgd.directoryservices.core.service.Codes;

import java.util.Locale;

public class NameNotFoundException
        extends DirectoryServiceException {

    private static final long serialVersionUID = -6528319146916089155L;
    private String name;

    public NameNotFoundException(String explanation, Throwable cause, String name) {
        super(explanation, cause);

        this.name = name;

        // The parent already built a code -1 response, and setCode replaces that code and reloads
        // both localized messages through init.
        response.setCode(Codes.NO_SUCH_OBJ);
    }

    public NameNotFoundException(javax.naming.NameNotFoundException nnfe) {
        super(nnfe.getExplanation(), nnfe);

        // Without a remaining name, name stays null and every message ends in ", null".
        if (nnfe.getRemainingName() != null) {
            this.name = nnfe.getRemainingName().toString();
        }

        response.setCode(Codes.NO_SUCH_OBJ);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String getLocalizedMessage() {
        return super.getLocalizedMessage() + ", " + name;
    }

    @Override
    public String getLocalizedMessage(Locale locale) {
        return super.getLocalizedMessage(locale) + ", " + name;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + ", " + name;
    }
}
