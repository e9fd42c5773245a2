/*
 * Callback for print work that receives task updates and a final success flag.
 */
package com.nornevex.nornevex.print;

public interface PrintTaskListener {

    public void taskUpdate(ZebraPrintTask zebraPrintTask);
    public void taskFinished(boolean success);
}
