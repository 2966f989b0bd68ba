package com.prinorix.network;

/**
 * object that needs to be preprocessed before it can be used
 */
public interface Preprocessable {

    /**
     * controls the execution of the preprocessing step
     */
    void preprocess();
}
