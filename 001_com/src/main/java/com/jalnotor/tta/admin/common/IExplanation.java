package com.jalnotor.tta.admin.common;

/**
 * A class that implements this simply generates an explanation of what it does.
 */
public interface IExplanation
{

    /**
     * Render the explanation as a string as you would wish to see it via
     * a command line interface.
     *
     * @return a human-readable explanation.
     */
    public String toCmdLineString();
}
