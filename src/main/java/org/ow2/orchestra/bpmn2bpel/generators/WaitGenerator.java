/*
 * Turns a BPMN timer catch event into a BPEL wait activity. The event id becomes the wait's name
 * and the event name its documentation, and the timer's duration or date content is converted to
 * XPath expression content through a BpelGenerator.
 */
package org.ow2.orchestra.bpmn2bpel.generators;

import org.ow2.orchestra.jaxb.bpel.Documentation;
import org.ow2.orchestra.jaxb.bpel.TDurationExpr;
import org.ow2.orchestra.jaxb.bpel.Until;
import org.ow2.orchestra.jaxb.bpel.Wait;
import org.ow2.orchestra.jaxb.bpmn.TCatchEvent;
import org.ow2.orchestra.jaxb.bpmn.TTimerEventDefinition;

/**
 * Transform BPMN timer event to BPEL<wait>elements.
 */
class WaitGenerator {

  /**
   * Used only to convert timer content into expression content. It is created by the no-argument
   * constructor or passed in.
   */
  private final BpelGenerator bpelGenerator;

  WaitGenerator() {
    bpelGenerator = new BpelGenerator();
  }

  WaitGenerator(final BpelGenerator bpelGenerator) {
    this.bpelGenerator = bpelGenerator;
  }

  Wait createWaitActivity(final TCatchEvent event, final TTimerEventDefinition timerDef) {
    Wait wait = new Wait();
    wait.setName(event.getId());
    Documentation doc = new Documentation();
    doc.getContent().add(event.getName());
    wait.getDocumentations().add(doc);
    // A duration takes precedence: when both are set, only the duration becomes the 'for'
    // expression and the date is ignored. When neither is set, the wait gets neither 'for' nor
    // 'until'.
    if (timerDef.getTimeDuration() != null) {
      TDurationExpr duration = new TDurationExpr();
      duration.getContent().addAll(bpelGenerator.getXPathExpression(timerDef.getTimeDuration().getContent()));
      wait.setFor(duration);
    } else if (timerDef.getTimeDate() != null) {
      Until until = new Until();
      until.getContent().addAll(bpelGenerator.getXPathExpression(timerDef.getTimeDate().getContent()));
      wait.setUntil(until);
    }
    return wait;
  }
}
