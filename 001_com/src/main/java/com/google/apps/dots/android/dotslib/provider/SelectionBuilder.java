/*
 * Accumulates a SQL WHERE clause and its positional arguments in call order, so each ? placeholder
 * lines up with the argument appended for it. getSelection and getSelectionArgs read the current
 * state, and reset empties both so the builder can be reused.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.text.TextUtils;

import com.google.apps.dots.android.dotslib.provider.database.Columns;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The class allows you to populate the selection and selection args for a query.
 * Every term is surrounded with parenthesis and joined to the previous ones with AND.
 */

public class SelectionBuilder {
  private final StringBuilder selectionBuilder = new StringBuilder();
  private final List<String> argsList;

  public SelectionBuilder() {
    argsList = Lists.newArrayList();
  }

  public SelectionBuilder(String selection, String... selectionArgs) {
    this();
    where(selection, selectionArgs);
  }

  /**
   * Only the second and later terms get the AND joiner, so the first term never starts with it.
   */
  private void appendAndIfNeeded() {
    if (selectionBuilder.length() > 0) {
      selectionBuilder.append(" AND ");
    }
  }

  /**
   * Builds an ORDER BY expression that keeps rows in the collection's iteration order. For
   * idColumn id and guids [a, b] it yields ( case id when 'a' then 0 when 'b' then 1 end ) ASC. A
   * null id becomes the literal 'null' through String.valueOf.
   */
  public static String getSortByList(String idColumn, Collection<String> guids) {
    StringBuilder stringBuilder = new StringBuilder("( case ");
    stringBuilder.append(idColumn);
    stringBuilder.append(" ");
    int index = 0;
    for (String id : guids) {
      // Quotes are doubled so the id stays a single SQL string literal.
      stringBuilder.append("when '" + String.valueOf(id).replace("'", "''") + "' then " + index + " ");
      index++;
    }
    stringBuilder.append("end ) ASC");
    return stringBuilder.toString();
  }

  /**
   * Add a term surrounded with parenthesis to the selection statement.
   */
  public SelectionBuilder where(String selection, Object... selectionArgs) {
    // An empty or null selection is a no-op unless arguments were given, in which case it throws,
    // since those arguments would have no placeholders to bind to.
    if (TextUtils.isEmpty(selection)) {
      if (selectionArgs != null && selectionArgs.length > 0) {
        throw new IllegalArgumentException("Valid selection required when including arguments=");
      }
    } else {
      appendAndIfNeeded();
      selectionBuilder.append("(").append(selection).append(")");
      if (selectionArgs != null) {
        for (Object arg : selectionArgs) {
          // Each argument is stored as text; a null argument becomes the string null.
          argsList.add(String.valueOf(arg));
        }
      }
    }
    return this;
  }

  /**
   * Append the term.
   */
  public SelectionBuilder where(String selection, String... selectionArgs) {
    return where(selection, (Object[]) selectionArgs);
  }

  public SelectionBuilder whereEquals(Columns columns, String value) {
    return whereEquals(columns.name, value);
  }

  public SelectionBuilder whereEquals(String colName, String value) {
    return where(colName + " = ?", value);
  }

  public SelectionBuilder whereGreaterThan(Columns columns, Object value) {
    return where(columns.name + " > ?", value);
  }

  /**
   * Nothing is added to argsList here, so the clause from ContentUtil has to carry its values
   * itself for later placeholders to stay aligned.
   */
  public SelectionBuilder whereIn(Columns field, Collection<String> values) {
    Preconditions.checkNotNull(field);
    Preconditions.checkNotNull(values);
    appendAndIfNeeded();
    selectionBuilder.append("(").append(ContentUtil.buildInClause(values, field)).append(")");
    return this;
  }

  public SelectionBuilder whereLessThan(Columns columns, Object value) {
    return where(columns.name + " < ?", value);
  }

  public SelectionBuilder whereNotIn(Columns field, Collection<String> values) {
    Preconditions.checkNotNull(field);
    Preconditions.checkNotNull(values);
    appendAndIfNeeded();
    selectionBuilder.append("(").append(ContentUtil.buildNotInClause(values, field)).append(")");
    return this;
  }

  /**
   * Outputs the current statement.
   */
  public String getSelection() {
    return selectionBuilder.toString();
  }

  public String[] getSelectionArgs() {
    return argsList.toArray(new String[argsList.size()]);
  }

  /**
   * Reset the statement back to blank.
   */
  public SelectionBuilder reset() {
    // setLength(0) clears the text while keeping the same builder, which the final field requires.
    selectionBuilder.setLength(0);
    argsList.clear();
    return this;
  }

  @Override
  public String toString() {
    return "SelectionBuilder[selection=" + getSelection() + ", selectionArgs="
        + Arrays.toString(getSelectionArgs()) + "]";
  }
}
