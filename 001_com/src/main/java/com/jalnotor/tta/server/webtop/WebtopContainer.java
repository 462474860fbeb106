/*
 * A webtop object that holds others: it lists its children, adds one from a name and attributes,
 * removes one, and registers change listeners.
 */
package com.jalnotor.tta.server.webtop;

import java.util.Enumeration;

import javax.naming.Name;
import javax.naming.directory.Attributes;

public interface WebtopContainer extends WebtopObject {
    public Enumeration list();
    public WebtopObject add(Name name, Attributes attrs) throws Exception;
    public void remove(WebtopObject obj) throws Exception;
    public void addWebtopListener(WebtopChangeListener wtl) throws Exception;
    public void removeWebtopListener(WebtopChangeListener wtl) throws Exception;
    public void setAdditionalData(String additionalData);
}
