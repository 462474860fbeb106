/*
 * Minimal sink for keyed values, implemented by Parameter to collect children.
 */
package com.jalnotor.tta.server.server.soap;

public interface IContainer {
    void addParam(String key,Object value);
}
