package org.ow2.orchestra.bpmn2bpel.transformers;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.bpmn2bpel.components.RepeatComponent;
import org.ow2.orchestra.bpmn2bpel.components.RepeatWhileComponent;
import org.ow2.orchestra.bpmn2bpel.components.WhileComponent;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.util.Misc;

/**
 * Replaces a loop between an exclusive merge M and an exclusive split S with one component. The
 * flow of S back to M holds the condition: M -> S -c-> Y -> M is a while, M -> X -> S -c-> M a
 * repeat, M -> X -> S -c-> Y -> M a repeat-while.
 */
public final class LoopTransformer extends AbstractTransformer {

  private final static Logger LOG = Logger.getLogger(LoopTransformer.class.getName());

  @Override
  public boolean replaceFlow(final BpmnMap bpmnMap) {
    for (TFlowNode merge : bpmnMap.getFlowNodes().values()) {
      List<TSequenceFlow> mergeOutgoing = bpmnMap.getOutgoingSequenceFlows(merge);
      if (!(merge instanceof TExclusiveGateway) || bpmnMap.getIncomingSequenceFlows(merge).size() != 2
          || mergeOutgoing.size() != 1) {
        continue;
      }
      TFlowNode repeatNode = (TFlowNode) mergeOutgoing.get(0).getTargetRef();
      TFlowNode split = isExclusiveSplit(bpmnMap, repeatNode) ? repeatNode : getSingleSuccessor(bpmnMap, repeatNode);
      if (split == repeatNode) {
        repeatNode = null;
      }
      if (!isExclusiveSplit(bpmnMap, split)) {
        continue;
      }
      for (TSequenceFlow back : bpmnMap.getOutgoingSequenceFlows(split)) {
        TFlowNode whileNode = (TFlowNode) back.getTargetRef();
        if (whileNode == merge) {
          whileNode = null;
        } else if (getSingleSuccessor(bpmnMap, whileNode) != merge) {
          continue;
        }
        if (repeatNode == null && whileNode == null) {
          continue;
        }
        TExpression condition = back.getConditionExpression();
        TFlowNode loop;
        if (repeatNode == null) {
          loop = new WhileComponent(whileNode, condition);
        } else if (whileNode == null) {
          loop = new RepeatComponent(repeatNode, condition);
        } else {
          loop = new RepeatWhileComponent(repeatNode, whileNode, condition);
        }
        List<TFlowNode> loopNodes = Arrays.<TFlowNode>asList(merge, repeatNode, split, whileNode);
        for (TSequenceFlow entry : bpmnMap.getIncomingSequenceFlows(merge)) {
          if (!loopNodes.contains(entry.getSourceRef())) {
            bpmnMap.changeSequenceFlowTarget(entry, loop);
          }
        }
        for (TSequenceFlow exit : bpmnMap.getOutgoingSequenceFlows(split)) {
          if (exit != back) {
            bpmnMap.changeSequenceFlowSource(exit, loop);
          }
        }
        // what is left going out of the loop's nodes are the loop's inner flows
        for (TFlowNode node : loopNodes) {
          for (TSequenceFlow inner : bpmnMap.getOutgoingSequenceFlows(node)) {
            bpmnMap.deleteSequenceFlow(inner);
          }
        }
        bpmnMap.getFlowNodes().values().removeAll(loopNodes);
        bpmnMap.getFlowNodes().put(new QName(loop.getId()), loop);
        Misc.fastDynamicLog(LOG, Level.INFO, "Creating %s %s between %s and %s", loop.getClass().getSimpleName(),
            loop.getId(), merge.getId(), split.getId());
        return true;
      }
    }
    return false;
  }

  private boolean isExclusiveSplit(final BpmnMap bpmnMap, final TFlowNode node) {
    return node instanceof TExclusiveGateway && bpmnMap.getIncomingSequenceFlows(node).size() == 1
        && bpmnMap.getOutgoingSequenceFlows(node).size() == 2;
  }

  /**
   * The target of the node's one outgoing flow when the node has one flow in and one out, else null.
   */
  private TFlowNode getSingleSuccessor(final BpmnMap bpmnMap, final TFlowNode node) {
    List<TSequenceFlow> outgoing = bpmnMap.getOutgoingSequenceFlows(node);
    if (bpmnMap.getIncomingSequenceFlows(node).size() != 1 || outgoing.size() != 1) {
      return null;
    }
    return (TFlowNode) outgoing.get(0).getTargetRef();
  }
}
