/*
 * Describes an error by its problem, its impact and its resolution, with a text form.
 */
package com.jalnotor.tta.server.log;

public interface IErrorExplanation {
    public String getProblem ();
    public String getImpact ();
    public String getResolution ();
    @Override
	public String toString();
}
