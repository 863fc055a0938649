package org.ow2.orchestra.bpmn2bpel;

import org.ow2.orchestra.jaxb.bpel.TActivity;

/**
 * Helpers for the generated BPEL model.
 */
public final class BpelUtil {

  /**
   * Sets the single child activity of a While or Process through its setter for the activity's
   * class (setSequence, setFlow, setEmpty, ...).
   */
  public static void setChildActivity(final Object container, final TActivity activity) {
    try {
      container.getClass().getMethod("set" + activity.getClass().getSimpleName(), activity.getClass())
          .invoke(container, activity);
    } catch (final Exception e) {
      throw new IllegalArgumentException(container.getClass().getSimpleName() + " cannot hold "
          + activity.getClass().getSimpleName(), e);
    }
  }
}
