/*
 * Per-thread pools of reusable Matrix, Rect and RectF objects. Each static getter takes the
 * calling thread's pool from a ThreadLocal, so pools are never shared between threads. get hands
 * out the most recently released instance, or creates a new one when the pool is empty. release
 * stores an instance for reuse, up to 16 per pool. Instances come back unchanged, so callers must
 * set every value they rely on.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.apps.dots.android.dotslib.util.Logd;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public abstract class TempPool<T> {

  private static final Logd LOGD = Logd.get(TempPool.class);
  private static final ThreadLocal<TempPool<Matrix>> matrixPool;
  private static final ThreadLocal<TempPool<Rect>> rectPool;
  private static final ThreadLocal<TempPool<RectF>> rectFPool;

  static {
    matrixPool = new ThreadLocal<TempPool<Matrix>>() {
      @Override
      protected TempPool<Matrix> initialValue() {
        return new TempPool<Matrix>(16) {
          @Override
          Matrix createInstance() {
            return new Matrix();
          }
        };
      }
    };
    rectPool = new ThreadLocal<TempPool<Rect>>() {
      @Override
      protected TempPool<Rect> initialValue() {
        return new TempPool<Rect>(16) {
          @Override
          Rect createInstance() {
            return new Rect();
          }
        };
      }
    };
    rectFPool = new ThreadLocal<TempPool<RectF>>() {
      @Override
      protected TempPool<RectF> initialValue() {
        return new TempPool<RectF>(16) {
          @Override
          RectF createInstance() {
            return new RectF();
          }
        };
      }
    };
  }
  private int creationCount;
  private final ArrayList<T> instances;
  private final int maxSize;

  /**
   * Private, so the only pools are the anonymous subclasses created in the static block.
   */
  private TempPool(int maxSize) {
    this.maxSize = maxSize;
    instances = Lists.newArrayListWithCapacity(maxSize);
  }

  abstract T createInstance();

  /**
   * Last in, first out: removing from the end of the list avoids shifting elements.
   */
  private final T get() {
    int numInstances = instances.size();
    T item;
    if (numInstances > 0) {
      item = instances.remove(numInstances - 1);
    } else {
      item = createInstance();
      creationCount++;
      // Warns on every 128th creation (the 128th, the 256th and so on), which signals objects that
      // are taken but not released.
      if (creationCount % 128 == 0) {
        LOGD.w("Created %s instances of %s", creationCount, item.getClass().getSimpleName());
      }
    }
    return item;
  }

  public static Matrix getMatrix() {
    return matrixPool.get().get();
  }

  public static Rect getRect() {
    return rectPool.get().get();
  }

  public static RectF getRectF() {
    return rectFPool.get().get();
  }

  public static void release(Matrix matrix) {
    matrixPool.get().releaseInstance(matrix);
  }

  public static void release(Rect rect) {
    rectPool.get().releaseInstance(rect);
  }

  public static void release(RectF rectF) {
    rectFPool.get().releaseInstance(rectF);
  }

  /**
   * Once the pool holds maxSize instances, further releases are dropped and left to the garbage
   * collector.
   */
  private final void releaseInstance(T temp) {
    // Don't allow the list to grow.
    if (instances.size() < maxSize) {
      instances.add(temp);
    }
  }
}
