/*
 * Connection exception whose messages list each failed sub-response of its response as
 * id='message' pairs after the base text. The localized forms separate pairs with semicolons and
 * put no space before the bracket, while getMessage uses commas and a leading space.
 */
package com.sun.directoryservices.service;

import java.util.Locale;

public class NoServerFoundException
        extends ConnectionException {

    public NoServerFoundException(String explanation) {
        super(explanation);
    }

    public NoServerFoundException(String explanation, Throwable cause) {
        super(explanation, cause);
    }

    /**
     * Only this constructor can supply sub-responses. The others leave a fresh code -1 response
     * with none, so the list prints empty.
     */
    public NoServerFoundException(String explanation, DirectoryResponse response) {
        super(explanation, response);
    }

    @Override
    public String getLocalizedMessage() {
        StringBuilder builder = new StringBuilder();

        builder.append(super.getLocalizedMessage());
        builder.append("[ ");

        // getFailedResponses copies the failures in insertion order, so with no failures only the
        // brackets are added, as in "text[  ]".
        for (DirectoryResponse result : response.getFailedResponses()) {
            builder.append(result.getResponseId());
            builder.append("='");
            builder.append(result.getMessage());
            builder.append("'; ");
        }

        builder.append(" ]");

        return builder.toString();
    }

    @Override
    public String getLocalizedMessage(Locale locale) {
        StringBuilder builder = new StringBuilder();

        builder.append(super.getLocalizedMessage(locale));
        builder.append("[ ");

        for (DirectoryResponse result : response.getFailedResponses()) {
            builder.append(result.getResponseId());
            builder.append("='");
            // Each sub-response's admin message is looked up again for the given locale from its
            // own code.
            builder.append(result.getMessage(locale));
            builder.append("'; ");
        }

        builder.append(" ]");

        return builder.toString();
    }

    @Override
    public String getMessage() {
        StringBuilder builder = new StringBuilder();

        builder.append(super.getMessage());
        builder.append(" [ ");

        for (DirectoryResponse result : response.getFailedResponses()) {
            builder.append(result.getResponseId());
            builder.append("='");
            builder.append(result.getMessage());
            builder.append("', ");
        }

        builder.append(" ]");

        return builder.toString();
    }
}
