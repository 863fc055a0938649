package org.ow2.orchestra.bpmn2bpel.transformers;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.bpmn2bpel.components.EmptyComponent;
import org.ow2.orchestra.bpmn2bpel.components.JoinConditionComponent;
import org.ow2.orchestra.bpmn2bpel.components.LinkComponent;
import org.ow2.orchestra.bpmn2bpel.exceptions.TransformerException;
import org.ow2.orchestra.jaxb.bpmn.TEndEvent;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TGateway;
import org.ow2.orchestra.jaxb.bpmn.TParallelGateway;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.util.Misc;

/**
 * Transform BPMN data flows to BPEL <flow> and <link>.
 */
public final class FlowLinkTransformer extends AbstractFlowLinkTransformer {

  private final static Logger LOG = Logger.getLogger(FlowLinkTransformer.class.getName());

  /**
   * Finds a parallel merge with more than one incoming flow and rewrites one of those flows per
   * call. True means the map has changed.
   */
  public boolean replaceFlow(final BpmnMap bpmnMap) {
    Misc.fastDynamicLog(LOG, Level.INFO, "Trying to create link in a flow");
    for (TFlowNode node : bpmnMap.getFlowNodes().values()) {
      if (node instanceof TParallelGateway) {
        List<TSequenceFlow> incomingSequenceFlows = bpmnMap.getIncomingSequenceFlows(node);
        if (incomingSequenceFlows.size() > 1) {
          // try sequences from gateways first (if present)
          for (TSequenceFlow inSequenceFlow : incomingSequenceFlows) {
            Object inSource = inSequenceFlow.getSourceRef();
            if (inSource instanceof TParallelGateway) {
              if (replaceIncomingSequenceFlowWithLink(inSequenceFlow, bpmnMap)) {
                return true;
              }
            }
          }

          // Otherwise the first incoming flow is rewritten, unless the merge leads into an end
          // event.
          if (!(bpmnMap.getOutgoingSequenceFlows(node).get(0).getTargetRef() instanceof TEndEvent)) {
            // no split-merge gateway has been found
            // consider the normal case (merge gateway to enclosing component)
            if (replaceIncomingSequenceFlowWithLink(incomingSequenceFlows.get(0), bpmnMap)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns false and changes nothing when the flow cannot be linked here. That happens for a
   * split source with other than one input, a non-parallel gateway source, or an end event target.
   */
  private boolean replaceIncomingSequenceFlowWithLink(final TSequenceFlow sequenceToReplace, final BpmnMap bpmnMap) {
    TFlowNode gateway = (TFlowNode) sequenceToReplace.getTargetRef();
    TFlowNode sourceNode = (TFlowNode) sequenceToReplace.getSourceRef();
    List<TSequenceFlow> outSequences = bpmnMap.getOutgoingSequenceFlows(gateway);
    if (outSequences.size() != 1) {
      throw new TransformerException("Bidirectionnal gateways not supported");
    }

    TFlowNode targetNode = (TFlowNode) outSequences.get(0).getTargetRef();

    // don't replace potential outgoing split gateway
    TFlowNode linkSource = sourceNode;
    if (sourceNode instanceof TParallelGateway) {
      List<TSequenceFlow> sourceIncomingSequences = bpmnMap.getIncomingSequenceFlows(sourceNode);
      if (sourceIncomingSequences.size() != 1) {
       // return false to try next one
       return false;
      } else {
       // The link bypasses the parallel split and starts at the split's single predecessor.
       linkSource = (TFlowNode) sourceIncomingSequences.get(0).getSourceRef();
      }
    } else if (sourceNode instanceof TGateway) {
      // source is a non-parallel gateway: not handled here
      return false;
    }

    // check if outgoing sequence flow target is not gateway, add bridge activity
    if (targetNode instanceof TEndEvent) {
      // don't replace an incoming flow coming to an end event
      return false;
    }

    else if (targetNode instanceof TGateway) {
      // Only an empty activity is inserted after the merge, and true is returned without a link. A
      // later call can then link to that activity.
      EmptyComponent emptyComponent = new EmptyComponent();
      emptyComponent.setId(Misc.getHumanReadableId("component"));
      bpmnMap.getFlowNodes().put(new QName(emptyComponent.getId()), emptyComponent);

      bpmnMap.changeSequenceFlowTarget(outSequences.get(0), emptyComponent);
      bpmnMap.createSequenceFlow(emptyComponent, targetNode);
      Misc.fastDynamicLog(LOG, Level.INFO, "Adding empty activity %s after merge gateway: %s (%s)", emptyComponent.getId(),
          gateway.getId(), gateway);
      return true;
    }
    else {
      // remove existing sequence flow
      bpmnMap.deleteSequenceFlow(sequenceToReplace);

      // create link
      LinkComponent linkComponent = new LinkComponent(linkSource, targetNode, null);
      bpmnMap.getLinks().add(linkComponent);
      // add to join condition
      JoinConditionComponent.addNewAndLink(bpmnMap, linkComponent);

      // if source has no outgoing sequence flows then it should have one for the flow to
      // end
      if (bpmnMap.getOutgoingSequenceFlows(sourceNode).isEmpty()) {
        if (bpmnMap.getEndEvents().size() != 1) {
          throw new TransformerException("Only process with one end event is supported.");
        }
        TParallelGateway lastGateway = getOrAddEndParallelGateway(bpmnMap);
        bpmnMap.createSequenceFlow(sourceNode, lastGateway);
      }

      Misc.fastDynamicLog(LOG, Level.INFO, "Creating link: %s and removing sequenceFlow %s: %s (%s) -> %s (%s)", linkComponent
          .getName(), sequenceToReplace.getId(), ((TFlowNode) sequenceToReplace.getSourceRef()).getId(), sequenceToReplace
          .getSourceRef().getClass().getSimpleName(), ((TFlowNode) sequenceToReplace.getTargetRef()).getId(), sequenceToReplace
          .getTargetRef().getClass().getSimpleName());
      return true;
    }
  }

}
