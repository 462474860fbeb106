/*
 * An empty interface: it declares no constants or methods to inherit.
 */
package com.lorranix.tta.webservices;

public interface IConstantsWSDL {
}
