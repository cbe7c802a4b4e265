/*
 * Declares the operations of a location store: inserting JSON data under an int key, reading all
 * records, a batch or the next one, releasing or deleting records singly, in batches or by key,
 * counting, clearing and closing.
 */
package com.dorbefen.locationmanager.data;

import java.util.List;

import org.json.JSONObject;

/**
 * Persistent store of recorded locations.
 */
public interface LocationStore {
    List getAll();

    List takeBatch(Integer limit);

    LocationRecord takeNext();

    boolean release(LocationRecord location);

    boolean releaseBatch(List locations);

    boolean resetAll();

    boolean insert(JSONObject locationData, int key);

    void deleteByKey(int key);

    boolean delete(LocationRecord location);

    void deleteBatch(List locations);

    boolean clear();

    int count();

    void close();
}
