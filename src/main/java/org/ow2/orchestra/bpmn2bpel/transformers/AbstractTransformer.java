package org.ow2.orchestra.bpmn2bpel.transformers;

import org.ow2.orchestra.bpmn2bpel.BpmnMap;

/**
 * One rewrite of the process graph toward a single BPEL activity.
 */
public abstract class AbstractTransformer {

  /**
   * @return true when the map has changed
   */
  public abstract boolean replaceFlow(BpmnMap bpmnMap);
}
