/*
 * Builds ClientTime protos from a local time in milliseconds and a client mutation timestamp. One
 * method sets only the local-time field and the other sets only the elapsed-time field, each using
 * the value that SharedClientTimeUtil computes from the two inputs.
 */
package com.google.apps.dots.android.dotslib.util;

import com.google.apps.dots.shared.SharedClientTimeUtil;
import com.google.protos.dots.DotsShared;

public class ClientTimeUtil {

  public static DotsShared.ClientTime createLocalTime(long localTimeMillis,
      long clientIssueMutationTimestamp) {
    return DotsShared.ClientTime.newBuilder()
        .setLocalTime(SharedClientTimeUtil.getLocalTime(localTimeMillis, clientIssueMutationTimestamp))
        .build();
  }

  public static DotsShared.ClientTime createElapsedTime(long localTimeMillis,
      long clientIssueMutationTimestamp) {
    return DotsShared.ClientTime.newBuilder()
        .setElapsedTime(SharedClientTimeUtil.getElapsedTime(localTimeMillis, clientIssueMutationTimestamp))
        .build();
  }
}
