/*
 * Bundles a lock object, a done flag and a ClipboardContent result.
 */
package com.privitra;

public final class ResultHolder
{
   /**
    * lock
    */
   public Object lock = new Object();

   /**
    * done flag
    */
   public boolean done;

   /**
    * result
    */
   public ClipboardContent result;
}
