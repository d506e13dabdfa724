/*
 * Manages works (Design entities) in t_work and their group membership through GroupWork link
 * rows. Insert, load and update go straight to WorkDao. linkWorkToGroup adds a link row after
 * inserting the work. The listing methods filter by time, by group or by uniqueId. Both delete
 * methods remove the work's link rows before the work itself.
 */
package com.elvalia.crossstitch.repository;

import com.elvalia.crossstitch.dao.DaoSession;
import com.elvalia.crossstitch.dao.GroupDao;
import com.elvalia.crossstitch.dao.GroupWorkDao;
import com.elvalia.crossstitch.dao.WorkDao;
import com.elvalia.crossstitch.dao.entity.Design;
import com.elvalia.crossstitch.dao.entity.Group2;
import com.elvalia.crossstitch.dao.entity.GroupWork;
import com.elvalia.crossstitch.util.CrossStitchApplication;

import java.util.ArrayList;
import java.util.List;


public class WorkRepository {

    private DaoSession daoSession;
    private GroupDao groupDao;
    private GroupWorkDao groupWorkDao;
    private WorkDao workDao;

    public WorkRepository() {
        daoSession = CrossStitchApplication.getInstance().getDaoSession();
        groupDao = daoSession.getGroupDao();
        groupWorkDao = daoSession.getGroupWorkDao();
        workDao = daoSession.getWorkDao();
    }

    public Design getWork(long id) {

        return workDao.load(id);
    }

    public long insertWork(Design work) {

        return workDao.insert(work);
    }

    public long linkWorkToGroup(Design work, long groupId) {

        // Inserts the work and reloads it by the new id. It then writes a GroupWork link to the
        // loaded group and returns the work's row id. The two inserts are not wrapped in a
        // transaction.
        long workId = workDao.insert(work);

        work = workDao.load(workId);
        Group2 group = groupDao.load(groupId);

        GroupWork groupWork = new GroupWork();
        groupWork.setGroup(group);
        groupWork.setWork(work);

        groupWorkDao.insert(groupWork);

        return workId;
    }

    public void updateWork(Design work) {

        workDao.update(work);
    }

    public long countMyWorks() {

        // Both this count and listMyWorks filter the time column against 0.
        return workDao.queryBuilder().where(WorkDao.Properties.time.notEq(0)).count();
    }

    public List<Design> listMyWorks() {

        // Includes only works with a positive time, sorted latest first.
        return workDao.queryBuilder().where(WorkDao.Properties.time.gt(0)).orderDesc(WorkDao.Properties.time).list();
    }

    public List<Design> listWorksOfGroup(long groupId) {

        Group2 group = groupDao.load(groupId);
        List<Design> works = new ArrayList<>();

        // The group must exist, since its id is read unchecked. Works are returned in link
        // insertion order.
        for (GroupWork groupWork : groupWorkDao.queryBuilder().where(GroupWorkDao.Properties.groupId.eq(group.getId())).orderAsc(GroupWorkDao.Properties.id).list()) {
            works.add(groupWork.getWork());
        }

        return works;
    }

    public List<Design> listWorksByUniqueId(long uniqueId) {

        // Every work sharing this uniqueId is returned, so there may be several or none.
        return workDao.queryBuilder().where(WorkDao.Properties.uniqueId.eq(uniqueId)).list();
    }

    public void deleteWork(Design work) {

        // Link rows go first, so no link is left pointing at the removed work. Each link is
        // deleted through the entity's own delete.
        for (GroupWork groupWork : groupWorkDao.queryBuilder().where(GroupWorkDao.Properties.workId.eq(work.getId())).list()) {
            groupWork.delete();
        }
        workDao.delete(work);
    }

    public void deleteWorkById(long id) {

        // The id must match a stored work, because the loaded value is used without a null check.
        Design work = workDao.load(id);

        for (GroupWork groupWork : groupWorkDao.queryBuilder().where(GroupWorkDao.Properties.workId.eq(work.getId())).list()) {
            groupWorkDao.delete(groupWork);
        }
        workDao.delete(work);
    }

    public Design getFirstWorkByUniqueId(long uniqueId) {

        // Picks the finished work with this uniqueId that has the latest time. Returns null when
        // there is none.
        return workDao.queryBuilder().where(WorkDao.Properties.uniqueId.eq(uniqueId), WorkDao.Properties.finished.eq(1)).orderDesc(WorkDao.Properties.time).limit(1).unique();
    }

    /**
     * Marks every work sharing the uniqueId as shared (SHARED = 1), so its share reward is paid once. Each one is
     * written back separately.
     */
    public void markWorksShared(long uniqueId) {

        // If no work has this uniqueId, the list is empty and nothing is written.
        List<Design> works = workDao.queryBuilder().where(WorkDao.Properties.uniqueId.eq(uniqueId)).list();
        for (Design work: works) {
            work.setShared(1);
            workDao.update(work);
        }
    }
}
