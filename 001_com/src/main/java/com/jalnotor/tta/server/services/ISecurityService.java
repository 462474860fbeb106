/*
 * Empty marker interface; it declares no methods.
 */
package com.jalnotor.tta.server.services;

public interface ISecurityService {
}
