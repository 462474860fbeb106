package com.jalnotor.tta.common.jndi.provider.diskds;

import com.jalnotor.tta.common.asad.AsadObject;

import java.io.IOException;

/**
 * Interface to objects which can retrieve
 * the Asad directory objects from disk.
 */
public interface DiskAsadObject
{
  /**
   * Reads the stored directory object; failures surface as IOException.
   */
  public AsadObject loadAsadObject()
    throws IOException;
  /**
   * Writes the given object as the stored copy.
   */
  public void saveAsadObject(AsadObject ao)
    throws IOException;
}
