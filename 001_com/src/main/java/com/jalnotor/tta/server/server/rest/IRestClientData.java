package com.jalnotor.tta.server.server.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * Data taken from a REST client's request and handed on with each web service call: the
 * client's address ("clientip") and language ("locality"), as RESTUtils.getDataFromClientRequest
 * fills it.
 */
public interface IRestClientData extends Map<String, String> {

    /**
     * The map that RESTUtils.getDataFromClientRequest fills.
     */
    class Data extends HashMap<String, String> implements IRestClientData {
        private static final long serialVersionUID = 1L;
    }
}
