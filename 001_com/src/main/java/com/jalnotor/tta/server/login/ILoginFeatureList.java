package com.jalnotor.tta.server.login;

import java.util.Iterator;

/**
 * A collection of features.
 *
 */
public interface ILoginFeatureList {
    /**
     * Returns an iterator over all of the features.
     *
     * @return Returns an iterator over all of the features.
     */
    Iterator<ILoginFeature> getAll();

    /**
     * Returns an iterator over all features of a particular name.
     * 
     * @param name
     *            The name corresponding to the feature list.
     * @return Returns an iterator over all features of a particular name.
     */
    Iterator<ILoginFeature> get(String name);

    /**
     * Adds a new feature.
     *
     * @param newId
     *            Feature name/id.
     * @param newValue            
     *            Feature value.
     */
    void add(String newId, Object newValue);

    /**
     * Adds a new feature.
     *
     * @param newFeature            
     *            The new feature to add.
     */
    void add(ILoginFeature newFeature);
}
