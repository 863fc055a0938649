/*
 * Synthetic flow node that LoopTransformer builds when the loop's merge leads straight to its
 * split. It holds the body node and the condition of the split's flow to that body, under an id
 * from Misc.getHumanReadableId.
 */
package org.ow2.orchestra.bpmn2bpel.components;

import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.util.Misc;

/**
 * A loop that tests its condition before each run of its node.
 */
public class WhileComponent extends TFlowNode {

  private final TFlowNode whileNode;
  private final TExpression condition;

  public WhileComponent(final TFlowNode whileNode, final TExpression condition) {
    this.whileNode = whileNode;
    this.condition = condition;
    setId(Misc.getHumanReadableId("component"));
  }

  public TFlowNode getWhileNode() {
    return whileNode;
  }

  public TExpression getCondition() {
    return condition;
  }
}
