/*
 * Keeps a list of codecs of one type and calls its IObserver listeners synchronously whenever a
 * codec is added, updated or deleted. A read-write lock guards the listener list: register and
 * unregister take the write lock, and the notify methods take the read lock. Several notifications
 * can therefore run at once, but never alongside a change to the listener list.
 */
package com.solnonex.api;

import com.solnonex.interfaces.ICodecs;
import com.solnonex.interfaces.IObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ManagerSubject<D extends ICodecs> {

    private List<D> codecs = new ArrayList<>();

    private List<IObserver> listeners = new ArrayList<>();
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    protected final Lock readLock = readWriteLock.readLock();
    protected final Lock writeLock = readWriteLock.writeLock();

    public void addCodec(D codec) {
        codecs.add(codec);
        notifyAddedObservers(codec);
    }

    /**
     * Removal matches by equals, so an update moves the matching codec to the end of the list. A
     * codec with no equal entry is simply added.
     */
    public void updateCodec(D codec) {
        codecs.remove(codec);
        codecs.add(codec);
        notifyUpdatedObservers(codec);
    }

    public void deleteCodec(D codec) {
        codecs.remove(codec);
        notifyDeletedObservers(codec);
    }

    public <C extends IObserver> void register(C listener) {
        writeLock.lock();
        try {
            listeners.add(listener);
        } finally {
            writeLock.unlock();
        }
    }

    public <C extends IObserver> void unregister(C listener) {
        writeLock.lock();
        try {
            listeners.remove(listener);
        } finally {
            writeLock.unlock();
        }
    }

    protected void notifyUpdatedObservers(D codec) {
        readLock.lock();
        try {
            // A listener must not call register or unregister from inside a callback. The write
            // lock cannot be taken while the same thread holds the read lock.
            listeners.forEach(o -> o.onUpdated(codec));
        } finally {
            readLock.unlock();
        }
    }

    protected void notifyAddedObservers(D codec) {
        readLock.lock();
        try {
            listeners.forEach(o -> o.onAdded(codec));
        } finally {
            readLock.unlock();
        }
    }

    protected void notifyDeletedObservers(D codec) {
        readLock.lock();
        try {
            listeners.forEach(o -> o.onDeleted(codec));
        } finally {
            readLock.unlock();
        }
    }

}
