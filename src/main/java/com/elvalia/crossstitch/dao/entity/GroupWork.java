/*
 * Join row that links one group to one work, whose object type is Design. setGroup and setWork
 * cache the object and align its id with the resolved key. getWork reloads through the session's
 * work DAO only when workId no longer matches that key. setDaoSession must run before getWork
 * needs a load and before delete, since both throw DaoException while the session or DAO is null.
 */
package com.elvalia.crossstitch.dao.entity;

import com.elvalia.crossstitch.dao.DaoSession;
import com.elvalia.crossstitch.dao.GroupWorkDao;

import org.greenrobot.greendao.DaoException;

/**
 * 组与作品关系的中间表
 */
public class GroupWork {

    private Long id;
    private Long groupId;
    private Long workId;

    public GroupWork() {
    }

    public GroupWork(Long id, Long groupId, Long workId) {
        this.id = id;
        this.groupId = groupId;
        this.workId = workId;
    }

    private Group2 group;

    public void setGroup(Group2 group) {
        synchronized (this) {
            this.group = group;
            groupId = group == null ? null : group.getId();
            group__resolvedKey = groupId;
        }
    }

    private Design work;

    public void setWork(Design work) {
        synchronized (this) {
            this.work = work;
            workId = work == null ? null : work.getId();
            work__resolvedKey = workId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Design getWork() {
        Long __key = this.workId;
        // For example, after setWork(d) with d.getId() = 7, workId and the resolved key are both 7
        // and no query runs; a null workId always takes the load path.
        if (work__resolvedKey == null || !work__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Design workNew = daoSession.getWorkDao().load(__key);
            synchronized (this) {
                work = workNew;
            	work__resolvedKey = __key;
            }
        }
        return work;
    }

    /** Deletes this entity through its {@link GroupWorkDao}. */
    public void delete() {
        if (dao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        dao.delete(this);
    }

    public void setDaoSession(DaoSession session) {
        this.daoSession = session;
        this.dao = session != null ? session.getGroupWorkDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWorkId() {
        return workId;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Transient, so Java serialization skips the session, the DAO and the cached keys.
     */
    private transient DaoSession daoSession;

    private transient GroupWorkDao dao;

    private transient Long group__resolvedKey;
    private transient Long work__resolvedKey;
}
