package com.jalnotor.tta.common.asadutils;

import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asad.AsadList;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  <b>Utility class to extract certain features (AsadFeature) from the supplied
 *  AsadFeatureList instance</b>
 *  
 */
public class AsadFeatureListUtils {
		
	/**
	 * Given a set of feature names this returns the value for that
	 * feature in the AsadFeatureList.
	 * 
	 * @param afl
	 *            AsadFeatureList in which to look for feature
	 * 
	 * @param wantedFeatures
	 *            the feature names to look for in the AsadFeatureList.  It does
	 *            not return if the feature does not exist.
	 * 
	 * @return an Hashtable with name/value of the feature (or
	 *         an empty Hashtable if it was not present).
	 */
    public static Hashtable findInFeatureList(AsadFeatureList afl, String[] wantedFeatures) {
        // A null list or null name array gives an empty table, never null, so callers can look up
        // keys without a null check.
        if (afl == null || wantedFeatures == null) {
            return (new Hashtable());
        }
        
        int n = wantedFeatures.length;
        // Sized for the best case, where every requested name is found.
        Hashtable result = new Hashtable(n);
        for (int i = 0; i < n; i += 1) {
            String value = findFeature(wantedFeatures[i], afl);
            // Names that are absent are left out instead of being stored with a null value, which
            // Hashtable would reject anyway.
            if (null != value) {
                result.put(wantedFeatures[i], value);
            }
        }
        return result;
    }

	/**
	 * Given a feature this returns the value for that feature in the 
	 * AsadFeatureList.
	 * 
	 * @param afl
	 *            AsadFeatureList in which to look for feature
	 * 
	 * @param wantedFeature
	 *            the feature names to look for in the AsadFeatureList
	 * 
	 * @return value of the feature, or null if the feature was not present
	 */
    public static String findInFeatureList(AsadFeatureList afl, String wantedFeature) {
        // Unlike the array overload, this one reports "no list" and "not found" the same way, by
        // returning null.
        if (afl == null || wantedFeature == null) {
            return null;
        }
        
        return findFeature(wantedFeature, afl);
    }

	/**
	 * Does a linear scan and returns the first feature whose UTF-8 name matches exactly, so later
	 * duplicates are ignored. If the list, its items or its enumerator is null, it returns null.
	 */
	private static String findFeature(String aFeatureName, AsadFeatureList aFeatureList) {
        if (aFeatureList == null) {
			return null;
        }
        AsadList items = aFeatureList.items();
        if (items == null) {
			return null;
        }
		Enumeration enumeration = items.enumerator();
		if (enumeration == null) {
			return null;
        }
		
		while (enumeration.hasMoreElements()) {
			AsadFeature af = (AsadFeature) enumeration.nextElement();
			// Each element is cast to AsadFeature, so any other element type throws
			// ClassCastException.
			if (af.name().toUTF8String().equals(aFeatureName)) {
				return af.data().toUTF8String(); 
			}
		}
		return null;
	}
}
