/*
 * Storage contract for offline measurement sets: insert under an owner id, list, delete, and check
 * whether any exist.
 */
package com.raldetia.mcaliper.storage;

import com.raldetia.mcaliper.model.OfflineMeasurements;

import java.util.List;

public interface OfflineMeasurementsStorage {

    boolean insert(OfflineMeasurements offlineMeasurements, long essentialId);

    List getAll(long id);

    boolean delete(long id);

    boolean hasAnyOfflineMeasurements(long id);

}
