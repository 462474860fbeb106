/*
 * Log sink that prints events to standard output, flushing on each println.
 */
package com.jalnotor.cid.log;

import java.io.PrintWriter;

public class DebugSink extends Sink
{
	public DebugSink()
	{
		super(new PrintWriter(System.out,true));
	}
}
