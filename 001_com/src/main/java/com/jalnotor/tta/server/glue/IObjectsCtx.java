package com.jalnotor.tta.server.glue;

/**
 * This interface defines those methods of a search result object, common to all implemnentation of
 * that object.
 */
public interface IObjectsCtx extends IObjectCtx
{
}
