/*
 * Synthetic flow node standing for parallel branches. It takes an id from Misc.getHumanReadableId
 * and keeps the given branch list, not a copy; the generator emits one activity per branch.
 */
package org.ow2.orchestra.bpmn2bpel.components;

import java.util.List;

import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.util.Misc;

/**
 * The branches of a parallel block, generated as <flow>.
 */
public class FlowComponent extends TFlowNode {

  private final List<TFlowNode> flowNodes;

  public FlowComponent(final List<TFlowNode> flowNodes) {
    this.flowNodes = flowNodes;
    setId(Misc.getHumanReadableId("component"));
  }

  public List<TFlowNode> getFlowNodes() {
    return flowNodes;
  }
}
