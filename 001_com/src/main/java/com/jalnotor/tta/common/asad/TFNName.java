/*
 * Subclass of javax.naming.CompositeName that adds nothing, passing an optional name string to
 * CompositeName.
 */
package com.jalnotor.tta.common.asad;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;

/**
 * A composite name.
 */
public class TFNName extends CompositeName {

public TFNName (String x) throws InvalidNameException {
  super(x);
}

public TFNName () {
  super();
}

}
