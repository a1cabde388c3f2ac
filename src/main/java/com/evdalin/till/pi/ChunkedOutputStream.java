package com.evdalin.till.pi;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Every write path ends in write(byte[]), so a subclass sees each call as one whole chunk.
 */
public abstract class ChunkedOutputStream extends OutputStream {
  public abstract void write(byte[] b) throws IOException;

  @Override
  public void write(int b) throws IOException {
    // Only the low 8 bits are kept, sent as a one-byte chunk.
    write(new byte[] { (byte) b });
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // Copy the requested range so the chunk writer always gets a whole array
    if (off != 0 || len != b.length) {
      // A full array with offset 0 is passed as is. Otherwise, for example, off 2 and len 3 of a
      // 10-byte array become a new 3-byte chunk.
      byte[] bb = new byte[len];
      System.arraycopy(b, off, bb, 0, len);
      b = bb;
    }
    write(b);

  }
}
