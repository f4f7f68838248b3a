/*
 * Keeps all merchants in an in-memory map keyed by id, backed by the merchant table in
 * DaoManager's database. Every lookup first calls initalizeFromDb, which fills an empty map from
 * the table, while setMerchants replaces both the map and the table with a new list. Sectors are
 * resolved through SectorManager from each merchant's primary sector.
 */
package at.torlabex.android.model;

import android.database.sqlite.SQLiteConstraintException;

import at.torlabex.android.dao.MerchantDao;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

public class MerchantManager {

	private static MerchantManager instance;

	/**
	 * DaoManager must already have been created with a context before this class is first used;
	 * otherwise checkNotNull throws here.
	 */
	private DaoManager daoManager = DaoManager.getInstance(null);
	private SectorManager sectors;

	private HashMap<Long, Merchant> merchants;

	public static MerchantManager getInstance() {
		if (instance == null) {
			instance = new MerchantManager();
		}

		return instance;
	}

	private MerchantManager() {
		this.sectors = SectorManager.getInstance();
		// Insertion order is kept, so the slug search walks merchants in load order and returns
		// the first match.
		this.merchants = Maps.newLinkedHashMap();
	}

	public Merchant get(long key) {
		initalizeFromDb();
		return merchants.get(key);
	}
	
	/**
	 * Returns null when no merchant has that slug; a merchant with a null slug does not match.
	 */
	public Merchant get(final String slug) {
		initalizeFromDb();
		Merchant result = null;
		try {
			result = Iterables.find(merchants.values(), new Predicate<Merchant>() {
				@Override
				public boolean apply(Merchant input) {
					return slug.equals(input.getSlug());
				}
			});
		} catch (NoSuchElementException e) {	
		}
		return result;
	}

	public Sector getSector(final long merchantId) {
		initalizeFromDb();
		Sector result = null;
		Merchant merchant = merchants.get(merchantId);

		if (merchant != null) {
			long sectorId = merchant.getPrimarySector();
			result = sectors.get(sectorId);
		}

		return result;
	}
	
	public void setMerchants(List<Merchant> items) {
		MerchantDao merchantDao = DaoManager.getInstance(null).getMerchantDao();

		List<at.torlabex.android.dao.Merchant> convertedItems = Lists.newArrayListWithCapacity(items.size());
		
		// clear existing data and update the database
		merchants.clear();
		// The table is emptied before the insert; if insertInTx hits a constraint error, the
		// exception is swallowed and only the map holds the new list.
		merchantDao.deleteAll();
		for (Merchant item : items) {
			merchants.put(item.getId(), item);
			convertedItems.add(convertToDatabaseModel(item));
		}

		try {
			// insert converted items
			merchantDao.insertInTx(convertedItems);
		} catch (SQLiteConstraintException e) {
		}
	}

	/**
	 * Only widths 25, 50 and 100 fit the table's columns; other sizes, such as 200, are dropped,
	 * and missing ones are stored as null.
	 */
	private at.torlabex.android.dao.Merchant convertToDatabaseModel(Merchant merchant) {
		ImageSize logoSizes = merchant.getLogoSizes();
		return  new at.torlabex.android.dao.Merchant(merchant.getId(), merchant.getName(), merchant.getSlug(), merchant.getLogoPrefix(),
			merchant.getPrimarySector(), logoSizes.getSize(25), logoSizes.getSize(50), logoSizes.getSize(100));
	}
	
	private Merchant convertToRemotingModel(at.torlabex.android.dao.Merchant merchant) {
		return new Merchant(merchant.getId(), merchant.getName(), merchant.getSlug(), merchant.getLogoPrefix(), merchant.getPrimarySector(),
				merchant.getLogoSize25(), merchant.getLogoSize50(), merchant.getLogoSize100());
	}
	
	/**
	 * Loads only while the map is empty, so an empty table means a query on every lookup; the lock
	 * makes a concurrent caller wait and then find the map already filled.
	 */
	private synchronized void initalizeFromDb() {
		if (merchants.size() <= 0) {
			List<at.torlabex.android.dao.Merchant> items = daoManager.getMerchantDao().queryBuilder().build().list();
			for (at.torlabex.android.dao.Merchant item : items) {
				merchants.put(item.getId(), convertToRemotingModel(item));
			}
		}
	}
}
