/*
 * Exposes a StateSwitcher, built from the part's switch details, through dispatcher events. For
 * each index it registers a skip-to callback, and for each delta from -(n-1) to n-1 a skip-by
 * callback. Each callback dispatches SWITCH_OFF for the current state, moves the switcher, and
 * then dispatches SWITCH_ON for the new state.
 */
package com.google.apps.dots.android.dotslib.widget.magazines;

import static com.google.apps.dots.shared.EventCode.SWITCH_DO_SKIP_BY;
import static com.google.apps.dots.shared.EventCode.SWITCH_DO_SKIP_TO;
import static com.google.apps.dots.shared.EventCode.SWITCH_OFF;
import static com.google.apps.dots.shared.EventCode.SWITCH_ON;

import android.net.Uri;

import com.google.apps.dots.android.dotslib.widget.magazines.EventDispatcher.EventCallback;
import com.google.apps.dots.android.dotslib.widget.magazines.EventDispatcher.EventScope;
import com.google.protos.dots.DotsNativeBody.NativeBodyPart;
import com.google.protos.dots.DotsNativeBody.SwitchDetails;

/**
 * A simple part intended for use in cases where a single slide should display multiple variations
 * of content, depending on user interaction.
 */
public class SwitchPart extends PartModel {
  
  private final StateSwitcher switcher;
  
  public SwitchPart(NativeBodyPart part) {
    SwitchDetails details = part.getSwitchDetails();
    this.switcher = new StateSwitcher(
        /* initialState */ details.getInitialState(),
        /* stateCount */ details.getStateCount(),
        /* loopAround */ details.getLoopAround());
  }
  
  @Override
  public void onConfigureEvents(NativeBodyContext context, EventScope scope, NativeBodyPart part) {
    final String partId = part.getPartId();
    final EventDispatcher eventDispatcher = context.getEventDispatcher();
    
    // One callback per valid index; when the state count is 0 nothing is registered here.
    for (int i = 0; i < switcher.stateCount; i++) {
      final int index = i;
      eventDispatcher.addCallback(SWITCH_DO_SKIP_TO.forPart(partId, index), scope,
          new EventCallback() {
            @Override
            public void onEvent(Uri uri) {
              // OFF goes out before the move so that listeners are told which state is being left.
              // At a clamped edge the state does not change, so OFF and ON both fire for the same
              // state.
              eventDispatcher.dispatch(SWITCH_OFF.forPart(partId, switcher.state));
              switcher.skipTo(index);
              eventDispatcher.dispatch(SWITCH_ON.forPart(partId, switcher.state));
            }
          });
    }
    
    // With 3 states the deltas run from -2 to 2. When looping, these cover every reachable offset;
    // without looping, larger jumps would only clamp to the same ends.
    int minimumDx = -(switcher.stateCount - 1);
    int maximumDx = switcher.stateCount;
    for (int i = minimumDx; i < maximumDx; i++) {
      final int delta = i;
      eventDispatcher.addCallback(SWITCH_DO_SKIP_BY.forPart(partId, delta), scope,
          new EventCallback() {
            @Override
            public void onEvent(Uri uri) {
              eventDispatcher.dispatch(SWITCH_OFF.forPart(partId, switcher.state));
              switcher.skipBy(delta);
              eventDispatcher.dispatch(SWITCH_ON.forPart(partId, switcher.state));
            }
          });
    }
  }
  
}
