/*
 * Queues insert, update, upsert and delete requests and later replays them, in the order added,
 * against a ContentResolver. Each request becomes a small Operation holding its uri and arguments;
 * execute() walks the list, makes one resolver call per operation and then empties the list.
 * Upserts are queued as inserts on a uri passed through DotsContentUris.markAsUpsert, which
 * BaseProvidelet.insert recognises and sends down its upsert path. Resolver return values are
 * discarded.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.google.common.collect.Lists;

import java.util.List;

public class ContentOperations {
  // Used as an Operation accumulator.
  private final List<Operation> operations = Lists.newLinkedList();
  // Executes the Operations added to this class.
  private final ContentResolver resolver;

  public ContentOperations(ContentResolver resolver) {
    this(resolver, false);
  }

  public ContentOperations(ContentResolver resolver, boolean beginBatchAutomatically) {
    this.resolver = resolver;
  }

  private void addOp(Operation op) {
    operations.add(op);
  }

  /**
   * Clears all operations.
   */
  public void clear() {
    operations.clear();
  }

  public void delete(Uri uri, String where, String[] selectionArgs) {
    addOp(new Delete(uri, where, selectionArgs));
  }

  /**
   * Executes the accumulated operations and clears them.
   */
  public void execute() {
    // If an operation throws, the loop stops before the list is cleared, so the operations that
    // already ran stay queued and run again on the next execute().
    for (Operation op : operations) {
      op.execute(resolver);
    }
    operations.clear();
  }

  public void insert(Uri uri, ContentValues values) {
    addOp(new Insert(uri, values));
  }

  public void update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
    addOp(new Update(uri, values, where, selectionArgs));
  }

  public void upsert(Uri uri, ContentValues values) {
    // The marked uri is what BaseProvidelet.insert checks with DotsContentUris.isUpsert to choose
    // update-then-insert over a plain insert.
    addOp(new Insert(DotsContentUris.markAsUpsert(uri), values));
  }

  private abstract class Operation {
    public final Uri uri;

    public Operation(Uri uri) {
      this.uri = uri;
    }

    abstract void execute(ContentResolver resolver);
  }

  private class Insert extends Operation {
    public final ContentValues values;

    public Insert(Uri uri, ContentValues values) {
      super(uri);
      // Stores the caller's ContentValues reference, so changes made to it before execute() change
      // what is sent.
      this.values = values;
    }

    @Override
    void execute(ContentResolver resolver) {
      resolver.insert(uri, values);
    }
  }

  private class Update extends Operation {
    public final ContentValues values;
    public final String where;
    public final String[] selectionArgs;

    public Update(Uri uri, ContentValues values, String where,  String[] selectionArgs) {
      super(uri);
      this.values = values;
      this.where = where;
      this.selectionArgs = selectionArgs;
    }

    @Override
    void execute(ContentResolver resolver) {
      resolver.update(uri, values, where, selectionArgs);
    }
  }

  private class Delete extends Operation {
    public final String where;
    public final String[] selectionArgs;

    public Delete(Uri uri, String where, String[] selectionArgs) {
      super(uri);
      this.where = where;
      this.selectionArgs = selectionArgs;
    }

    @Override
    void execute(ContentResolver resolver) {
      resolver.delete(uri, where, selectionArgs);
    }
  }
}
