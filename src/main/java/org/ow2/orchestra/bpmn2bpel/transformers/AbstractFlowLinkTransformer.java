package org.ow2.orchestra.bpmn2bpel.transformers;

import javax.xml.namespace.QName;

import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TParallelGateway;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.util.Misc;

/**
 * Transformers that replace sequence flows with links: the nodes that lose their flows hang from a
 * parallel gateway after the start event and before the end event.
 */
public abstract class AbstractFlowLinkTransformer extends AbstractTransformer {

  /**
   * The parallel gateway that the single start event's flow leads to, or a new one put on that flow.
   */
  protected TParallelGateway getOrAddStartParallelGateway(final BpmnMap bpmnMap) {
    TSequenceFlow startFlow = bpmnMap.getOutgoingSequenceFlows(bpmnMap.getStartEvents().get(0)).get(0);
    if (startFlow.getTargetRef() instanceof TParallelGateway) {
      return (TParallelGateway) startFlow.getTargetRef();
    }
    TParallelGateway gateway = addParallelGateway(bpmnMap);
    bpmnMap.createSequenceFlow(gateway, (TFlowNode) startFlow.getTargetRef());
    bpmnMap.changeSequenceFlowTarget(startFlow, gateway);
    return gateway;
  }

  /**
   * The parallel gateway that leads to the single end event, or a new one put on that flow.
   */
  protected TParallelGateway getOrAddEndParallelGateway(final BpmnMap bpmnMap) {
    TFlowNode endEvent = bpmnMap.getEndEvents().get(0);
    TSequenceFlow endFlow = bpmnMap.getIncomingSequenceFlows(endEvent).get(0);
    if (endFlow.getSourceRef() instanceof TParallelGateway) {
      return (TParallelGateway) endFlow.getSourceRef();
    }
    TParallelGateway gateway = addParallelGateway(bpmnMap);
    bpmnMap.changeSequenceFlowTarget(endFlow, gateway);
    bpmnMap.createSequenceFlow(gateway, endEvent);
    return gateway;
  }

  private TParallelGateway addParallelGateway(final BpmnMap bpmnMap) {
    TParallelGateway gateway = new TParallelGateway();
    gateway.setId(Misc.getHumanReadableId("component"));
    bpmnMap.getFlowNodes().put(new QName(gateway.getId()), gateway);
    return gateway;
  }
}
