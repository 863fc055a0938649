package org.ow2.orchestra.bpmn2bpel.components;

import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.util.Misc;

/**
 * A loop that runs its repeat node once, then, while its condition holds, its while node and the
 * repeat node again.
 */
public class RepeatWhileComponent extends TFlowNode {

  private final TFlowNode repeatNode;
  private final TFlowNode whileNode;
  private final TExpression condition;

  public RepeatWhileComponent(final TFlowNode repeatNode, final TFlowNode whileNode, final TExpression condition) {
    this.repeatNode = repeatNode;
    this.whileNode = whileNode;
    this.condition = condition;
    setId(Misc.getHumanReadableId("component"));
  }

  public TFlowNode getRepeatNode() {
    return repeatNode;
  }

  public TFlowNode getWhileNode() {
    return whileNode;
  }

  public TExpression getCondition() {
    return condition;
  }
}
