/*
 * Builds a BPEL sequence from a sequence component by converting each of its flow nodes, in order,
 * through a BpelGenerator and appending the results.
 */
package org.ow2.orchestra.bpmn2bpel.generators;

import javax.xml.namespace.QName;

import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.bpmn2bpel.components.SequenceComponent;
import org.ow2.orchestra.jaxb.bpel.Sequence;
import org.ow2.orchestra.jaxb.bpel.TActivity;
import org.ow2.orchestra.jaxb.bpmn.TFlowNode;

/**
 * Import BPMN sequence flow elements to BPEL.
 */
class SequenceGenerator {

  /**
   * Does the per-node conversion. The no-argument constructor creates its own, and the other
   * constructor uses the one passed in.
   */
  private final BpelGenerator bpelGenerator;

  SequenceGenerator() {
    bpelGenerator = new BpelGenerator();
  }

  SequenceGenerator(final BpelGenerator bpelGenerator) {
    this.bpelGenerator = bpelGenerator;
  }

  /**
   * Create <sequence> activity from sequence component
   * 
   * @param bpmnMap
   * @param sequenceComponent
   * @param processQName
   * @return <sequence>
   */
  TActivity createSequenceActivity(final BpmnMap bpmnMap, final SequenceComponent sequenceComponent,
      final QName processQName) {
    Sequence sequence = new Sequence();
    for (TFlowNode node : sequenceComponent.getSequenceNodes()) {
      TActivity activity = bpelGenerator.createBpelActivity(node, bpmnMap, processQName);
      // Children keep the order returned by getSequenceNodes, which becomes the execution order of
      // the BPEL sequence. An empty node list yields an empty sequence.
      sequence.getAssignsAndCompensatesAndCompensateScopes().add(activity);
    }
    return sequence;
  }
}
