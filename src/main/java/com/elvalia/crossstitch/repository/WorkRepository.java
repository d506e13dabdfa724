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

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.WhereCondition;

/**
 * Repository for works (Design) and their links to groups, which are stored as GroupWork rows.
 */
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

        return (Design) workDao.c(id);
    }

    public long insertWork(Design work) {

        return workDao.d(work);
    }

    /**
     * Follows the same pattern as linkGroupToCategory. The work is written, read back with the
     * returned id, and then linked to the group read with groupId.
     */
    public long linkWorkToGroup(Design work, long groupId) {

        long workId = workDao.d(work);

        // The parameter is reassigned, so the link holds the object that was read, not the
        // caller's object.
        work = (Design) workDao.c(workId);
        Group2 group = (Group2) groupDao.c(groupId);

        GroupWork groupWork = new GroupWork();
        groupWork.setGroup(group);
        groupWork.setWork(work);

        // Nothing prevents a second GroupWork row for the same work and group.
        groupWorkDao.d(groupWork);

        return workId;
    }

    public void updateWork(Design work) {

        workDao.g(work);
    }

    public long countUnsyncedWorks() {

        // Both this count and listUnsyncedWorks filter the time column against 0.
        return workDao.d().a(WorkDao.Properties.time.b(0), new WhereCondition[0]).e();
    }

    public List<Design> listUnsyncedWorks() {

        return workDao.d().a(WorkDao.Properties.time.c(0), new WhereCondition[0]).b(WorkDao.Properties.time).c();
    }

    public List<Design> listWorksOfGroup(long groupId) {

        Group2 group = (Group2) groupDao.c(groupId);
        List<Design> works = new ArrayList<>();

        // Join rows are matched on groupId, using the row id of the group that was read above.
        for (GroupWork groupWork : (List<GroupWork>) groupWorkDao.d().a(GroupWorkDao.Properties.groupId.a(group.getId()), new WhereCondition[0]).a(new Property[]{GroupWorkDao.Properties.id}).c()) {
            works.add(groupWork.getWork());
        }

        return works;
    }

    public List<Design> listWorksByUniqueId(long uniqueId) {

        return workDao.d().a(WorkDao.Properties.uniqueId.a(uniqueId), new WhereCondition[0]).c();
    }

    /**
     * Group links are removed before the work itself, so no GroupWork row is left referring to a
     * removed work.
     */
    public void deleteWork(Design work) {

        for (GroupWork groupWork : (List<GroupWork>) groupWorkDao.d().a(GroupWorkDao.Properties.workId.a(work.getId()), new WhereCondition[0]).c()) {
            groupWork.delete();
        }
        workDao.e(work);
    }

    /**
     * Follows the same order as deleteWork, but the work is first read from its row id.
     */
    public void deleteWorkById(long id) {

        Design work = (Design) workDao.c(id);

        for (GroupWork groupWork : (List<GroupWork>) groupWorkDao.d().a(GroupWorkDao.Properties.workId.a(work.getId()), new WhereCondition[0]).c()) {
            groupWorkDao.e(groupWork);
        }
        workDao.e(work);
    }

    /**
     * Only works with the given uniqueId and finished = 1 are considered. The time column decides
     * which one is returned.
     */
    public Design getFirstWorkByUniqueId(long uniqueId) {

        return (Design) workDao.d().a(WorkDao.Properties.uniqueId.a(uniqueId), WorkDao.Properties.finished.a(1)).b(WorkDao.Properties.time).a(1).d();
    }

    /**
     * Soft delete: every work sharing the uniqueId keeps its row and gets status 1. Each one is
     * written back separately.
     */
    public void markWorksDeleted(long uniqueId) {

        List<Design> works = workDao.d().a(WorkDao.Properties.uniqueId.a(uniqueId), new WhereCondition[0]).c();
        for (Design work: works) {
            work.setStatus(1);
            workDao.g(work);
        }
    }
}
