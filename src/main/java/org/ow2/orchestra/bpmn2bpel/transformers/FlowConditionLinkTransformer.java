/*
 * Rewrites one exclusive gateway per call into links over the BpmnMap. Splits are tried first, and
 * merges only when no exclusive gateway has several outgoing flows. A split gets one conditioned
 * link from its single predecessor to each branch target, the condition coming from
 * replaceTransitionCondition. A merge gets one unconditioned link from each predecessor to its
 * single successor, whose join condition is the 'or' of those links. Gateway or start-event
 * endpoints are bridged with new empty components, and nodes left without sequence flows are
 * hooked to the start or end parallel gateway, which needs exactly one start and one end event.
 */
package org.ow2.orchestra.bpmn2bpel.transformers;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.bpmn2bpel.components.EmptyComponent;
import org.ow2.orchestra.bpmn2bpel.components.JoinConditionComponent;
import org.ow2.orchestra.bpmn2bpel.components.LinkComponent;
import org.ow2.orchestra.bpmn2bpel.exceptions.TransformerException;
import org.ow2.orchestra.jaxb.bpmn.TExclusiveGateway;
import org.ow2.orchestra.jaxb.bpmn.TExpression;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TGateway;
import org.ow2.orchestra.jaxb.bpmn.TParallelGateway;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.jaxb.bpmn.TStartEvent;
import org.ow2.orchestra.util.Misc;

/**
 * Transform BPMN data flows to BPEL <flow> and <link>.
 */
public final class FlowConditionLinkTransformer extends AbstractFlowLinkTransformer {

  private final static Logger LOG = Logger.getLogger(FlowConditionLinkTransformer.class.getName());

  /**
   * Returns true after the first rewrite and false when no gateway qualifies, so each call changes
   * the map at most once. Both helpers either return true or throw TransformerException.
   */
  @Override
  public boolean replaceFlow(final BpmnMap bpmnMap) {
    Misc.fastDynamicLog(LOG, Level.INFO, "Trying to create link in a flow with a condition");

    // Iterates over a copy because a rewrite adds empty components to the flow node map.
    for (TFlowNode node : new ArrayList<TFlowNode>(bpmnMap.getFlowNodes().values())) {
      if (node instanceof TExclusiveGateway) {
        List<TSequenceFlow> incomingSequenceFlows = bpmnMap.getIncomingSequenceFlows(node);
        List<TSequenceFlow> outgoingSequenceFlows = bpmnMap.getOutgoingSequenceFlows(node);
        if (outgoingSequenceFlows.size() > 1) {
          if (replaceOutgoingSequenceFlowsWithLink(node, incomingSequenceFlows, outgoingSequenceFlows, bpmnMap)) {
            return true;
          }
        }
      }
    }

    // A gateway with several flows on both sides never reaches this pass: the split pass picks it
    // first and rejects it, because it has more than one incoming flow.
    for (TFlowNode node : new ArrayList<TFlowNode>(bpmnMap.getFlowNodes().values())) {
      if (node instanceof TExclusiveGateway) {
        List<TSequenceFlow> incomingSequenceFlows = bpmnMap.getIncomingSequenceFlows(node);
        List<TSequenceFlow> outgoingSequenceFlows = bpmnMap.getOutgoingSequenceFlows(node);
        if (incomingSequenceFlows.size() > 1) {
          if (replaceIncomingSequenceFlowsWithLink(node, incomingSequenceFlows, outgoingSequenceFlows, bpmnMap)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Replaces every outgoing flow of a split gateway with a link from the gateway's single
   * predecessor. Afterwards the gateway keeps its incoming flow and gets only a flow into the end
   * parallel gateway.
   */
  private boolean replaceOutgoingSequenceFlowsWithLink(final TFlowNode gateway, final List<TSequenceFlow> incomingSequenceFlows,
      final List<TSequenceFlow> sequencesToReplace, final BpmnMap bpmnMap) {

    // check if only one incoming sequence for split gateway

    if (incomingSequenceFlows.size() != 1) {
      throw new TransformerException("Bidirectionnal gateways not supported");
    }
    TFlowNode sourceNode = (TFlowNode) incomingSequenceFlows.get(0).getSourceRef();
    // check if link source is not a gateway or the start event (neither becomes an activity), add
    // bridge activity if needed
    if (sourceNode instanceof TGateway || sourceNode instanceof TStartEvent) {
      // The incoming flow is retargeted to the new empty node, and a new flow leads from it to the
      // gateway, so the empty node becomes the link source.
      EmptyComponent emptyComponent = new EmptyComponent();
      emptyComponent.setId(Misc.getHumanReadableId("component"));
      bpmnMap.getFlowNodes().put(new QName(emptyComponent.getId()), emptyComponent);
      bpmnMap.changeSequenceFlowTarget(incomingSequenceFlows.get(0), emptyComponent);
      bpmnMap.createSequenceFlow(emptyComponent, gateway);
      Misc.fastDynamicLog(LOG, Level.INFO, "Adding empty activity %s before decision gateway: %s (%s)", emptyComponent.getId(),
          gateway.getId(), gateway);
      sourceNode = emptyComponent;
    }

    // for each outgoing sequence flow replace with a new link
    for (TSequenceFlow sequenceToReplace : sequencesToReplace) {
      TFlowNode targetNode = (TFlowNode) sequenceToReplace.getTargetRef();
      TFlowNode linkTarget = targetNode;
      // check if link target is not a gateway, add bridge activity
      if (targetNode instanceof TGateway) {
        // The flow being replaced is redirected to the empty node, which then leads on to the
        // target gateway. The flow deleted below therefore runs from the split gateway to the
        // empty node, and the link ends at the empty node.
        EmptyComponent emptyComponent = new EmptyComponent();
        emptyComponent.setId(Misc.getHumanReadableId("component"));
        bpmnMap.getFlowNodes().put(new QName(emptyComponent.getId()), emptyComponent);
        bpmnMap.changeSequenceFlowTarget(sequenceToReplace, emptyComponent);
        bpmnMap.createSequenceFlow(emptyComponent, targetNode);
        Misc.fastDynamicLog(LOG, Level.INFO, "Adding empty activity %s after decision gateway: %s (%s)", emptyComponent.getId(),
            gateway.getId(), gateway);
        linkTarget = emptyComponent;
      }

      // The condition is computed against the whole outgoing list, so a flow's position in that
      // list sets its priority.
      LinkComponent linkComponent = new LinkComponent(sourceNode, linkTarget, replaceTransitionCondition(sequenceToReplace,
          sequencesToReplace));
      bpmnMap.getLinks().add(linkComponent);

      JoinConditionComponent.addNewAndLink(bpmnMap, linkComponent);

      bpmnMap.deleteSequenceFlow(sequenceToReplace);

      // if link target has no incoming sequence flow then it should have one for the flow
      // to continue
      if (bpmnMap.getIncomingSequenceFlows(linkTarget).isEmpty()) {
        // With no incoming flow left, the target would be cut off from the sequence flows, so it
        // is fed from the start parallel gateway instead.
        if (bpmnMap.getStartEvents().size() != 1) {
          throw new TransformerException("Only process with one start event is supported.");
        }
        TParallelGateway firstGateway = getOrAddStartParallelGateway(bpmnMap);
        bpmnMap.createSequenceFlow(firstGateway, linkTarget);
      }

      Misc.fastDynamicLog(LOG, Level.INFO, "Creating link: %s and removing sequenceFlow %s: %s (%s) -> %s (%s)", linkComponent
          .getName(), sequenceToReplace.getId(), ((TFlowNode) sequenceToReplace.getSourceRef()).getId(), sequenceToReplace
          .getSourceRef().getClass().getSimpleName(), ((TFlowNode) sequenceToReplace.getTargetRef()).getId(), sequenceToReplace
          .getTargetRef().getClass().getSimpleName());
    }

    if (bpmnMap.getEndEvents().size() != 1) {
      throw new TransformerException("Only process with one end event is supported.");
    }
    // All outgoing flows of the gateway have been deleted by now, so it gets a single flow into
    // the end parallel gateway.
    TParallelGateway lastGateway = getOrAddEndParallelGateway(bpmnMap);
    bpmnMap.createSequenceFlow(gateway, lastGateway);
    return true;
  }

  /**
   * Replaces each incoming flow of a merge gateway with an unconditioned link to the gateway's
   * single successor. Each link source is routed into the end parallel gateway, and the gateway
   * itself is then fed from the start parallel gateway.
   */
  private boolean replaceIncomingSequenceFlowsWithLink(final TFlowNode gateway, final List<TSequenceFlow> sequencesToReplace,
      final List<TSequenceFlow> outSequences, final BpmnMap bpmnMap) {
    if (outSequences.size() != 1) {
      throw new TransformerException("Bidirectionnal gateways not supported");
    }
    TSequenceFlow outSequence = outSequences.get(0);
    TFlowNode targetNode = (TFlowNode) outSequence.getTargetRef();

    // check if outgoing sequence flow target is not gateway, add bridge activity
    if (targetNode instanceof TGateway) {
      EmptyComponent emptyComponent = new EmptyComponent();
      emptyComponent.setId(Misc.getHumanReadableId("component"));
      bpmnMap.getFlowNodes().put(new QName(emptyComponent.getId()), emptyComponent);

      // The original outgoing flow now runs from the empty node to the old target, and the new
      // flow from the merge gateway feeds the empty node, which becomes the link target.
      bpmnMap.changeSequenceFlowSource(outSequence, emptyComponent);
      TSequenceFlow newSeqFlow = bpmnMap.createSequenceFlow(gateway, emptyComponent);
      // copy outgoing sequence flow condition to new sequence flow, and remove old sequence condition
      newSeqFlow.setConditionExpression(outSequence.getConditionExpression());
      outSequence.setConditionExpression(null);
      Misc.fastDynamicLog(LOG, Level.INFO, "Adding empty activity %s after merge gateway: %s (%s)", emptyComponent.getId(),
          gateway.getId(), gateway);
      targetNode = emptyComponent;
    }

    TParallelGateway lastGateway = getOrAddEndParallelGateway(bpmnMap);
    // The links are collected so that the target's join condition can be built from all of them
    // after the loop.
    List<LinkComponent> createdLinkComponents = new ArrayList<LinkComponent>();
    for (TSequenceFlow sequenceToReplace : sequencesToReplace) {
      TFlowNode sourceNode = (TFlowNode) sequenceToReplace.getSourceRef();

      // check if link source is not a gateway, add bridge activity if needed
      TFlowNode linkSource = sourceNode;
      if (sourceNode instanceof TGateway) {
        EmptyComponent emptyComponent = new EmptyComponent();
        emptyComponent.setId(Misc.getHumanReadableId("component"));
        bpmnMap.getFlowNodes().put(new QName(emptyComponent.getId()), emptyComponent);
        // The incoming flow is re-sourced to the empty node, and a new flow leads into the empty
        // node from the source gateway. The condition is copied but not cleared, because the
        // re-sourced flow is deleted a few steps later.
        bpmnMap.changeSequenceFlowSource(sequenceToReplace, emptyComponent);
        TSequenceFlow newSeqFlow = bpmnMap.createSequenceFlow(sourceNode, emptyComponent);
        // copy incoming sequence flow condition to new sequence flow
        newSeqFlow.setConditionExpression(sequenceToReplace.getConditionExpression());

        Misc.fastDynamicLog(LOG, Level.INFO, "Adding empty activity %s before merge gateway: %s (%s)", emptyComponent.getId(),
            gateway.getId(), gateway);
        linkSource = emptyComponent;
      }

      // create link
      LinkComponent linkComponent = new LinkComponent(linkSource, targetNode, null);
      bpmnMap.getLinks().add(linkComponent);
      createdLinkComponents.add(linkComponent);

      bpmnMap.deleteSequenceFlow(sequenceToReplace);
      if (bpmnMap.getEndEvents().size() != 1) {
        throw new TransformerException("Only process with one end event is supported.");
      }
      // Once its flow into the merge gateway is deleted, the link source gets a flow into the end
      // parallel gateway, so it keeps a successor.
      bpmnMap.createSequenceFlow(linkSource, lastGateway);

      Misc.fastDynamicLog(LOG, Level.INFO, "Creating link: %s and removing sequenceFlow %s: %s (%s) -> %s (%s)", linkComponent
          .getName(), sequenceToReplace.getId(), ((TFlowNode) sequenceToReplace.getSourceRef()).getId(), sequenceToReplace
          .getSourceRef().getClass().getSimpleName(), ((TFlowNode) sequenceToReplace.getTargetRef()).getId(), sequenceToReplace
          .getTargetRef().getClass().getSimpleName());

    }

    // join condition is 'or' between all links
    JoinConditionComponent.addNewAndCondition(bpmnMap, JoinConditionComponent.getOrCondition(createdLinkComponents), targetNode);

    if (bpmnMap.getStartEvents().size() != 1) {
      throw new TransformerException("Only process with one start event is supported.");
    }

    TParallelGateway firstGateway = getOrAddStartParallelGateway(bpmnMap);
    // By now every incoming flow of the merge gateway has been deleted, so it is fed from the
    // start parallel gateway. Its outgoing flow is kept.
    bpmnMap.createSequenceFlow(firstGateway, gateway);

    return true;
  }

  /**
   * Builds the link condition for a flow as the negation of every earlier conditioned flow in the
   * list, joined with 'and' to the flow's own condition, which makes the conditions mutually
   * exclusive in list order. With flows A 'x>1', B 'y<2' and a default C: A gets 'x>1', B gets
   * 'not(x>1) and y<2', and C gets 'not(x>1) and not(y<2)'.
   */
  private TExpression replaceTransitionCondition(final TSequenceFlow sequenceToReplace,
      final List<TSequenceFlow> sequencesToReplace) {
    TExpression tExpression = new TExpression();
    String expression = "";
    int sequenceIndex = sequencesToReplace.indexOf(sequenceToReplace);
    for (int i = 0; i < sequenceIndex; i++) {
      TSequenceFlow otherSeqFlow = sequencesToReplace.get(i);
      // an earlier flow without a condition (a default flow) has nothing to negate
      if (otherSeqFlow.getConditionExpression() == null) {
        continue;
      }
      // Only String parts of the content are used, and each becomes its own negated term.
      ListIterator<Object> iterator = otherSeqFlow.getConditionExpression().getContent().listIterator();
      while (iterator.hasNext()) {
        Object o = iterator.next();
        if (o instanceof String) {
          String expr = (String) o;
          // " and " separates the negations; the one before this flow's own condition is added below.
          if (!expression.isEmpty()) {
            expression += " and ";
          }
          expression += "not(" + expr + ")";
        }
      }
    }

    // A default flow adds nothing here, so its link holds exactly when every earlier condition is
    // false.
    if (sequenceToReplace.getConditionExpression() != null) {
      // join the negated preceding conditions and this condition with 'and'
      boolean firstPart = true;
      // When this flow's content has several String parts, only the first is preceded by ' and ';
      // the rest are appended directly.
      ListIterator<Object> iterator = sequenceToReplace.getConditionExpression().getContent().listIterator();
      while (iterator.hasNext()) {
        Object o = iterator.next();
        if (o instanceof String) {
          String expr = (String) o;
          if (firstPart && !expression.isEmpty()) {
            expression += " and ";
          }
          firstPart = false;
          expression += expr;
        }
      }
    }
    tExpression.getContent().add(expression);
    return tExpression;
  }

}
