package org.ow2.orchestra.bpmn2bpel.generators;

import javax.xml.namespace.QName;

import org.ow2.orchestra.bpmn2bpel.BpelUtil;
import org.ow2.orchestra.bpmn2bpel.BpmnMap;
import org.ow2.orchestra.bpmn2bpel.components.RepeatComponent;
import org.ow2.orchestra.bpmn2bpel.components.RepeatWhileComponent;
import org.ow2.orchestra.bpmn2bpel.components.WhileComponent;
import org.ow2.orchestra.jaxb.bpel.Condition;
import org.ow2.orchestra.jaxb.bpel.Sequence;
import org.ow2.orchestra.jaxb.bpel.TActivity;
import org.ow2.orchestra.jaxb.bpel.While;

/**
 * Transform BPMN repeat elements to BPEL<while>elements.
 */
class WhileGenerator {

  private final BpelGenerator bpelGenerator;

  WhileGenerator() {
    bpelGenerator = new BpelGenerator();
  }

  WhileGenerator(final BpelGenerator bpelGenerator) {
    this.bpelGenerator = bpelGenerator;
  }

  /**
   * Create <while> activity from while component
   * 
   * @param bpmnMap
   * @param whileComponent
   * @param processQName
   * @return <while>
   */
  TActivity createWhileActivity(final BpmnMap bpmnMap, final WhileComponent whileComponent,
      final QName processQName) {
    // The condition is tested before each pass, so the single body activity may run zero times.
    While whileActivity = new While();

    // copy activity inside while
    TActivity activity = bpelGenerator.createBpelActivity(whileComponent.getWhileNode(), bpmnMap, processQName);
    BpelUtil.setChildActivity(whileActivity, activity);

    // add while condition
    Condition whileCondition = new Condition();
    whileCondition.getContent().addAll(bpelGenerator.getXPathExpression(whileComponent.getCondition().getContent()));
    whileActivity.setCondition(whileCondition);
    return whileActivity;
  }

  /**
   * Create a <sequence> holding the repeated activity and a <while> from repeat component
   * 
   * @param bpmnMap
   * @param repeatComponent
   * @param processQName
   * @return <sequence>
   */
  TActivity createRepeatActivity(final BpmnMap bpmnMap, final RepeatComponent repeatComponent,
      final QName processQName) {
    // create a new sequence
    Sequence sequence = new Sequence();

    // create repeated / looped activity
    // and link to sequence
    TActivity activity = bpelGenerator.createBpelActivity(repeatComponent.getFlowNode(), bpmnMap, processQName);
    // Repeat semantics: the activity runs once unconditionally, then the while runs it again as
    // long as the condition holds, giving at least one execution.
    sequence.getAssignsAndCompensatesAndCompensateScopes().add(activity);

    // create while activity
    While whileActivity = new While();
    // The same activity object is both the first sequence child and the while body.
    BpelUtil.setChildActivity(whileActivity, activity);
    Condition whileCondition = new Condition();
    whileCondition.getContent().addAll(bpelGenerator.getXPathExpression(repeatComponent.getCondition().getContent()));
    whileActivity.setCondition(whileCondition);

    // add while to sequence
    sequence.getAssignsAndCompensatesAndCompensateScopes().add(whileActivity);

    return sequence;
  }

  /**
   * Create a <sequence> holding the repeated activity and a <while> from repeat-while component
   * 
   * @param bpmnMap
   * @param repeatComponent
   * @param processQName
   * @return <sequence>
   */
  TActivity createRepeatWhileActivity(final BpmnMap bpmnMap, final RepeatWhileComponent repeatComponent,
      final QName processQName) {
    // The repeat node runs once first. Each loop pass then runs the while node followed by the
    // repeat node again. Example: a condition that is true twice, then false, runs repeat, while,
    // repeat, while, repeat.
    Sequence sequence = new Sequence();
    TActivity repeatActivity = bpelGenerator.createBpelActivity(repeatComponent.getRepeatNode(), bpmnMap, processQName);
    sequence.getAssignsAndCompensatesAndCompensateScopes().add(repeatActivity);

    // create while activity
    While whileActivity = new While();

    // create while body: while node activity followed by repeated activity
    TActivity whileNodeActivity = bpelGenerator.createBpelActivity(repeatComponent.getWhileNode(), bpmnMap, processQName);
    Sequence whileSequence = new Sequence();
    whileSequence.getAssignsAndCompensatesAndCompensateScopes().add(whileNodeActivity);
    // This is the same activity object already added to the outer sequence, so it appears both
    // before the loop and inside its body.
    whileSequence.getAssignsAndCompensatesAndCompensateScopes().add(repeatActivity);
    whileActivity.setSequence(whileSequence);

    Condition whileCondition = new Condition();
    whileCondition.getContent().addAll(bpelGenerator.getXPathExpression(repeatComponent.getCondition().getContent()));
    whileActivity.setCondition(whileCondition);
    sequence.getAssignsAndCompensatesAndCompensateScopes().add(whileActivity);

    return sequence;
  }
}
