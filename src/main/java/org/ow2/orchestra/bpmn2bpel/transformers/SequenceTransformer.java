package org.ow2.orchestra.bpmn2bpel.transformers;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.bpmn2bpel.components.SequenceComponent;
import org.ow2.orchestra.jaxb.bpmn.TEndEvent;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TGateway;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.jaxb.bpmn.TStartEvent;
import org.ow2.orchestra.util.Misc;

/**
 * Replaces a flow A -> B, the only one out of A and into B, with one sequence of A and B.
 */
public final class SequenceTransformer extends AbstractTransformer {

  private final static Logger LOG = Logger.getLogger(SequenceTransformer.class.getName());

  @Override
  public boolean replaceFlow(final BpmnMap bpmnMap) {
    for (TFlowNode first : bpmnMap.getFlowNodes().values()) {
      List<TSequenceFlow> outgoing = bpmnMap.getOutgoingSequenceFlows(first);
      if (outgoing.size() != 1 || !isSequenceNode(bpmnMap, first)) {
        continue;
      }
      TFlowNode second = (TFlowNode) outgoing.get(0).getTargetRef();
      if (bpmnMap.getIncomingSequenceFlows(second).size() != 1 || !isSequenceNode(bpmnMap, second)) {
        continue;
      }
      // A nested sequence is kept whole: a link may start or end at it.
      SequenceComponent sequence = new SequenceComponent(Arrays.<TFlowNode>asList(first, second));
      bpmnMap.deleteSequenceFlow(outgoing.get(0));
      for (TSequenceFlow incoming : bpmnMap.getIncomingSequenceFlows(first)) {
        bpmnMap.changeSequenceFlowTarget(incoming, sequence);
      }
      for (TSequenceFlow next : bpmnMap.getOutgoingSequenceFlows(second)) {
        bpmnMap.changeSequenceFlowSource(next, sequence);
      }
      bpmnMap.getFlowNodes().values().removeAll(sequence.getSequenceNodes());
      bpmnMap.getFlowNodes().put(new QName(sequence.getId()), sequence);
      Misc.fastDynamicLog(LOG, Level.INFO, "Creating sequence %s: %s -> %s", sequence.getId(), first.getId(), second.getId());
      return true;
    }
    return false;
  }

  /**
   * Start and end events stay out of sequences; a gateway goes in only with one flow in and one out.
   */
  private boolean isSequenceNode(final BpmnMap bpmnMap, final TFlowNode node) {
    if (node instanceof TStartEvent || node instanceof TEndEvent) {
      return false;
    }
    return !(node instanceof TGateway) || bpmnMap.getIncomingSequenceFlows(node).size() == 1
        && bpmnMap.getOutgoingSequenceFlows(node).size() == 1;
  }
}
