package de.dalladex.comm.oftp2.ha;

/**
 * Controller that is responsible for the HA OFTP2 instances
 *
 * HA Implementation
 */
public class HAInstanceController {

   /**
    * Both parameters are typed as Object and no reference to them is kept.
    */
   public HAInstanceController(Object context, Object basics) {
   }

   /**
    * Returns at once and starts nothing.
    */
   public void start() throws Exception {
   }

}
