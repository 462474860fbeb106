package com.jalnotor.tta.server.server.rest;

/** Resource that declares whether it requires an authenticated REST session.
 */
public interface RESTResource
{
    /**
     * Return false to let the session filter skip authentication for this resource.
     */
    boolean requiresAuthentication();
}
