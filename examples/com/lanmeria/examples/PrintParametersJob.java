package com.lanmeria.examples;

import com.lanmeria.messaging.bif.BatchProcessorException;
import com.lanmeria.messaging.bif.BatchResourceHolder;
import com.lanmeria.messaging.bif.banner.BannerBatchProcessor;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Example job: prints each of its job's parameters, one value a line, as "number = value".
 * Start it with BannerBatchProcessor.main and -Dbatch.processor.class=com.lanmeria.examples.PrintParametersJob.
 */
public class PrintParametersJob extends BannerBatchProcessor {

  /**
   * Prints the parameters in number order.
   */
  public void processJob() throws BatchProcessorException {
    Map<Object, Object> parameters = new TreeMap<Object, Object>(BatchResourceHolder.getJobParameterMap());
    for (Map.Entry<Object, Object> parameter : parameters.entrySet()) {
      if (parameter.getValue() instanceof List) {
        for (Object value : (List<?>) parameter.getValue()) {
          System.out.println(parameter.getKey() + " = " + value);
        }
      } else {
        System.out.println(parameter.getKey() + " = " + parameter.getValue());
      }
    }
  }
}
