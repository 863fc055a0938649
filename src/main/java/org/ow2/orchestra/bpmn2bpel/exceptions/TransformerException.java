package org.ow2.orchestra.bpmn2bpel.exceptions;

/**
 * A BPMN process that cannot be transformed to BPEL.
 */
public class TransformerException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public TransformerException(final String message) {
    super(message);
  }
}
