/*
 * Lazily opens the app's SQLite database once and hands out one session and its merchant and
 * sector DAOs, all sharing that connection.
 */
package at.torlabex.android.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import at.torlabex.android.dao.DaoMaster;
import at.torlabex.android.dao.DaoSession;
import at.torlabex.android.dao.MerchantDao;
import at.torlabex.android.dao.SectorDao;

import com.google.common.base.Preconditions;

/**
 * Process-wide holder of one DAO session over the "torlabex-db" database.
 */
public class DaoManager {

	private static DaoManager instance;
	
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private SQLiteDatabase database;

	private DaoManager(Context context) {
		DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(context,
				"torlabex-db", null);
		// Opens or creates the database synchronously, so the first getInstance call does disk
		// work on the caller's thread.
		database = helper.getWritableDatabase();
		daoMaster = new DaoMaster(database);
		daoSession = daoMaster.newSession();
	}

	/**
	 * A context is needed only on the first call; later calls, including getInstance(null), return
	 * the existing instance and ignore the argument.
	 */
	public static DaoManager getInstance(Context context) {
		if (instance == null) {
			Preconditions.checkNotNull(context);
			instance = new DaoManager(context);
		}
		
		return instance;
	}

	public DaoSession getDaoSession() {
		return daoSession;
	}

	public MerchantDao getMerchantDao() {
		return daoSession.getMerchantDao();
	}

	public SectorDao getSectorDao() {
		return daoSession.getSectorDao();
	}
}
