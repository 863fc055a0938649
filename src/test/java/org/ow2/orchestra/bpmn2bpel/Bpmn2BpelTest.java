/*
 * Checks the BPMN-to-BPEL converter by comparing its output with expected text fragments. The
 * output of examples/order.bpmn and of an inline process with loops is built once before the tests
 * run; other tests convert small inline processes of their own. Every result passes through the
 * same step, which removes white space between tags and renames link ids, so the expected strings
 * can be written flat and do not depend on the numbers the converter picks. The last test expects
 * a TransformerException whose message starts with a given text for each graph the converter
 * refuses.
 */
package org.ow2.orchestra.bpmn2bpel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.orchestra.bpmn2bpel.exceptions.TransformerException;

public class Bpmn2BpelTest {

  /**
   * Normalized BPEL of examples/order.bpmn, shared by several tests; only valid after convertOrder
   * has run.
   */
  private static String order;

  /** A while loop, a repeat-while loop and a timer with a date. */
  private static String loops;

  /**
   * Runs once before any test; the test methods only read the two fields set here. The stream is
   * closed in the finally block even when the conversion throws.
   */
  @BeforeClass
  public static void convertOrder() throws Exception {
    InputStream bpmn = new FileInputStream("examples/order.bpmn");
    try {
      order = convert(bpmn);
    } finally {
      bpmn.close();
    }
    // m1 -> s1 -> y1 -> m1 is a loop tested at the start, giving while(c1){y1}. m2 -> x2 -> s2 ->
    // y2 -> m2 runs x2 before the test, giving x2 then while(c2){y2; x2}. The exit from s2 goes
    // through timer t to e.
    loops = convert("<startEvent id='s'/><exclusiveGateway id='m1'/><exclusiveGateway id='s1'/><task id='y1'/>"
        + "<exclusiveGateway id='m2'/><task id='x2'/><exclusiveGateway id='s2'/><task id='y2'/>"
        + "<intermediateCatchEvent id='t' name='Noon'><timerEventDefinition><timeDate>'12:00'</timeDate>"
        + "</timerEventDefinition></intermediateCatchEvent><endEvent id='e'/>" + flow("s", "m1") + flow("m1", "s1")
        + flow("s1", "y1", "c1") + flow("y1", "m1") + flow("s1", "m2") + flow("m2", "x2") + flow("x2", "s2")
        + flow("s2", "y2", "c2") + flow("y2", "m2") + flow("s2", "t") + flow("t", "e"));
  }

  /**
   * Converts BPMN to BPEL without the white space between tags, links renamed L1, L2... in the
   * order they first appear.
   */
  private static String convert(final InputStream bpmn) throws Exception {
    // The converter writes to a byte buffer, which is then read back as UTF-8 text.
    ByteArrayOutputStream bpel = new ByteArrayOutputStream();
    Bpmn2Bpel.convert(bpmn, bpel);
    Map<String, String> names = new LinkedHashMap<String, String>();
    // Ids of the form "link" plus digits are matched after the white space between tags has been
    // dropped.
    Matcher link = Pattern.compile("link\\d+").matcher(bpel.toString("UTF-8").replaceAll(">\\s+<", "><"));
    StringBuffer result = new StringBuffer();
    while (link.find()) {
      if (!names.containsKey(link.group())) {
        // A name gets the next number the first time it is seen; repeats reuse it. For example,
        // link7, link3, link7 become L1, L2, L1.
        names.put(link.group(), "L" + (names.size() + 1));
      }
      // appendReplacement copies the text before the match and then the new name. appendTail adds
      // whatever follows the last match.
      link.appendReplacement(result, names.get(link.group()));
    }
    return link.appendTail(result).toString();
  }

  /**
   * Wraps the body in a BPMN 2.0 definitions element with targetNamespace urn:test and a process
   * with id p.
   */
  private static String convert(final String processBody) throws Exception {
    return convert(new ByteArrayInputStream(("<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL'"
        + " targetNamespace='urn:test'><process id='p'>" + processBody + "</process></definitions>").getBytes("UTF-8")));
  }

  /**
   * The flow id is source_target, so two flows between the same pair of nodes would get the same
   * id.
   */
  private static String flow(final String source, final String target) {
    return "<sequenceFlow id='" + source + "_" + target + "' sourceRef='" + source + "' targetRef='" + target + "'/>";
  }

  /**
   * The condition text goes verbatim into conditionExpression and reappears as written in the BPEL
   * conditions.
   */
  private static String flow(final String source, final String target, final String condition) {
    return "<sequenceFlow id='" + source + "_" + target + "' sourceRef='" + source + "' targetRef='" + target
        + "'><conditionExpression>" + condition + "</conditionExpression></sequenceFlow>";
  }

  /**
   * The failure message includes the whole output, so a mismatch shows what was actually produced.
   */
  private static void assertContains(final String expected, final String bpel) {
    assertTrue("expected " + expected + " in " + bpel, bpel.contains(expected));
  }

  @Test
  public void convertsOrderToOneProcessWithAnOuterFlowDeclaringTheLinks() {
    assertContains("<process xmlns=\"http://docs.oasis-open.org/wsbpel/2.0/process/executable\" name=\"order\""
        + " targetNamespace=\"http://example.org/order\" suppressJoinFailure=\"yes\"><flow><links><link name=\"L1\"/>"
        + "<link name=\"L2\"/><link name=\"L3\"/><link name=\"L4\"/></links>", order);
  }

  /**
   * The blocks are not nested: innerJoin joins a, from the outer fork, with b, from the inner one.
   * Node a is therefore expected to be the source of a link whose target is d, the node after
   * innerJoin, with join condition $L1.
   */
  @Test
  public void overlappingParallelBlocksLinkTheOuterBranchToTheNodeAfterTheInnerJoin() throws Exception {
    String bpel = convert("<startEvent id='s'/><parallelGateway id='outerFork'/><parallelGateway id='innerFork'/>"
        + "<task id='a'/><task id='b'/><task id='c'/><parallelGateway id='innerJoin'/><task id='d'/>"
        + "<parallelGateway id='outerJoin'/><endEvent id='e'/>" + flow("s", "outerFork") + flow("outerFork", "a")
        + flow("outerFork", "innerFork") + flow("innerFork", "b") + flow("innerFork", "c") + flow("a", "innerJoin")
        + flow("b", "innerJoin") + flow("innerJoin", "d") + flow("c", "outerJoin") + flow("d", "outerJoin")
        + flow("outerJoin", "e"));
    assertContains("<empty name=\"a\"><sources><source linkName=\"L1\"/></sources></empty>", bpel);
    assertContains("<empty name=\"d\"><targets><joinCondition>$L1</joinCondition><target linkName=\"L1\"/>"
        + "</targets></empty>", bpel);
  }

  @Test
  public void exclusiveSplitAndMergeBecomeConditionedLinksAndAnOrJoin() throws Exception {
    assertContains("<empty name=\"receiveOrder\"><sources><source linkName=\"L1\"><transitionCondition>$inStock"
        + "</transitionCondition></source><source linkName=\"L2\"><transitionCondition>not($inStock) and true()"
        + "</transitionCondition></source></sources></empty>", order);
    assertContains("<empty name=\"shipFromStock\"><targets><joinCondition>$L1</joinCondition><target linkName=\"L1\"/>"
        + "</targets><sources><source linkName=\"L3\"/></sources></empty>", order);
    assertContains("<empty name=\"orderFromSupplier\"><targets><joinCondition>$L2</joinCondition>"
        + "<target linkName=\"L2\"/></targets><sources><source linkName=\"L4\"/></sources></empty>", order);
    // The exclusive merge becomes a sequence that is a target of both incoming links and is joined
    // by "or".
    assertContains("<sequence><targets><joinCondition>($L3 or $L4)</joinCondition><target linkName=\"L3\"/>"
        + "<target linkName=\"L4\"/></targets><sequence><wait name=\"waitForDelivery\">", order);
    // right after the start event, with a flow without a condition before the last one
    assertContains("<sources><source linkName=\"L1\"><transitionCondition>c1</transitionCondition></source>"
        + "<source linkName=\"L2\"><transitionCondition>not(c1)</transitionCondition></source><source linkName=\"L3\">"
        + "<transitionCondition>not(c1) and c3</transitionCondition></source></sources>", convert("<startEvent id='s'/>"
        + "<exclusiveGateway id='g1'/><task id='a'/><task id='b'/><task id='c'/><exclusiveGateway id='g2'/>"
        + "<endEvent id='e'/>" + flow("s", "g1") + flow("g1", "a", "c1") + flow("g1", "b") + flow("g1", "c", "c3")
        + flow("a", "g2") + flow("b", "g2") + flow("c", "g2") + flow("g2", "e")));
  }

  @Test
  public void sequenceKeepsTheOrderOfTheFlow() {
    assertContains("<sequence><empty name=\"stockChecked\"/><sequence>", order);
    // indexOf gives positions, so these assertions check that the wait comes before sendInvoice,
    // which comes before the flow of archive and notify.
    assertTrue(order.indexOf("<wait") < order.indexOf("sendInvoice"));
    assertTrue(order.indexOf("sendInvoice") < order.indexOf("<flow><empty name=\"archive\"/><empty name=\"notify\"/>"));
  }

  @Test
  public void timersGiveWaitsForADurationOrUntilADate() {
    assertContains("<wait name=\"waitForDelivery\"><documentation>Wait for delivery</documentation><for>'P1D'</for>"
        + "</wait>", order);
    assertContains("<wait name=\"t\"><documentation>Noon</documentation><until>'12:00'</until></wait>", loops);
  }

  @Test
  public void whileRepeatAndRepeatWhileLoopsGiveTheirShapes() {
    assertContains("<while><condition>c1</condition><empty name=\"y1\"/></while>", loops);
    assertContains("<sequence><empty name=\"sendInvoice\"/><while><condition>not($paid)</condition>"
        + "<empty name=\"sendInvoice\"/></while></sequence>", order);
    assertContains("<sequence><empty name=\"x2\"/><while><condition>c2</condition><sequence><empty name=\"y2\"/>"
        + "<empty name=\"x2\"/></sequence></while></sequence>", loops);
  }

  /**
   * Only the prefix of the message is compared; the full message is used as the assertion text.
   */
  private static void assertRefused(final String processBody, final String message) throws Exception {
    try {
      convert(processBody);
      fail("converted");
    } catch (final TransformerException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  @Test
  public void refusesWhatItCannotTransform() throws Exception {
    // g2 both merges two branches and splits into two conditioned ones. The second process ends in
    // two end events. The third pairs inclusive gateways.
    assertRefused("<startEvent id='s'/><exclusiveGateway id='g1'/><task id='a'/><task id='b'/>"
        + "<exclusiveGateway id='g2'/><task id='c'/><task id='d'/><endEvent id='e'/>" + flow("s", "g1")
        + flow("g1", "a", "c1") + flow("g1", "b", "c2") + flow("a", "g2") + flow("b", "g2") + flow("g2", "c", "c3")
        + flow("g2", "d", "c4") + flow("c", "e") + flow("d", "e"), "Bidirectionnal gateways not supported");
    assertRefused("<startEvent id='s'/><exclusiveGateway id='g'/><task id='a'/><task id='b'/><endEvent id='e1'/>"
        + "<endEvent id='e2'/>" + flow("s", "g") + flow("g", "a", "c1") + flow("g", "b", "c2") + flow("a", "e1")
        + flow("b", "e2"), "Only process with one end event is supported.");
    assertRefused("<startEvent id='s'/><inclusiveGateway id='g1'/><task id='a'/><task id='b'/>"
        + "<inclusiveGateway id='g2'/><endEvent id='e'/>" + flow("s", "g1") + flow("g1", "a") + flow("g1", "b")
        + flow("a", "g2") + flow("b", "g2") + flow("g2", "e"), "Process cannot be reduced");
  }
}
