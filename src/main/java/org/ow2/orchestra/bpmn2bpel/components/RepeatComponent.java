package org.ow2.orchestra.bpmn2bpel.components;

import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.util.Misc;

/**
 * A loop that runs its node once, then again while its condition holds.
 */
public class RepeatComponent extends TFlowNode {

  private final TFlowNode flowNode;
  private final TExpression condition;

  public RepeatComponent(final TFlowNode flowNode, final TExpression condition) {
    this.flowNode = flowNode;
    this.condition = condition;
    setId(Misc.getHumanReadableId("component"));
  }

  public TFlowNode getFlowNode() {
    return flowNode;
  }

  public TExpression getCondition() {
    return condition;
  }
}
