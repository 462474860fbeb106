/*
 * Event describing one change in a container: the object before and after, and whether the
 * container's structure changed.
 */
package com.jalnotor.tta.server.webtop;

public class WebtopChangeEvent extends WebtopEvent {
    WebtopObject oldObject;
    WebtopObject newObject;
    boolean isTopologyChange;

    /**
     * Stores all three values as given with no checks; the source container goes to EventObject.
     */
    public WebtopChangeEvent(WebtopContainer src, WebtopObject oldObj, WebtopObject newObj, boolean topologyChange) {
        super(src);
	oldObject = oldObj;
	newObject = newObj;
	isTopologyChange = topologyChange;
    }

    public WebtopObject getOldObject() {
        return oldObject;
    }

    public WebtopObject getNewObject() {
        return newObject;
    }

    public boolean isTopologyChange() {
	return isTopologyChange;
    }
}
