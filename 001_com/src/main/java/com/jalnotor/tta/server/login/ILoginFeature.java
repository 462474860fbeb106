package com.jalnotor.tta.server.login;

import java.io.Serializable;

/**
 * A login feature with a name and a value.
 *
 */
public interface ILoginFeature extends Serializable {
    /**
     * Returns the name of this feature.
     *
     * @return Returns the name of this feature.
     */
    String getName();

    /**
     * Returns the value of this feature.
     *
     * @return Returns the value of this feature.
     */
    Object getValue();
}
