package com.google.apps.dots.android.currents;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's ResultReceiver.send: a receiver made with a Handler gets its results on that
 * handler's thread. Robolectric's own shadow calls onReceiveResult on the sender's thread.
 */
@Implements(ResultReceiver.class)
public class ShadowHandlerResultReceiver {
  @RealObject private ResultReceiver realReceiver;

  @Implementation
  protected void send(int resultCode, Bundle resultData) {
    reflector(ResultReceiverReflector.class, realReceiver).send(resultCode, resultData);
  }

  @ForType(ResultReceiver.class)
  interface ResultReceiverReflector {
    @Direct
    void send(int resultCode, Bundle resultData);
  }
}
