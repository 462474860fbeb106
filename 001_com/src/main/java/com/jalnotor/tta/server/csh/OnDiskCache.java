package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.ServerLogPolicy;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * OnDiskCache is an abstract class that maintains a disk-based data store. Each
 * record on disk is a fixed size as specified, and record is a complete string
 * of data padded with blanks.
 */
public abstract class OnDiskCache implements Runnable
{
	/**
	 * Static entry for queued write commands to disk
	 */
	static class Entry
	{
		private final String m_data;
		private final Integer m_index;

		Entry(String data, Integer index)
		{
			m_data = data;
			m_index = index;
		}
	}

	protected static int INITIAL_SIZE = 16;

	/**
	 * Sized like a hash table for the session limit at a 0.75 load factor; for example 30 sessions
	 * gives 4*30/3+1 = 41.
	 */
	static
	{
		int maxWebtopSessions = ServerPolicy.getServerPolicy().getMaxWebtopSessions();
		if (maxWebtopSessions > 10)
			INITIAL_SIZE = 4 * maxWebtopSessions / 3 + 1;
	}

	// fixed length of each record
	private final int m_recordSize;
	private String m_filename;
	private RandomAccessFile m_file;
	private byte[] FILE_BLANK;
	private byte[] m_buffer;

	// index into file to location (hopefully)
	private final Map<String, Integer> m_index;
	private final BitSet m_freeIndices;
	private final Object m_monitor = new Object();
	private final AbstractQueue<Entry> m_queue;
	private Thread m_thread;

	/**
	 * Construct an OnDiskCache
	 *
	 * @param name
	 *            the name of the cache file
	 * @param threadName
	 *            the name of the writer thread
	 * @param recordSize
	 *            the record size for each cache record
	 */
	public OnDiskCache(String name, String threadName, int recordSize)
	{
		m_recordSize = recordSize;
		FILE_BLANK = new byte[m_recordSize];
		// 32 is the ASCII space used to pad records and to mark deleted slots.
		for (int i = 0; i < m_recordSize; i++)
			FILE_BLANK[i] = 32;

		m_buffer = new byte[m_recordSize];
		m_index = new HashMap<String, Integer>(INITIAL_SIZE);
		m_freeIndices = new BitSet(INITIAL_SIZE);
		// mark the preallocated slots as free
		for (int i = 0; i < INITIAL_SIZE; i++)
			m_freeIndices.set(i);

		m_filename = ServerPolicy.getServerPolicy().getBootstrapValues().getInstallDir() + name;
		m_queue = new ConcurrentLinkedQueue<Entry>();
		m_thread = new Thread(this, threadName);
		m_thread.start();
	}

	/**
	 * A method that should be implemented to purge the cache as appropriate.
	 * This will be called after every disk write
	 */
	protected abstract void purgeCache();

	/**
	 * A method that allows a subclassed cache to take action on loaded data
	 * 
	 * @param data
	 *            the data loaded by the cache into its in-memory table
	 */
	protected abstract void loadedFromDisk(String data);

	/***
	 * add a complete string of data to the cache
	 *
	 * @param data
	 *            the value to add to the cache
	 */
	protected void addToCache(String data)
	{
		int index = getFreeIndex();
		if (index < 0)
		{
			String stack = Arrays.toString(Thread.currentThread().getStackTrace());
			ServerLogPolicy.POLICY.addNegativeIndexToCache(stack);
			return;
		}
		// Keyed by the full record string, so removeFromCache must pass exactly the same string.
		m_index.put(data, index);
		// writing to disk is done on a different thread
		addToQueue(new Entry(data, index));
	}

	/**
	 * remove a cache entry
	 *
	 * @param data
	 *            the value to remove
	 */
	protected void removeFromCache(String data)
	{
		Integer index = m_index.remove(data);
		if (index != null)
		{
			if (index < 0)
			{
				String stack = Arrays.toString(Thread.currentThread().getStackTrace());
				ServerLogPolicy.POLICY.removeNegativeIndexFromCache(stack);
				return;
			}
			m_freeIndices.set(index);
		}
		// Queued even when the data was not indexed; the writer skips entries with a null index.
		addToQueue(new Entry(null, index));
	}

	/**
	 * Implements writing cache to disk in a seperate thread
	 */
	@Override
	public void run()
	{
		try
		{
			while (true)
			{
				Entry entry = null;
				// Poll and wait share one monitor with addToQueue, so a notify cannot slip in
				// between the poll and the wait.
				synchronized (m_monitor)
				{
					entry = m_queue.poll();
					if (entry == null)
						m_monitor.wait();
				}

				if (entry == null)
					continue;
				if (entry.m_index == null)
					continue;
				writeCache(entry);
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * read from disk. appends blanks removed
	 */
	protected void readCache()
	{
		try
		{
			File file = new File(m_filename);
			m_file = new RandomAccessFile(file, "rw");

			if (!file.exists())
				return;

			// A trailing partial record is ignored.
			long numRecords = m_file.length() / m_recordSize;
			// offset is also the index into the file
			for (long offset = 0; offset < numRecords; offset++)
			{
				// read the file into the buffer
				// gotta always read the requested number of bytes
				int bytesLeft = m_recordSize;

				do
				{
					int read = m_file.read(m_buffer, m_recordSize - bytesLeft, bytesLeft);
					if (read > 0)
						bytesLeft -= read;
					else if (read == -1)
						return;
				}
				while (bytesLeft > 0);

				// deleted entries in the file are replaced by blanks
				if (Arrays.equals(FILE_BLANK, m_buffer))
					m_freeIndices.set((int) offset);
				else
				{
					// Trimming removes the blank padding, so data that ends in spaces does not
					// round-trip exactly.
					String string = new String(m_buffer).trim();
					// The subclass is called before the index is updated;
					// GatewayTokenDigestCache's addToken does not write back while loading.
					loadedFromDisk(string);
					if (offset >= 0)
					{
						m_index.put(string, (int) offset);
						m_freeIndices.clear((int) offset);
					}
					else
					{
						String stack = Arrays.toString(Thread.currentThread().getStackTrace());
						ServerLogPolicy.POLICY.addNegativeIndexToCache(stack);
					}
				}
			}
		}
		catch (Exception e)
		{
			// a corrupt disk store is ignored
		}
	}

	/**
	 * Write the cache record to disk
	 */
	private void writeCache(Entry entry)
	{
		// The record is written as bytes in the platform encoding.

		try
		{
			int index = entry.m_index;

			// Go to the correct position in the file to write the data
			m_file.seek(index * m_recordSize);
			if (entry.m_data == null)
				m_file.write(FILE_BLANK);
			else
			{
				byte[] data = entry.m_data.getBytes();
				int remaining = m_recordSize - data.length;
				// Data longer than a record is not stored; the slot is blanked instead.
				if (remaining < 0)
					m_file.write(FILE_BLANK);
				else
				{
					m_file.write(data);
					// Blank out the end of the line, in case we replace an
					// entry that's longer than the new one
					if (remaining > 0)
						m_file.write(FILE_BLANK, 0, remaining);
				}
			}
			purgeCache();
		}
		catch (IOException e)
		{
			// we want to treat this as non-fatal
			e.printStackTrace();
		}
	}

	private int getFreeIndex()
	{
		int index = m_freeIndices.nextSetBit(0);
		if (index >= 0)
		{
			m_freeIndices.clear(index);
			return index;
		}
		// With no free bit, returns the BitSet's capacity and marks the slots after it as free,
		// which grows the set so the next call returns a new slot.
		index = m_freeIndices.size();
		m_freeIndices.set(index + 1, 2 * index);
		return index;
	}

	/**
	 * queue an entry and wake the writer thread
	 *
	 * @param entry
	 */
	private void addToQueue(Entry entry)
	{
		synchronized (m_monitor)
		{
			m_queue.add(entry);
			m_monitor.notifyAll();
		}
	}

	public void deleteCacheFile()
	{
		try
		{
			File f = new File(m_filename);
			if (f.exists())
				f.delete();
		}
		catch (Exception e)
		{
		}
	}
}
