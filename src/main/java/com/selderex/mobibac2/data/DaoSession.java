/*
 * Groups one DAO per entity type over a single database. The constructor clones each DAO's config
 * from the shared map and gives the clone an identity scope of the requested type, so this session
 * caches loaded entities apart from any other session. It then builds both DAOs bound to this
 * session and registers them by entity class for the generic session operations. clear empties
 * both caches.
 */
package com.selderex.mobibac2.data;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig contentProgressDaoConfig;
    private final DaoConfig usersTestDaoConfig;

    private final ContentProgressDao contentProgressDao;
    private final UsersTestDao usersTestDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope leaves the shared map's config untouched; a map without
        // this DAO's entry fails here with a NullPointerException.
        contentProgressDaoConfig = daoConfigMap.get(ContentProgressDao.class).clone();
        contentProgressDaoConfig.initIdentityScope(type);

        usersTestDaoConfig = daoConfigMap.get(UsersTestDao.class).clone();
        usersTestDaoConfig.initIdentityScope(type);

        contentProgressDao = new ContentProgressDao(contentProgressDaoConfig, this);
        usersTestDao = new UsersTestDao(usersTestDaoConfig, this);

        registerDao(ContentProgress.class, contentProgressDao);
        registerDao(UsersTest.class, usersTestDao);
    }
    
    /**
     * Drops only cached entity instances; rows in the database are unaffected.
     */
    public void clear() {
        contentProgressDaoConfig.getIdentityScope().clear();
        usersTestDaoConfig.getIdentityScope().clear();
    }

    public ContentProgressDao getContentProgressDao() {
        return contentProgressDao;
    }

    public UsersTestDao getUsersTestDao() {
        return usersTestDao;
    }

}
