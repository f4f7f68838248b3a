/*
 * Manages one greenDAO session over a SQLite database for the merchant and sector DAOs. The
 * constructor takes each DAO's config from the shared map, clones it and sets up an identity scope
 * of the requested type on the clone, so the entry in the map is not changed. It then builds each
 * DAO on that clone and registers it under its entity class.
 */
package at.torlabex.android.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO (starting point to access different DAOs). 
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig merchantDaoConfig;
    private final DaoConfig sectorDaoConfig;

    private final MerchantDao merchantDao;
    private final SectorDao sectorDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for MerchantDao; otherwise get returns null and the clone
        // call throws.
        merchantDaoConfig = daoConfigMap.get(MerchantDao.class).clone();
        merchantDaoConfig.initIdentityScope(type);

        sectorDaoConfig = daoConfigMap.get(SectorDao.class).clone();
        sectorDaoConfig.initIdentityScope(type);

        merchantDao = new MerchantDao(merchantDaoConfig, this);
        sectorDao = new SectorDao(sectorDaoConfig, this);

        // Registering by entity class lets the base session's generic entity methods find the
        // right DAO.
        registerDao(Merchant.class, merchantDao);
        registerDao(Sector.class, sectorDao);
    }
    
    /**
     * Empties only the cached entities in both identity scopes; rows in the database are
     * untouched.
     */
    public void clear() {
        merchantDaoConfig.getIdentityScope().clear();
        sectorDaoConfig.getIdentityScope().clear();
    }

    public MerchantDao getMerchantDao() {
        return merchantDao;
    }

    public SectorDao getSectorDao() {
        return sectorDao;
    }

}
