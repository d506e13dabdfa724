/*
 * Builds one session over a shared database. Each DAO's config from the master's map is cloned and
 * given a fresh identity scope of the requested type, a DAO is built on that clone, and the DAO is
 * registered under its entity class so the base session's generic entity calls can find it.
 * Because the clones belong to the session, two sessions keep separate entity caches while using
 * the same tables. The getters hand out only the DAOs built here.
 */
package com.elvalia.crossstitch.dao;

import com.elvalia.crossstitch.dao.entity.Category2;
import com.elvalia.crossstitch.dao.entity.CategoryGroup;
import com.elvalia.crossstitch.dao.entity.CrossStitch2;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.dao.entity.GroupWork;
import com.elvalia.crossstitch.dao.entity.Work2;

import java.util.Map;

import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    /**
     * These are the session's own copies, and initIdentityScope gives each copy this session's
     * scope.
     */
    private final DaoConfig categoryDaoConfig;
    private final DaoConfig categoryGroupDaoConfig;
    private final DaoConfig crossStitchDaoConfig;
    private final DaoConfig galleryDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig groupWorkDaoConfig;
    private final DaoConfig workDaoConfig;

    private final CategoryDao categoryDao;
    private final CategoryGroupDao categoryGroupDao;
    private final CrossStitchDao crossStitchDao;
    private final GalleryDao galleryDao;
    private final GroupDao groupDao;
    private final GroupWorkDao groupWorkDao;
    private final WorkDao workDao;

    public DaoSession(Database db, IdentityScopeType type, Map daoConfigMap) {
        super(db);

        // The cast and clone throw NullPointerException if this DAO class was not registered in
        // the master's map. Cloning comes before initIdentityScope so that the scope is set on the
        // copy.
        categoryDaoConfig = ((DaoConfig) daoConfigMap.get(CategoryDao.class)).clone();
        categoryDaoConfig.initIdentityScope(type);

        categoryGroupDaoConfig = ((DaoConfig) daoConfigMap.get(CategoryGroupDao.class)).clone();
        categoryGroupDaoConfig.initIdentityScope(type);

        crossStitchDaoConfig = ((DaoConfig) daoConfigMap.get(CrossStitchDao.class)).clone();
        crossStitchDaoConfig.initIdentityScope(type);

        galleryDaoConfig = ((DaoConfig) daoConfigMap.get(GalleryDao.class)).clone();
        galleryDaoConfig.initIdentityScope(type);

        groupDaoConfig = ((DaoConfig) daoConfigMap.get(GroupDao.class)).clone();
        groupDaoConfig.initIdentityScope(type);

        groupWorkDaoConfig = ((DaoConfig) daoConfigMap.get(GroupWorkDao.class)).clone();
        groupWorkDaoConfig.initIdentityScope(type);

        workDaoConfig = ((DaoConfig) daoConfigMap.get(WorkDao.class)).clone();
        workDaoConfig.initIdentityScope(type);

        // Each DAO receives its own session config and this session, so the entities it loads are
        // cached in this session's scope.
        categoryDao = new CategoryDao(categoryDaoConfig, this);
        categoryGroupDao = new CategoryGroupDao(categoryGroupDaoConfig, this);
        crossStitchDao = new CrossStitchDao(crossStitchDaoConfig, this);
        galleryDao = new GalleryDao(galleryDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        groupWorkDao = new GroupWorkDao(groupWorkDaoConfig, this);
        workDao = new WorkDao(workDaoConfig, this);

        // Keys are entity classes: Work2 is served by galleryDao and Design by workDao, so a
        // generic call that passes a Design object reaches the t_work table through WorkDao.
        registerDao(Category2.class, categoryDao);
        registerDao(CategoryGroup.class, categoryGroupDao);
        registerDao(CrossStitch2.class, crossStitchDao);
        registerDao(Work2.class, galleryDao);
        registerDao(Group2.class, groupDao);
        registerDao(GroupWork.class, groupWorkDao);
        registerDao(Design.class, workDao);
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public CategoryGroupDao getCategoryGroupDao() {
        return categoryGroupDao;
    }

    public CrossStitchDao getCrossStitchDao() {
        return crossStitchDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupWorkDao getGroupWorkDao() {
        return groupWorkDao;
    }

    public WorkDao getWorkDao() {
        return workDao;
    }

    public GalleryDao getGalleryDao() {
        return galleryDao;
    }
}
