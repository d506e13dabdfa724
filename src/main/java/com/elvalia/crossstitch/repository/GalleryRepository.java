package com.elvalia.crossstitch.repository;

import com.elvalia.crossstitch.dao.GalleryDao;
import com.elvalia.crossstitch.dao.entity.Work2;
import com.elvalia.crossstitch.util.CrossStitchApplication;

import java.util.List;

import org.greenrobot.greendao.query.WhereCondition;

/**
 * Repository for gallery entries (Work2), which are looked up by their uniqueid column rather than
 * by row key.
 */
public class GalleryRepository {

    private GalleryDao galleryDao;

    public GalleryRepository() {
        galleryDao = CrossStitchApplication.getInstance().getDaoSession().getGalleryDao();
    }

    public long insertGallery(Work2 work) {

        return galleryDao.d(work);
    }

    public List<Work2> listGalleries() {

        return galleryDao.d().b(GalleryDao.Properties.id).c();
    }

    public void updateGallery(Work2 work) {

        galleryDao.e(work);
    }

    public Work2 getGallery(long id) {

        // The empty WhereCondition array adds no conditions, so uniqueid is the only filter.
        return (Work2) galleryDao.d().a(GalleryDao.Properties.uniqueid.a(id), new WhereCondition[0]).a(1).d();
    }

    /**
     * Deletion here keeps the row and sets its status to 1.
     */
    public void markDeleted(long id) {

        // This is the same uniqueid query as getGallery.
        Work2 work = (Work2) galleryDao.d().a(GalleryDao.Properties.uniqueid.a(id), new WhereCondition[0]).a(1).d();
        work.setStatus(1);
        galleryDao.g(work);
    }
}
