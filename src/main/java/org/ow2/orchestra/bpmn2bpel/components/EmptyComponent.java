package org.ow2.orchestra.bpmn2bpel.components;

import org.ow2.orchestra.jaxb.bpmn.TFlowNode;

/**
 * A bridge activity that does nothing, generated as <empty>.
 */
public class EmptyComponent extends TFlowNode {
}
