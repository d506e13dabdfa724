/*
 * Wraps the session's CrossStitchDao to insert, update, load and delete CrossStitch2 records by
 * primary key.
 */
package com.elvalia.crossstitch.repository;

import com.elvalia.crossstitch.dao.CrossStitchDao;
import com.elvalia.crossstitch.dao.entity.CrossStitch2;
import com.elvalia.crossstitch.util.CrossStitchApplication;

public class CrossStitchRepository {

    private CrossStitchDao crossStitchDao;

    public CrossStitchRepository() {
        // The DAO comes from the application singleton's session when the repository is
        // constructed.
        crossStitchDao = CrossStitchApplication.getInstance().getDaoSession().getCrossStitchDao();
    }

    public long insertCrossStitch(CrossStitch2 crossStitch) {

        // Returns the row id assigned to the new record.
        return crossStitchDao.insert(crossStitch);
    }

    public void updateCrossStitch(CrossStitch2 crossStitch) {

        crossStitchDao.update(crossStitch);
    }

    public CrossStitch2 getCrossStitch(long id) {

        return crossStitchDao.load(id);
    }

    public void deleteCrossStitch(long id) {

        // Removes only the row with this primary key.
        crossStitchDao.deleteByKey(id);
    }
}
