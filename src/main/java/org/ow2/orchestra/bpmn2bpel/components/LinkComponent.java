/*
 * Immutable record of one BPEL link from a source node to a target node. The generator declares
 * its name on the outermost flow, adds it as a source and a target on the matching activities, and
 * copies the transition condition onto the source.
 */
package org.ow2.orchestra.bpmn2bpel.components;

import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.util.Misc;

/**
 * A BPEL link between two nodes, with its transition condition (null for none).
 */
public class LinkComponent {

  /**
   * Each instance gets its name when it is built, independent of its two ends.
   */
  private final String name = Misc.getHumanReadableId("link");
  private final TFlowNode source;
  private final TFlowNode target;
  private final TExpression transitionCondition;

  public LinkComponent(final TFlowNode source, final TFlowNode target, final TExpression transitionCondition) {
    this.source = source;
    this.target = target;
    this.transitionCondition = transitionCondition;
  }

  public String getName() {
    return name;
  }

  public TFlowNode getSource() {
    return source;
  }

  public TFlowNode getTarget() {
    return target;
  }

  public TExpression getTransitionCondition() {
    return transitionCondition;
  }
}
