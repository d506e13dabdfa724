/*
 * Join row that links one category to one group by their Long ids. Each side's setter stores the
 * object and copies its id into both the foreign-key field and the matching resolved key, so a
 * later getGroup returns the cached object without a query. getGroup reloads through the session's
 * group DAO whenever groupId differs from the last resolved key. setDaoSession must therefore run
 * first, or the reload throws DaoException.
 */
package com.elvalia.crossstitch.dao.entity;

import com.elvalia.crossstitch.dao.CategoryGroupDao;
import com.elvalia.crossstitch.dao.DaoSession;

import org.greenrobot.greendao.DaoException;

/**
 * 分类与组的关系，即关系数据库的中间表
 */
public class CategoryGroup {

    private Long id;
    private Long categoryId;
    private Long groupId;

    private transient DaoSession daoSession;

    private transient CategoryGroupDao dao;

    private transient Long category__resolvedKey;
    private transient Long group__resolvedKey;

    public CategoryGroup() {
    }

    public CategoryGroup(Long id, Long categoryId, Long groupId) {
        this.id = id;
        this.categoryId = categoryId;
        this.groupId = groupId;
    }

    private Category2 category;

    public void setCategory(Category2 category) {
        synchronized (this) {
            this.category = category;
            categoryId = category == null ? null : category.getId();
            category__resolvedKey = categoryId;
        }
    }

    private Group2 group;

    public void setGroup(Group2 group) {
        synchronized (this) {
            this.group = group;
            // Passing null clears both groupId and the resolved key, so the next getGroup call
            // goes back to the DAO.
            groupId = group == null ? null : group.getId();
            group__resolvedKey = groupId;
        }
    }

    public void setDaoSession(DaoSession session) {
        this.daoSession = session;
        this.dao = session != null ? session.getCategoryGroupDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Group2 getGroup() {
        Long __key = this.groupId;
        // A null key never counts as resolved, so while groupId is null every call queries again.
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Group2 groupNew = daoSession.getGroupDao().load(__key);
            synchronized (this) {
                group = groupNew;
            	group__resolvedKey = __key;
            }
        }
        return group;
    }
}
