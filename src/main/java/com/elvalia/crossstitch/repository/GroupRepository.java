/*
 * Manages groups of works and their links to categories, using four DAOs from the application's
 * session. Groups are linked to categories through CategoryGroup rows and to works through
 * t_group_work rows. Some methods identify a group by its row id and others by its uniqueId, so
 * callers must pass the right kind. A uniqueId of 0 marks the free group. Only positive uniqueIds
 * whose date is before today are listed as current.
 */
package com.elvalia.crossstitch.repository;

import com.elvalia.crossstitch.dao.CategoryDao;
import com.elvalia.crossstitch.dao.CategoryGroupDao;
import com.elvalia.crossstitch.dao.DaoSession;
import com.elvalia.crossstitch.dao.GroupDao;
import com.elvalia.crossstitch.dao.GroupWorkDao;
import com.elvalia.crossstitch.dao.entity.Category2;
import com.elvalia.crossstitch.dao.entity.CategoryGroup;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.util.CrossStitchApplication;
import com.elvalia.crossstitch.util.DayUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


public class GroupRepository {

    private CategoryDao categoryDao;
    private CategoryGroupDao categoryGroupDao;
    private GroupDao groupDao;
    private GroupWorkDao groupWorkDao;

    public GroupRepository() {
        DaoSession daoSession = CrossStitchApplication.getInstance().getDaoSession();
        categoryDao = daoSession.getCategoryDao();
        categoryGroupDao = daoSession.getCategoryGroupDao();
        groupDao = daoSession.getGroupDao();
        groupWorkDao = daoSession.getGroupWorkDao();
    }

    public Group2 getFreeGroup() {

        // The free group is the row whose uniqueId is 0. The result is null if no such row exists.
        return groupDao.queryBuilder().where(GroupDao.Properties.uniqueId.eq(0)).limit(1).unique();
    }

    public Group2 getGroup(long id) {

        return groupDao.load(id);
    }

    public long insertGroup(Group2 group) {

        return groupDao.insert(group);
    }

    /**
     * Inserts the group and then reloads it by the returned id. It then writes a CategoryGroup row
     * pairing it with the loaded category and returns the group's row id. The two inserts run as
     * separate statements with no surrounding transaction.
     */
    public long linkGroupToCategory(Group2 group, long categoryId) {

        long groupId = groupDao.insert(group);

        group = groupDao.load(groupId);
        Category2 category = categoryDao.load(categoryId);

        CategoryGroup categoryGroup = new CategoryGroup();
        categoryGroup.setCategory(category);
        categoryGroup.setGroup(group);

        categoryGroupDao.insert(categoryGroup);

        return groupId;
    }

    public List<Group2> listGroupsOfCategory(long categoryId) {

        Category2 category = categoryDao.load(categoryId);
        List<Group2> groups = new ArrayList<>();

        // The category must exist, since its id is read without a check. Links come back ordered
        // by link row id, which is the order they were inserted.
        for (CategoryGroup categoryGroup : categoryGroupDao.queryBuilder().where(CategoryGroupDao.Properties.CategoryId.eq(category.getId())).orderAsc(CategoryGroupDao.Properties.Id).list()) {
            groups.add(categoryGroup.getGroup());
        }

        return groups;
    }

    public List<Group2> listCurrentGroups() {

        // Today's day index, which the date column is compared against below.
        int currentDay = DayUtils.toDayIndex(System.currentTimeMillis());

        // Keeps groups with a uniqueId above 0, which excludes the free group, and a date strictly
        // before today. Results are sorted newest uniqueId first.
        return groupDao.queryBuilder().where(GroupDao.Properties.uniqueId.gt(0), GroupDao.Properties.date.lt(currentDay)).orderDesc(GroupDao.Properties.uniqueId).list();
    }

    public void updateGroup(Group2 group) {

        groupDao.update(group);
    }

    public Set<Integer> listActiveGroupIds() {

        // Collects uniqueIds rather than row ids. Duplicates collapse into one entry in the set.
        List<Group2> groups = groupDao.queryBuilder().where(GroupDao.Properties.enable.eq(1)).list();
        Set<Integer> activeGroups = new HashSet<>();
        for (Group2 group: groups) {
            activeGroups.add(group.getUniqueId());
        }

        return activeGroups;
    }

    public void enableWorksOfGroup(long groupId) {

        // Raw SQL sets enable=1 on every work linked to the group. Links are matched on the
        // group's row id, which is bound as a parameter.
        groupDao.getDatabase().execSQL("update t_work set enable=1 where _id in (select work_id from t_group_work where group_id=?)", new Object[]{groupId});
    }

    public void enableGroups(Set<Integer> groupIds) {

        // Groups are selected by uniqueId, not by row id. Each one is written back with its own
        // update.
        List<Group2> groups = groupDao.queryBuilder().where(GroupDao.Properties.uniqueId.in(groupIds)).list();
        for (Group2 group: groups) {
            group.setEnabled(1);
            groupDao.update(group);
        }
    }
}
