/*
 * Stores and looks up gallery entries (Work2) through GalleryDao. Most lookups match the uniqueId
 * column rather than the primary key.
 */
package com.elvalia.crossstitch.repository;

import com.elvalia.crossstitch.dao.GalleryDao;
import com.elvalia.crossstitch.dao.entity.Work2;
import com.elvalia.crossstitch.util.CrossStitchApplication;

import java.util.List;

public class GalleryRepository {

    private GalleryDao galleryDao;

    public GalleryRepository() {
        galleryDao = CrossStitchApplication.getInstance().getDaoSession().getGalleryDao();
    }

    public long insertGallery(Work2 work) {

        return galleryDao.insert(work);
    }

    public List<Work2> listGalleries() {

        // Sorted by id in descending order, so the highest ids come first.
        return galleryDao.queryBuilder().orderDesc(GalleryDao.Properties.id).list();
    }

    public void deleteGallery(Work2 work) {

        // Deletes the row matching this entity's key.
        galleryDao.delete(work);
    }

    public Work2 getGallery(long id) {

        // Matches on uniqueId, not on the primary key. With limit(1), unique yields at most one
        // entry, or null when nothing matches.
        return galleryDao.queryBuilder().where(GalleryDao.Properties.uniqueId.eq(id)).limit(1).unique();
    }

    /**
     * Marks the entry shared (SHARED = 1), so its share reward is paid once; the row stays.
     */
    public void markShared(long id) {

        // A row with this uniqueId must exist, because the result is used without a null check.
        Work2 work = galleryDao.queryBuilder().where(GalleryDao.Properties.uniqueId.eq(id)).limit(1).unique();
        work.setShared(1);
        galleryDao.update(work);
    }
}
