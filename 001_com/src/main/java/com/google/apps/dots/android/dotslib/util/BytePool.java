/*
 * Keeps a pool of spare byte arrays so callers can reuse large buffers instead of allocating them
 * again. acquire hands out the smallest pooled array that is at least the requested size, or
 * allocates a new one rounded up to a 256KB multiple. release puts an array back at the head of
 * the list, then drops arrays from the tail until totalSize fits maxSize. purge halves the pooled
 * total. All list and totalSize access happens under lock.
 */
package com.google.apps.dots.android.dotslib.util;

import com.google.common.collect.Lists;

import java.util.LinkedList;

public class BytePool {

  private final int maxSize;
  private final LinkedList<byte[]> pool = Lists.newLinkedList();
  private final Object lock = new Object();
  private int totalSize = 0;

  public BytePool(AndroidUtil androidUtil) {
    // The budget is 1024 bytes times the value that scaleForMemoryClass gives for the arguments
    // 1024 and 10.
    this(1024 * androidUtil.scaleForMemoryClass(1024, 10));
  }

  public BytePool(int maxSize) {
    this.maxSize = maxSize;
  }

  private int arraySizeFor(int byteSize) {
    // Setting the low 18 bits and adding one rounds up to a multiple of 262144. For example,
    // 300000 becomes 299999 | 0x3FFFF = 524287, plus 1 = 524288. A request of 1 gives exactly
    // 262144.
    return 1 + (0x3FFFF | (byteSize - 1)); // to nearest 256KB.
  }

  private void trimToSize(int size) {
    // release adds at the head, so removing from the tail drops the arrays that have waited in the
    // pool longest first.
    while (totalSize > size) {
      byte[] arr = pool.removeLast();
      totalSize -= arr.length;
    }
  }

  public byte[] acquire(int size) {
    synchronized (lock) {
      byte[] selectedArray = null;
      for (byte[] arr : pool) {
        if (arr.length >= size) {
          // Get min.
          if (selectedArray == null || arr.length < selectedArray.length) {
            selectedArray = arr;
          }
        }
      }
      if (selectedArray != null) {
        pool.remove(selectedArray);
        totalSize -= selectedArray.length;
        return selectedArray;
      }
    }
    // Allocation happens outside the lock when no pooled array was large enough, so the result can
    // be larger than the request.
    return new byte[arraySizeFor(size)];
  }

  public void purge() {
    synchronized (lock) {
      trimToSize(totalSize / 2);
    }
  }

  public void release(byte[] arr) {
    synchronized (lock) {
      pool.addFirst(arr);
      totalSize += arr.length;
      trimToSize(maxSize);
    }
  }
}
