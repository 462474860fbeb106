/*
 * Shared header field names, plus a value that accepts deflate-compressed or any other response
 * encoding.
 */
package com.jalnotor.tta.soap.services.proxy;

public interface IMessageHeaders {

    public static final String USER_ID = "User-Id";
    public static final String TRANS_ID = "Transaction-Id";
    public static final String MESSAGE_ID = "Message-Id";
    public static final String AUTH_ID = "Auth-Id";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String COMP_RESP_OK = "deflate, *";

}
