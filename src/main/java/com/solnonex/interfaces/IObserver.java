/*
 * Observers of codec changes must handle additions and deletions, while updates default to doing
 * nothing.
 */
package com.solnonex.interfaces;

public interface IObserver <C extends ICodecs>{
    public void onAdded(C codec);
    public void onDeleted(C codec);
    default public void onUpdated(C codecs){
        //Not Implemented yet
    };
}
