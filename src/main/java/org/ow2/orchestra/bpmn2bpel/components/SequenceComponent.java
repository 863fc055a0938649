/*
 * Synthetic flow node that keeps the given node list as is, not a copy, under an id from
 * Misc.getHumanReadableId. The generator emits the nodes in list order.
 */
package org.ow2.orchestra.bpmn2bpel.components;

import java.util.List;

import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.util.Misc;

/**
 * Nodes that run one after the other, generated as <sequence>.
 */
public class SequenceComponent extends TFlowNode {

  private final List<TFlowNode> sequenceNodes;

  public SequenceComponent(final List<TFlowNode> sequenceNodes) {
    this.sequenceNodes = sequenceNodes;
    setId(Misc.getHumanReadableId("component"));
  }

  public List<TFlowNode> getSequenceNodes() {
    return sequenceNodes;
  }
}
