/*
 * Keeps an in-memory, insertion-ordered cache of sectors keyed by id, backed by the sector
 * database table. get and getAll fill the cache from the database on first use, converting each
 * row to the model type. setSectors replaces both the cache and the table with a given list. Both
 * sector types carry the same id, name and slug.
 */
package at.torlabex.android.model;

import at.torlabex.android.dao.SectorDao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SectorManager {

	private static SectorManager instance;

	public static SectorManager getInstance() {
		if (instance == null) {
			instance = new SectorManager();
		}
		return instance;
	}

	private DaoManager daoManager;

	/**
	 * An empty map means the cache is not yet loaded; initalizeFromDb uses that to decide whether
	 * to query the table.
	 */
	private HashMap<Long, Sector> sectors;

	private SectorManager() {
		this.daoManager = DaoManager.getInstance(null);
		this.sectors = Maps.newLinkedHashMap();
	}

	public synchronized Sector get(long id) {
		initalizeFromDb();

		return sectors.get(id);
	}

	public synchronized Collection<Sector> getAll() {
		initalizeFromDb();

		// The map's values view, in insertion order, since the map is a LinkedHashMap.
		return sectors.values();
	}

	public void setSectors(List<Sector> items) {
		SectorDao dao = DaoManager.getInstance(null).getSectorDao();
		List<at.torlabex.android.dao.Sector> convertedItems = Lists.newArrayListWithCapacity(items.size());

		// The cache and the table are both cleared before inserting, so ids absent from items
		// disappear from both.
		sectors.clear();
		dao.deleteAll();

		for (Sector item : items) {
			sectors.put(item.getId(), item);
			convertedItems.add(convertToDatabaseModel(item));
		}

		dao.insertInTx(convertedItems);
	}

	private at.torlabex.android.dao.Sector convertToDatabaseModel(Sector sector) {
		return new at.torlabex.android.dao.Sector(sector.getId(), sector.getName(), sector.getSlug());
	}

	private Sector convertToRemotingModel(at.torlabex.android.dao.Sector sector) {
		return new Sector(sector.getId(), sector.getName(), sector.getSlug());
	}

	private void initalizeFromDb() {
		// If the table is also empty, the map stays empty and every later read queries the
		// database again.
		if (sectors.size() <= 0) {
			List<at.torlabex.android.dao.Sector> items = daoManager.getSectorDao().queryBuilder().build().list();

			for (at.torlabex.android.dao.Sector item : items) {
				sectors.put(item.getId(), convertToRemotingModel(item));
			}
		}
	}
}
