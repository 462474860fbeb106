package com.jalnotor.cid.common;

public interface Schedule
{
	long nextRun(Runnable runnable, long currentRunTime);
	void reset();							// Reset iterator so that it is ready for nextRun() to be used to iterate through schedule for another run
}
