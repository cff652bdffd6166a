package com.transsion.athena.data;

/**
 * Receives each step of the library's work: a tid, a step code and a message.
 */
public interface StepCallBack {
    /**
     * Code numbers the step; the network checks use 170 to 173.
     */
    void step(long tid, int code, String message);
}
