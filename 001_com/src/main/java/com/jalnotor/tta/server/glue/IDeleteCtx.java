package com.jalnotor.tta.server.glue;

/**
 * This interface defines those methods of a 'delete' context, used at the application side
 */
public interface IDeleteCtx extends IBaseCtx
{

}
