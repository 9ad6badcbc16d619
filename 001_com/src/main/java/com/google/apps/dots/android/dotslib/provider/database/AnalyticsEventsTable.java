/*
 * Supplies the name and creation statement of a two-column table keyed by event id, which
 * DotsTable drops and recreates.
 */
package com.google.apps.dots.android.dotslib.provider.database;

import static com.google.apps.dots.android.dotslib.provider.database.Columns.*;

/**
 * Stores analytics events as serialized protos.
 */
public class AnalyticsEventsTable extends DotsTable {
  public static final String TABLE_NAME = "analytics_events";
  public static final Columns PRIMARY_KEY = EVENT_ID_COLUMN;

  @Override
  public String getName() {
    return TABLE_NAME;
  }

  @Override
  protected String getCreationSqlStatement() {
    // Columns are joined by their SQL name, which gives "create table analytics_events (eventId
    // text primary key, proto blob not null);".
    return "create table " + TABLE_NAME + " (" +
        PRIMARY_KEY + " text primary key, " +
        PROTO_COLUMN + " blob not null);";
  }
}
