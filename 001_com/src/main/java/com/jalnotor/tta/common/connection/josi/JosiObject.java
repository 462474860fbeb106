package com.jalnotor.tta.common.connection.josi;

import java.io.Serializable;

/**
 * Marker for serialisable objects passed over JOSI connections.
 */
 
public interface JosiObject 
extends Serializable {
}
