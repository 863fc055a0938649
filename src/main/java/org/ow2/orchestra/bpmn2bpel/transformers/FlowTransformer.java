/*
 * Collapses a parallel split whose branches are single nodes into one FlowComponent. For each
 * parallel gateway with one incoming flow, it requires every branch node to have one flow in and
 * one flow out, all ending at the same parallel gateway. On a match it points the split's incoming
 * flow at the component, deletes the branch flows, the branch nodes and the split, and then either
 * absorbs the join or adds a flow from the component to it. It returns after one rewrite so the
 * driver can restart.
 */
package org.ow2.orchestra.bpmn2bpel.transformers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.bpmn2bpel.components.FlowComponent;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TParallelGateway;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.util.Misc;

/**
 * Replaces a parallel split whose every branch is one node leading to the same parallel join with
 * one flow component.
 */
public final class FlowTransformer extends AbstractTransformer {

  private final static Logger LOG = Logger.getLogger(FlowTransformer.class.getName());

  @Override
  public boolean replaceFlow(final BpmnMap bpmnMap) {
    for (TFlowNode split : bpmnMap.getFlowNodes().values()) {
      List<TSequenceFlow> splitIncoming = bpmnMap.getIncomingSequenceFlows(split);
      if (!(split instanceof TParallelGateway) || splitIncoming.size() != 1) {
        continue;
      }
      List<TFlowNode> branchNodes = new ArrayList<TFlowNode>();
      // join stays null when any branch breaks the pattern, and also when the split has no
      // outgoing flows, so the check below then skips this split.
      Object join = null;
      for (TSequenceFlow branch : bpmnMap.getOutgoingSequenceFlows(split)) {
        TFlowNode node = (TFlowNode) branch.getTargetRef();
        List<TSequenceFlow> nodeOutgoing = bpmnMap.getOutgoingSequenceFlows(node);
        if (bpmnMap.getIncomingSequenceFlows(node).size() != 1 || nodeOutgoing.size() != 1
            || join != null && nodeOutgoing.get(0).getTargetRef() != join) {
          join = null;
          break;
        }
        join = nodeOutgoing.get(0).getTargetRef();
        branchNodes.add(node);
      }
      // instanceof is false for null, so this rejects failed matches as well as a shared target
      // that is not a parallel gateway.
      if (!(join instanceof TParallelGateway)) {
        continue;
      }
      FlowComponent flow = new FlowComponent(branchNodes);
      bpmnMap.changeSequenceFlowTarget(splitIncoming.get(0), flow);
      for (TFlowNode node : branchNodes) {
        // Each branch node was checked above to have exactly one flow in and one flow out, so
        // get(0) finds the two flows to delete.
        bpmnMap.deleteSequenceFlow(bpmnMap.getIncomingSequenceFlows(node).get(0));
        bpmnMap.deleteSequenceFlow(bpmnMap.getOutgoingSequenceFlows(node).get(0));
      }
      // Removing through values() drops the map entries without needing their QName keys.
      bpmnMap.getFlowNodes().values().removeAll(branchNodes);
      bpmnMap.getFlowNodes().values().remove(split);
      TFlowNode joinNode = (TFlowNode) join;
      // Example: a join fed only by this split's three branches now has no incoming flows and is
      // absorbed. A join also fed from elsewhere keeps that flow and gets a new one from the
      // component.
      if (bpmnMap.getIncomingSequenceFlows(joinNode).isEmpty()) {
        // the branches were all of the join's incoming flows: the flow takes the join's place too
        for (TSequenceFlow next : bpmnMap.getOutgoingSequenceFlows(joinNode)) {
          bpmnMap.changeSequenceFlowSource(next, flow);
        }
        bpmnMap.getFlowNodes().values().remove(joinNode);
      } else {
        bpmnMap.createSequenceFlow(flow, joinNode);
      }
      bpmnMap.getFlowNodes().put(new QName(flow.getId()), flow);
      Misc.fastDynamicLog(LOG, Level.INFO, "Creating flow %s from parallel gateway %s to %s", flow.getId(), split.getId(),
          joinNode.getId());
      // Returning at once also stops the iteration over the map's values, which was just modified
      // and would fail with ConcurrentModificationException if continued.
      return true;
    }
    return false;
  }
}
