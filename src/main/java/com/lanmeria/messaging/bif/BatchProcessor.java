package com.lanmeria.messaging.bif;

/**
 * BannerBatchProcessor.main drives this lifecycle: initialize once, then processJob, then
 * closeResources, which runs even when processJob throws.
 */
public interface BatchProcessor
{
    /**
     * Main logic of the processor.  This method must commit and rollback appropriately.
     * @throws BatchProcessorException
     */
   public void processJob() throws BatchProcessorException;
    
   /**
    * initialize the batch processor, only called once.  
    * Properties correspond to the constants specified in @BannerBatchProcessor.
    * Other default settings may be passed in the properties as well.
    * @param props properties
    * @throws BatchProcessorException 
    */
   public void initialize(java.util.Properties props) throws BatchProcessorException;
    
   /**
    * Close open resources. 
    * This method must commit and rollback appropriately.
    * @throws BatchProcessorException
    */
   public void closeResources() throws BatchProcessorException;
}
