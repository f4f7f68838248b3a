/*
 * Maps Merchant entities to the MERCHANT table for greenDAO. The static helpers create and drop
 * the table, bindValues writes an entity into an insert or update statement, and the two
 * readEntity methods rebuild one from a cursor row. The Property ordinals 0 to 7 fix the column
 * order. That same order is used in the CREATE statement, as 1-based bind indexes and as cursor
 * offsets, so adding or moving a column means changing all four together. The _id column holds the
 * Long key.
 */
package at.torlabex.android.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table MERCHANT.
 */
public class MerchantDao extends AbstractDao<Merchant, Long> {

    public static final String TABLENAME = "MERCHANT";

    /**
     * Properties of entity Merchant.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Marked as the primary key. The column name _id is the one Android's CursorAdapter
         * requires.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Slug = new Property(2, String.class, "slug", false, "SLUG");
        public final static Property LogoPrefix = new Property(3, String.class, "logoPrefix", false, "LOGO_PREFIX");
        /**
         * Stored as a plain INTEGER, with no foreign key in the CREATE statement.
         */
        public final static Property PrimarySector = new Property(4, Long.class, "primarySector", false, "PRIMARY_SECTOR");
        public final static Property LogoSize25 = new Property(5, String.class, "logoSize25", false, "LOGO_SIZE25");
        public final static Property LogoSize50 = new Property(6, String.class, "logoSize50", false, "LOGO_SIZE50");
        public final static Property LogoSize100 = new Property(7, String.class, "logoSize100", false, "LOGO_SIZE100");
    };


    public MerchantDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating the table when it already exists makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MERCHANT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'SLUG' TEXT," + // 2: slug
                "'LOGO_PREFIX' TEXT," + // 3: logoPrefix
                "'PRIMARY_SECTOR' INTEGER," + // 4: primarySector
                "'LOGO_SIZE25' TEXT," + // 5: logoSize25
                "'LOGO_SIZE50' TEXT," + // 6: logoSize50
                "'LOGO_SIZE100' TEXT);"); // 7: logoSize100
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MERCHANT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Merchant entity) {
        // The statement is reused for each entity, so its bindings are cleared first. A null field
        // is then skipped and stays NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // The bind index is the Property ordinal plus 1: id, ordinal 0, binds at index 1, and
            // logoSize100, ordinal 7, binds at index 8.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String slug = entity.getSlug();
        if (slug != null) {
            stmt.bindString(3, slug);
        }

        String logoPrefix = entity.getLogoPrefix();
        if (logoPrefix != null) {
            stmt.bindString(4, logoPrefix);
        }

        Long primarySector = entity.getPrimarySector();
        if (primarySector != null) {
            stmt.bindLong(5, primarySector);
        }

        String logoSize25 = entity.getLogoSize25();
        if (logoSize25 != null) {
            stmt.bindString(6, logoSize25);
        }

        String logoSize50 = entity.getLogoSize50();
        if (logoSize50 != null) {
            stmt.bindString(7, logoSize50);
        }

        String logoSize100 = entity.getLogoSize100();
        if (logoSize100 != null) {
            stmt.bindString(8, logoSize100);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor. It is 0 for a plain query,
        // and a joined query can place the columns further right.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Merchant readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getLong on a NULL column gives 0
        // rather than null.
        Merchant entity = new Merchant( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // slug
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // logoPrefix
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // primarySector
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // logoSize25
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // logoSize50
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // logoSize100
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Merchant entity, int offset) {
        // Refreshes an existing entity in place, reading the same column order as the constructor
        // form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSlug(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLogoPrefix(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPrimarySector(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setLogoSize25(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLogoSize50(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLogoSize100(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Merchant entity, long rowId) {
        // After an insert, the new SQLite rowid becomes the entity's id, so a merchant saved
        // without an id gets its key here.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Merchant entity) {
        if(entity != null) {
            // A null entity gives a null key rather than an exception.
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
