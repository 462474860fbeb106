package com.jalnotor.tta.common.jndi.provider.resources;

import com.jalnotor.jndi.provider.file.HierarchicalFileArchiveModel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * a model for the 'resources' service.
 *
 * When storing the content of the resources, we compare the 'file.lastModified()'
 * taken before the file-archive content is stored with the 'file.lastModified()'
 * once it has been stored.
 * If the 'lastModified()'-timestamp of the resource-file has not moved forward
 * on the filesystem, the file's lastModified time is set to the previous timestamp
 * plus a small random offset.
 */
public class ResourceFileArchiveModel extends HierarchicalFileArchiveModel
{
	private static final long serialVersionUID = -7205628445640713298L;

	public ResourceFileArchiveModel(File file)
	{
		super(file);
	}

	protected void writeModel(OutputStream out, Hashtable call) throws IOException
	{
		// get the lastModified time stamp
		File file2Use = getAssociatedFile();
		// Timestamp taken before the store, so the check below can tell whether the write moved it
		// forward.
		long uiDate = file2Use.lastModified();

		super.writeModel(out, call);

		// Check the lastModified timestamp of the resource file
		// (i.e. has file been modified on the filesystem during the store) ?
		if (file2Use.lastModified() > uiDate)
		{
			// already modified - leave it as is...
		} else
		{
			// Not modified during the current store.
			// touch the file accordingly by setting a new lastModified-timestamp
			uiDate += ((int)(1 + (Math.random() * 1000.0)));
			// Makes sure the timestamp advances after every store, by 1 to 1000 ms. Example: if it
			// stayed at 5000, it becomes somewhere from 5001 to 6000.
			file2Use.setLastModified(uiDate);
		}
	}
}
