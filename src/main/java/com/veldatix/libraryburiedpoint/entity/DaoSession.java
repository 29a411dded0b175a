/*
 * Holds the one DAO for buried-point records inside a greenDAO session. The constructor clones the
 * shared config for that DAO, gives the clone an identity scope of the requested type, then builds
 * and registers the DAO against its entity class.
 */
package com.veldatix.libraryburiedpoint.entity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

@SuppressWarnings("ALL")
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig buriedPointEntityDaoConfig;

    private final BuriedPointEntityDao buriedPointEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope, so clear() only empties this
        // session's cached entities and leaves other sessions built from the same map untouched.
        buriedPointEntityDaoConfig = daoConfigMap.get(BuriedPointEntityDao.class).clone();
        buriedPointEntityDaoConfig.initIdentityScope(type);

        buriedPointEntityDao = new BuriedPointEntityDao(buriedPointEntityDaoConfig, this);

        registerDao(BuriedPointEntity.class, buriedPointEntityDao);
    }

    public void clear() {
        buriedPointEntityDaoConfig.clearIdentityScope();
    }

    public BuriedPointEntityDao getBuriedPointEntityDao() {
        return buriedPointEntityDao;
    }

}
