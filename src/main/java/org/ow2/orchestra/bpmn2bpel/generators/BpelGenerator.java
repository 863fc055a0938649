/*
 * Turns a fully reduced BpmnMap into a BPEL process by walking the component tree recursively from
 * the one node between the start and end events. createBpelActivity dispatches on the component
 * type to the sequence, while and wait helper generators, each built with a reference to this
 * generator. Flow components and plain nodes are handled here. Every activity then gets the link
 * sources and targets that name its node, and the full set of links is declared once on the
 * outermost flow.
 */
package org.ow2.orchestra.bpmn2bpel.generators;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBElement;

import org.ow2.orchestra.bpmn2bpel.BpelUtil;
import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.bpmn2bpel.components.FlowComponent;
import org.ow2.orchestra.bpmn2bpel.components.LinkComponent;
import org.ow2.orchestra.bpmn2bpel.components.RepeatComponent;
import org.ow2.orchestra.bpmn2bpel.components.RepeatWhileComponent;
import org.ow2.orchestra.bpmn2bpel.components.SequenceComponent;
import org.ow2.orchestra.bpmn2bpel.components.WhileComponent;
import org.ow2.orchestra.bpmn2bpel.exceptions.TransformerException;
import org.ow2.orchestra.jaxb.bpel.Empty;
import org.ow2.orchestra.jaxb.bpel.Flow;
import org.ow2.orchestra.jaxb.bpel.Link;
import org.ow2.orchestra.jaxb.bpel.Links;
import org.ow2.orchestra.jaxb.bpel.Process;
import org.ow2.orchestra.jaxb.bpel.Source;
import org.ow2.orchestra.jaxb.bpel.Sources;
import org.ow2.orchestra.jaxb.bpel.TActivity;
import org.ow2.orchestra.jaxb.bpel.TBoolean;
import org.ow2.orchestra.jaxb.bpel.TCondition;
import org.ow2.orchestra.jaxb.bpel.Target;
import org.ow2.orchestra.jaxb.bpel.Targets;
import org.ow2.orchestra.jaxb.bpmn.TCatchEvent;
import org.ow2.orchestra.jaxb.bpmn.TEventDefinition;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;
import org.ow2.orchestra.jaxb.bpmn.TSequenceFlow;
import org.ow2.orchestra.jaxb.bpmn.TTimerEventDefinition;

/**
 * Writes a reduced BPMN map as a BPEL process.
 */
public class BpelGenerator {

  private final SequenceGenerator sequenceGenerator = new SequenceGenerator(this);
  private final WaitGenerator waitGenerator = new WaitGenerator(this);
  private final WhileGenerator whileGenerator = new WhileGenerator(this);

  /**
   * The map must be start event -> one node -> end event. When there are links, the process body
   * is a <flow> that declares them all.
   */
  public Process createBpelProcess(final BpmnMap bpmnMap, final QName processQName) {
    List<TFlowNode> startEvents = bpmnMap.getStartEvents();
    List<TSequenceFlow> startFlows = startEvents.size() == 1
        ? bpmnMap.getOutgoingSequenceFlows(startEvents.get(0)) : new ArrayList<TSequenceFlow>();
    TFlowNode node = startFlows.size() == 1 ? (TFlowNode) startFlows.get(0).getTargetRef() : null;
    List<TSequenceFlow> nodeFlows = bpmnMap.getOutgoingSequenceFlows(node);
    // Three nodes left means start, node and end. Example: a map that still holds a gateway has
    // four nodes and fails, and the message lists the ids that remain.
    if (bpmnMap.getFlowNodes().size() != 3 || nodeFlows.size() != 1
        || !bpmnMap.getEndEvents().contains(nodeFlows.get(0).getTargetRef())) {
      throw new TransformerException("Process cannot be reduced to one activity between one start and one end event,"
          + " nodes left: " + bpmnMap.getFlowNodes().keySet());
    }
    Process process = new Process();
    process.setName(processQName.getLocalPart());
    process.setTargetNamespace(processQName.getNamespaceURI());
    // With suppressJoinFailure set to yes, an activity whose join condition is false is skipped
    // instead of faulting, and conditional links rely on this.
    process.setSuppressJoinFailure(TBoolean.YES);
    TActivity activity = createBpelActivity(node, bpmnMap, processQName);
    if (!bpmnMap.getLinks().isEmpty()) {
      // Links must be declared on an enclosing flow, so a body that is not a flow is wrapped in a
      // new one; a body that already is a flow gets the declarations directly.
      if (!(activity instanceof Flow)) {
        Flow flow = new Flow();
        flow.getAssignsAndCompensatesAndCompensateScopes().add(activity);
        activity = flow;
      }
      Links links = new Links();
      for (LinkComponent linkComponent : bpmnMap.getLinks()) {
        Link link = new Link();
        link.setName(linkComponent.getName());
        links.getLinks().add(link);
      }
      ((Flow) activity).setLinks(links);
    }
    BpelUtil.setChildActivity(process, activity);
    return process;
  }

  /**
   * The activity of one node, with the sources, targets and join condition of its links.
   */
  public TActivity createBpelActivity(final TFlowNode node, final BpmnMap bpmnMap, final QName processQName) {
    TActivity activity;
    // Component types are tested first. They extend TFlowNode directly, so none of them can match
    // the catch-event timer test.
    if (node instanceof SequenceComponent) {
      activity = sequenceGenerator.createSequenceActivity(bpmnMap, (SequenceComponent) node, processQName);
    } else if (node instanceof WhileComponent) {
      activity = whileGenerator.createWhileActivity(bpmnMap, (WhileComponent) node, processQName);
    } else if (node instanceof RepeatComponent) {
      activity = whileGenerator.createRepeatActivity(bpmnMap, (RepeatComponent) node, processQName);
    } else if (node instanceof RepeatWhileComponent) {
      activity = whileGenerator.createRepeatWhileActivity(bpmnMap, (RepeatWhileComponent) node, processQName);
    } else if (node instanceof FlowComponent) {
      Flow flow = new Flow();
      for (TFlowNode flowNode : ((FlowComponent) node).getFlowNodes()) {
        // Each branch is generated recursively, so nested components and their own links go
        // through this same method.
        flow.getAssignsAndCompensatesAndCompensateScopes().add(createBpelActivity(flowNode, bpmnMap, processQName));
      }
      activity = flow;
    } else if (getTimerEventDefinition(node) != null) {
      activity = waitGenerator.createWaitActivity((TCatchEvent) node, getTimerEventDefinition(node));
    } else {
      // Every other node becomes an empty activity named after its node id.
      activity = new Empty();
      activity.setName(node.getId());
    }

    // Every link is checked against every node. A node can be the source of one link and the
    // target of another. The sources and targets containers are created only with the first entry,
    // so activities without links carry neither.
    for (LinkComponent link : bpmnMap.getLinks()) {
      if (link.getSource() == node) {
        Source source = new Source();
        source.setLinkName(link.getName());
        // A null condition leaves the source without a transition condition, which BPEL treats as
        // true.
        if (link.getTransitionCondition() != null) {
          TCondition transitionCondition = new TCondition();
          transitionCondition.getContent().addAll(getXPathExpression(link.getTransitionCondition().getContent()));
          source.setTransitionCondition(transitionCondition);
        }
        if (activity.getSources() == null) {
          activity.setSources(new Sources());
        }
        activity.getSources().getSources().add(source);
      }
      if (link.getTarget() == node) {
        Target target = new Target();
        target.setLinkName(link.getName());
        if (activity.getTargets() == null) {
          activity.setTargets(new Targets());
        }
        activity.getTargets().getTargets().add(target);
      }
    }
    // Join conditions are keyed by the same node object that the links name, so they go on the
    // activity whose targets were just filled.
    String joinCondition = bpmnMap.getJoinConditions().get(node);
    if (joinCondition != null) {
      TCondition condition = new TCondition();
      condition.getContent().add(joinCondition);
      activity.getTargets().setJoinCondition(condition);
    }
    return activity;
  }

  /**
   * The text of a BPMN expression's content, as BPEL expression content.
   */
  List<Object> getXPathExpression(final List<Object> content) {
    // Only String parts are kept, so any non-text content of the BPMN expression is dropped.
    // Example: a single text part passes through unchanged, and empty content gives an empty
    // expression.
    List<Object> expression = new ArrayList<Object>();
    for (Object part : content) {
      if (part instanceof String) {
        expression.add(part);
      }
    }
    return expression;
  }

  /**
   * Returns the first timer definition of a catch event and ignores any others. A node that is not
   * a catch event, or a catch event without a timer, gives null.
   */
  private TTimerEventDefinition getTimerEventDefinition(final TFlowNode node) {
    if (node instanceof TCatchEvent) {
      for (JAXBElement<? extends TEventDefinition> definition : ((TCatchEvent) node).getEventDefinitions()) {
        if (definition.getValue() instanceof TTimerEventDefinition) {
          return (TTimerEventDefinition) definition.getValue();
        }
      }
    }
    return null;
  }
}
