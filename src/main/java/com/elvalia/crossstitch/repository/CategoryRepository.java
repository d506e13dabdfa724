/*
 * Provides category access through the CategoryDao of the application's shared session: loading by
 * id, inserting, and listing.
 */
package com.elvalia.crossstitch.repository;

import com.elvalia.crossstitch.dao.CategoryDao;
import com.elvalia.crossstitch.dao.entity.Category2;
import com.elvalia.crossstitch.util.CrossStitchApplication;

import java.util.List;

public class CategoryRepository {

    private CategoryDao categoryDao;

    public CategoryRepository() {
        // The DAO is fetched at construction time, so the application instance and its session
        // must already exist.
        categoryDao = CrossStitchApplication.getInstance().getDaoSession().getCategoryDao();
    }

    public Category2 getCategory(long id) {

        return categoryDao.load(id);
    }

    public long insertCategory(Category2 category) {

        return categoryDao.insert(category);
    }

    public List<Category2> listCategories() {

        // Sorted by the uniqueid column in ascending order, not by row id.
        return categoryDao.queryBuilder().orderAsc(CategoryDao.Properties.UniqueId).list();
    }
}
