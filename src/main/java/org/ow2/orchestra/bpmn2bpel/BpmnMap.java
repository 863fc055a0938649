/*
 * Mutable graph that the transformers rewrite in place and the generator reads. It holds flow
 * nodes keyed by the QName of their id in insertion order, sequence flows as a plain list, and the
 * links and join conditions that link transformers fill. Incoming and outgoing flows are found by
 * scanning the whole flow list and comparing references by identity. Each query returns a fresh
 * list, which the caller can iterate while editing the map. Nodes keep no pointers to their flows,
 * so removing a node and deleting its flows are separate steps for the caller.
 */
package org.ow2.orchestra.bpmn2bpel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBElement;

import org.ow2.orchestra.bpmn2bpel.components.LinkComponent;
import org.ow2.orchestra.jaxb.bpmn.TEndEvent;
import org.ow2.orchestra.jaxb.bpmn.TFlowElement;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.jaxb.bpmn.TStartEvent;
import org.ow2.orchestra.util.Misc;

/**
 * The process graph that the transformers rewrite: flow nodes by id, sequence flows, and the links
 * with the join conditions of their targets.
 */
public class BpmnMap {

  /**
   * Insertion order makes the transformers' scans over values() try nodes in a stable order.
   * Callers remove nodes through values() and add new ones under new QName(id).
   */
  private final Map<QName, TFlowNode> flowNodes = new LinkedHashMap<QName, TFlowNode>();
  private final List<TSequenceFlow> sequenceFlows = new ArrayList<TSequenceFlow>();
  private final List<LinkComponent> links = new ArrayList<LinkComponent>();
  /**
   * Holds at most one XPath string per target node; JoinConditionComponent extends an existing
   * entry with " and ".
   */
  private final Map<TFlowNode, String> joinConditions = new HashMap<TFlowNode, String>();

  public BpmnMap(final TProcess process) {
    for (JAXBElement<? extends TFlowElement> element : process.getFlowElements()) {
      TFlowElement flowElement = element.getValue();
      if (flowElement instanceof TFlowNode) {
        // Only the id is used as the local part, with no namespace, so keys must be built the same
        // way with new QName(id).
        flowNodes.put(new QName(flowElement.getId()), (TFlowNode) flowElement);
      } else if (flowElement instanceof TSequenceFlow) {
        sequenceFlows.add((TSequenceFlow) flowElement);
      }
    }
  }

  public Map<QName, TFlowNode> getFlowNodes() {
    return flowNodes;
  }

  public List<LinkComponent> getLinks() {
    return links;
  }

  public Map<TFlowNode, String> getJoinConditions() {
    return joinConditions;
  }

  /**
   * The == test matches only that very node object. The returned list is new, so flows can be
   * retargeted or deleted while iterating it.
   */
  public List<TSequenceFlow> getIncomingSequenceFlows(final TFlowNode node) {
    List<TSequenceFlow> incoming = new ArrayList<TSequenceFlow>();
    for (TSequenceFlow sequenceFlow : sequenceFlows) {
      if (sequenceFlow.getTargetRef() == node) {
        incoming.add(sequenceFlow);
      }
    }
    return incoming;
  }

  public List<TSequenceFlow> getOutgoingSequenceFlows(final TFlowNode node) {
    List<TSequenceFlow> outgoing = new ArrayList<TSequenceFlow>();
    for (TSequenceFlow sequenceFlow : sequenceFlows) {
      if (sequenceFlow.getSourceRef() == node) {
        outgoing.add(sequenceFlow);
      }
    }
    return outgoing;
  }

  /**
   * The flow is appended to the list, so later incoming and outgoing queries find it. It is not
   * added to the process's flow elements.
   */
  public TSequenceFlow createSequenceFlow(final TFlowNode source, final TFlowNode target) {
    TSequenceFlow sequenceFlow = new TSequenceFlow();
    sequenceFlow.setId(Misc.getHumanReadableId("sequenceFlow"));
    sequenceFlow.setSourceRef(source);
    sequenceFlow.setTargetRef(target);
    sequenceFlows.add(sequenceFlow);
    return sequenceFlow;
  }

  public void deleteSequenceFlow(final TSequenceFlow sequenceFlow) {
    // Only takes the flow out of the list; its source and target references stay as they were.
    sequenceFlows.remove(sequenceFlow);
  }

  public void changeSequenceFlowSource(final TSequenceFlow sequenceFlow, final TFlowNode source) {
    sequenceFlow.setSourceRef(source);
  }

  public void changeSequenceFlowTarget(final TSequenceFlow sequenceFlow, final TFlowNode target) {
    sequenceFlow.setTargetRef(target);
  }

  public List<TFlowNode> getStartEvents() {
    return getFlowNodes(TStartEvent.class);
  }

  public List<TFlowNode> getEndEvents() {
    return getFlowNodes(TEndEvent.class);
  }

  /**
   * Class.isInstance also matches subclasses of the requested type.
   */
  private List<TFlowNode> getFlowNodes(final Class<? extends TFlowNode> type) {
    List<TFlowNode> nodes = new ArrayList<TFlowNode>();
    for (TFlowNode node : flowNodes.values()) {
      if (type.isInstance(node)) {
        nodes.add(node);
      }
    }
    return nodes;
  }
}
