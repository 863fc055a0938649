/*
 * Command-line driver for the BPMN to BPEL conversion. convert unmarshals the BPMN definitions
 * with JAXB, picks the first process and wraps it in a BpmnMap. It then runs the transformers in a
 * loop that restarts at the first one after each change, until a full pass changes nothing.
 * BpelGenerator turns the reduced map into a Process, which is marshalled as formatted XML to the
 * output stream. main reads the file named by its single argument and writes the result to
 * standard output.
 */
package org.ow2.orchestra.bpmn2bpel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import org.ow2.orchestra.bpmn2bpel.exceptions.TransformerException;
import org.ow2.orchestra.bpmn2bpel.generators.BpelGenerator;
import org.ow2.orchestra.bpmn2bpel.transformers.AbstractTransformer;
import org.ow2.orchestra.bpmn2bpel.transformers.FlowConditionLinkTransformer;
import org.ow2.orchestra.bpmn2bpel.transformers.FlowLinkTransformer;
import org.ow2.orchestra.bpmn2bpel.transformers.FlowTransformer;
import org.ow2.orchestra.bpmn2bpel.transformers.LoopTransformer;
import org.ow2.orchestra.bpmn2bpel.transformers.SequenceTransformer;
import org.ow2.orchestra.jaxb.bpel.Process;
import org.ow2.orchestra.jaxb.bpmn.Definitions;
import org.ow2.orchestra.jaxb.bpmn.TProcess;
import org.ow2.orchestra.jaxb.bpmn.TRootElement;

/**
 * Compiles the first process of a BPMN 2.0 file to a WS-BPEL 2.0 process.
 */
public final class Bpmn2Bpel {

  public static void main(final String[] args) throws Exception {
    // A wrong argument count exits with code 2 and a TransformerException exits with code 1; any
    // other exception propagates out of main.
    if (args.length != 1) {
      System.err.println("Usage: Bpmn2Bpel <file.bpmn>");
      System.exit(2);
    }
    InputStream bpmn = new FileInputStream(args[0]);
    try {
      convert(bpmn, System.out);
    } catch (final TransformerException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    } finally {
      bpmn.close();
    }
  }

  /**
   * Reads BPMN definitions, rewrites their first process with the transformers until none changes
   * it, and writes the BPEL process.
   */
  public static void convert(final InputStream bpmn, final OutputStream bpel) throws JAXBException {
    Definitions definitions = (Definitions) JAXBContext.newInstance(Definitions.class).createUnmarshaller().unmarshal(bpmn);
    TProcess process = null;
    for (JAXBElement<? extends TRootElement> rootElement : definitions.getRootElements()) {
      // The process == null test keeps the first TProcess, so any later processes are ignored, as
      // are all root elements that are not processes.
      if (process == null && rootElement.getValue() instanceof TProcess) {
        process = (TProcess) rootElement.getValue();
      }
    }
    if (process == null) {
      throw new TransformerException("No process in the BPMN definitions");
    }
    BpmnMap bpmnMap = new BpmnMap(process);
    AbstractTransformer[] transformers = {new SequenceTransformer(), new LoopTransformer(), new FlowTransformer(),
        new FlowLinkTransformer(), new FlowConditionLinkTransformer()};
    // start over from the first transformer after every change
    int i = 0;
    // Example with the five transformers: if index 2 returns true, i goes back to 0 and the
    // sequence pass runs again. The loop ends only after indexes 0 to 4 each return false in a
    // row.
    while (i < transformers.length) {
      i = transformers[i].replaceFlow(bpmnMap) ? 0 : i + 1;
    }
    // The BPEL process is named after the BPMN process id and placed in the target namespace of
    // the definitions.
    Process bpelProcess = new BpelGenerator().createBpelProcess(bpmnMap,
        new QName(definitions.getTargetNamespace(), process.getId()));
    Marshaller marshaller = JAXBContext.newInstance(Process.class).createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    marshaller.marshal(bpelProcess, bpel);
  }
}
