/*
 * Lazily creates one shared registry that maps each codec class to its own ManagerSubject.
 */
package com.solnonex.api;

import com.solnonex.interfaces.ICodecs;

import java.util.HashMap;
import java.util.Map;

public class SubjectsLib {
    private static SubjectsLib instance;
    private Map<Class<?extends ICodecs>, ManagerSubject> map;
    private SubjectsLib(){
        map = new HashMap<>();
    }

    public static SubjectsLib getInstance() {
        if (instance == null) instance = new SubjectsLib();
        return instance;
    }

    public <D extends ICodecs> boolean has(Class<D> clz){
        return map.containsKey(clz);
    }

    /**
     * The first request for a class creates and stores its subject, and later calls return that
     * same one; has only checks and never creates.
     */
    public <D extends ICodecs> ManagerSubject<D> get(Class<D> clz){
        if (!map.containsKey(clz)){
            ManagerSubject<D> subj = new ManagerSubject<>();
            map.put(clz, subj);
        }
        return map.get(clz);
    }
}
