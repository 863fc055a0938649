package org.ow2.orchestra.bpmn2bpel.components;

import java.util.List;

import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;

/**
 * The join condition of a link target: an XPath boolean over the status of its incoming links,
 * kept in the BpmnMap by target node.
 */
public final class JoinConditionComponent {

  /**
   * Ands the status of the link into its target's join condition.
   */
  public static void addNewAndLink(final BpmnMap bpmnMap, final LinkComponent link) {
    addNewAndCondition(bpmnMap, "$" + link.getName(), link.getTarget());
  }

  public static void addNewAndCondition(final BpmnMap bpmnMap, final String condition, final TFlowNode target) {
    String joinCondition = bpmnMap.getJoinConditions().get(target);
    bpmnMap.getJoinConditions().put(target, joinCondition == null ? condition : joinCondition + " and " + condition);
  }

  /**
   * @return ($link1 or $link2 ...)
   */
  public static String getOrCondition(final List<LinkComponent> links) {
    StringBuilder condition = new StringBuilder("(");
    for (LinkComponent link : links) {
      if (condition.length() > 1) {
        condition.append(" or ");
      }
      condition.append('$').append(link.getName());
    }
    return condition.append(')').toString();
  }
}
