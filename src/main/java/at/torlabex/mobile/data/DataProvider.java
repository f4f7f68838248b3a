/*
 * Keeps coupons and their coupon codes in a local SQLite database and exposes both tables through
 * a content provider, whose authority is read from a string resource. onCreate opens the database
 * into a static field and builds the static UriMatcher. query, insert, update and delete map each
 * URI to a table, add an _id filter for single-row URIs, and notify observers. The static helpers
 * write through the ContentResolver, mostly on AsyncTask threads, except processCoupons, which
 * writes to the static database handle directly inside one transaction and so needs onCreate to
 * have run first.
 */
package at.torlabex.mobile.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import at.torlabex.mobile.R;
import at.torlabex.mobile.model.CouponCodeDataSet;
import at.torlabex.mobile.model.CouponDataSet;
import at.torlabex.mobile.model.gson.Balance;
import at.torlabex.mobile.model.gson.Coupon;
import at.torlabex.mobile.model.gson.CouponCodeTiny;
import at.torlabex.mobile.model.gson.Transaction;
import at.torlabex.mobile.model.gson.UserCoupon;
import at.torlabex.mobile.util.App;

import java.util.ArrayList;
import java.util.List;

public class DataProvider extends ContentProvider {
	
    /**
     * All instances and static helpers share this matcher. It stays null until setUriMatcher runs,
     * and the query, getType, insert, update and delete switches all match against it.
     */
    static UriMatcher uriMatcher;
    static final int COUPONS = 1;
    static final int COUPON_ID = 2;
    static final int COUPON_CODES = 3;
    static final int COUPON_CODE_ID = 4;
    /**
     * couponCodeUid values for transactions without a coupon code are built from this prefix plus
     * the transaction id.
     */
    private static final String PREFIX_INVITATION = "invitation_";
   
    /**
     * onCreate sets this handle. The CRUD methods and processCoupons read it, so none of them can
     * work before the provider has been created.
     */
    private static SQLiteDatabase db;  

    /**
     * The authority is filled on the first setUriMatcher call; getType also uses it to build MIME
     * types.
     */
    public static String PROVIDER_NAME;

    private static final String TAG = DataProvider.class.getSimpleName();
    
    public static void setUriMatcher (Context context) {
    	// The matcher is built only once, so later calls with another context keep the first
    	// authority.
    	if (uriMatcher == null){
    		PROVIDER_NAME = context.getString(R.string.contentProvider_authorities);
    		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    		// '#' matches a numeric segment, so coupons/12 maps to COUPON_ID while coupons/abc
    		// matches nothing.
    		uriMatcher.addURI(PROVIDER_NAME, "coupons", COUPONS);
    	    uriMatcher.addURI(PROVIDER_NAME, "coupons/#", COUPON_ID);
    	    uriMatcher.addURI(PROVIDER_NAME, "couponCodes", COUPON_CODES);
    	    uriMatcher.addURI(PROVIDER_NAME, "couponCodes/#", COUPON_CODE_ID);
    	}
    }

    public interface Callback {
    	void datasetChanged();
    }
    
    @Override
    public boolean onCreate() {    
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        /**
         * Create a write able database which will trigger its 
         * creation if it doesn't already exist.
         */
        db = dbHelper.getWritableDatabase();
        setUriMatcher(context);
        // onCreate reports success only when a database handle was obtained.
        return (db == null)? false:true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        switch (uriMatcher.match(uri)) { 
        case COUPONS: 
            qb.setTables("coupons");
            break; 
        case COUPON_ID: 
            qb.setTables("coupons");
            // concatenateWhere joins the caller's clause and the id clause with AND, each in
            // parentheses, and the id from the path is appended as the last argument. For example,
            // coupons/7 with selection couponStatus=? and args {2} queries both clauses with args
            // {2, 7}.
            selection = DatabaseUtils.concatenateWhere(selection, CouponDataSet._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(
                    selectionArgs, new String[] {uri.getPathSegments().get(1)});
            break; 
            
        case COUPON_CODES: 
            // The list form joins each code to its coupon, and the outer join keeps codes that
            // have no coupon row, with null coupon columns. Columns present in both tables must be
            // qualified, as getActivatedCouponCount does with couponCodes._id.
            qb.setTables("couponCodes LEFT OUTER JOIN coupons ON couponCodes.couponUid = coupons.couponUid");
            break; 
        case COUPON_CODE_ID: 
            // The single-code form reads couponCodes alone, without the join.
            qb.setTables("couponCodes");
            selection = DatabaseUtils.concatenateWhere(selection, CouponCodeDataSet._ID + "=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(
                    selectionArgs, new String[] {uri.getPathSegments().get(1)});
            break; 
            
        default: 
            throw new IllegalArgumentException("Unknown URI " + uri); 
        } 

        Cursor c = qb.query(db,     projection,  selection, selectionArgs, 
                            null, null, sortOrder);
        
        /**
         * register to watch a content URI for changes
         */
        c.setNotificationUri(getContext().getContentResolver(), uri);
        
        return c; 
    }

    @Override 
    public String getType(Uri uri) {
    	String result = null;
        switch (uriMatcher.match(uri)){    	 
	        case COUPONS: 
	            // The subtype is the authority directly followed by the table name, with no
	            // separator.
	            result ="vnd.android.cursor.dir/" + PROVIDER_NAME + "coupons";
	            break; 
	        case COUPON_ID:                 
	            result = "vnd.android.cursor.item/" + PROVIDER_NAME + "coupons";            	
	            break; 
	            
	        case COUPON_CODES: 
	            result = "vnd.android.cursor.dir/" + PROVIDER_NAME + "couponCodes";
	            break; 
	        case COUPON_CODE_ID:                 
	            result = "vnd.android.cursor.item/" + PROVIDER_NAME + "couponCodes";
	            break;          
	            
	        default: 
	            throw new IllegalArgumentException("Unsupported URI: " + uri); 
        } 
        return result;        
    } 
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID;
        
        // List and single-row URIs insert the same way. Any id in the URI is ignored, and the row
        // id comes from SQLite.
        switch (uriMatcher.match(uri)){    	 
	        case COUPONS: 
	        case COUPON_ID: 
	            // With CONFLICT_REPLACE, a row that collides on a unique key is deleted and the
	            // new values are inserted in its place.
	            rowID = db.insertWithOnConflict(
	                    "coupons", 
	                    "", 
	                    values, SQLiteDatabase.CONFLICT_REPLACE);
	            
	            //---if added successfully---
	            if (rowID>0){
	                // Observers are notified on a row URI built from the coupons content URI, not
	                // on the URI passed in.
	                Uri _uri = ContentUris.withAppendedId(CouponDataSet.CONTENT_URI, rowID);
	                getContext().getContentResolver().notifyChange(_uri, null);
	                return _uri;
	            }
	            break;
	        
	        case COUPON_CODES: 
	        case COUPON_CODE_ID: 
	        
	            rowID = db.insertWithOnConflict(
	                    "couponCodes", 
	                    "", 
	                    values, SQLiteDatabase.CONFLICT_REPLACE);
	            
	            //---if added successfully---
	            if (rowID>0){
	                Uri _uri = ContentUris.withAppendedId(CouponCodeDataSet.CONTENT_URI, rowID);
	                getContext().getContentResolver().notifyChange(_uri, null);
	                return _uri;
	            }            
	            break;
	        
        }        
        // This is reached for an unmatched URI, or when the insert yields no positive row id, such
        // as the -1 SQLite returns on error.
        throw new SQLException("Failed to add a record into " + uri);
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count=0;
         
        // A null selection removes every row of the table; clearDatabase relies on this.
        switch (uriMatcher.match(uri)){
        case COUPONS:
            count = db.delete(
            		"coupons", 
                    selection, 
                    selectionArgs);
            break;
            
        case COUPON_ID:
            String id = uri.getPathSegments().get(1);
            count = db.delete(
            		"coupons", 
            		DatabaseUtils.concatenateWhere(selection, CouponDataSet._ID + " = ?"), 
                    DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id}));
            break;            
        
        case COUPON_CODES:
            count = db.delete(
                    "couponCodes", 
                    selection, 
                    selectionArgs);
            break;
            
        case COUPON_CODE_ID:
            String couponCodeId = uri.getPathSegments().get(1);
            count = db.delete(
            		"couponCodes", 
                    DatabaseUtils.concatenateWhere(selection, CouponCodeDataSet._ID + " = ?"), 
                    DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {couponCodeId}));
            break;            
            
        default: 
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Observers of the URI are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, 
                      String[] selectionArgs) {
         
        int count = 0;
         
        switch (uriMatcher.match(uri)){
	        case COUPONS:
	            count = db.update(
	            		"coupons", 
	                    values, 
	                    selection, 
	                    selectionArgs);
	            break;
	        case COUPON_ID:
	        	String id = uri.getPathSegments().get(1);
	            count =  db.update(
	            		"coupons",
	                    values, 
	                    DatabaseUtils.concatenateWhere(selection, CouponDataSet._ID + " = ?"), 
	                    DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {id}));
	            break;
	            
	        case COUPON_CODES:        	
	            count = db.update(
	            		"couponCodes", 
	                    values, 
	                    selection,
	                    selectionArgs);
	            break;
	        case COUPON_CODE_ID:
	        	String couponCodeId = uri.getPathSegments().get(1);
	            count = db.update(
	            		"couponCodes", 
	                    values, 
	                    DatabaseUtils.concatenateWhere(selection, CouponCodeDataSet._ID + " = ?"), 
	                    DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {couponCodeId}));
	            break;
	            
	        default: 
	            throw new IllegalArgumentException(
	                    "Unknown URI " + uri );
        }         
        // The notification fires even when no row matched, so an update-then-insert helper
        // notifies twice for a new row.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    /**
     * In a background task, activated coupons are skipped entirely. Any other coupon is first
     * updated by couponUid, and it is inserted only when no row matched and isCouponToDisplay is
     * true. A coupon not meant for display is therefore updated if it is already stored but never
     * added. The update and the insert pass different flags to getContentValues.
     */
    public static void insertOrUpdateCouponDataSet(final Context context, final Coupon coupon) {
    	
    	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				CouponDataSet couponDs = new CouponDataSet(coupon);
				
				String where = null;
				String[] whereArgs = null;
				where = "couponUid=?";
				whereArgs = new String[] {coupon.getUid()};
				
				if (!coupon.isActivated()) { //don't insert activated coupons
					int updatedAmount = context.getContentResolver().update(CouponDataSet.CONTENT_URI, 
							couponDs.getContentValues(false), where, whereArgs);
					
					// if the update didn't affect any coupons (because it was not yet stored in the database) Insert.
					if (updatedAmount == 0 && coupon.isCouponToDisplay())
						context.getContentResolver().insert(CouponDataSet.CONTENT_URI, 
								couponDs.getContentValues(true));
			    }
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}    		
    	};

    	// execute returns at once, and callers get no signal when the write finishes.
    	asyncTask.execute();
    	
    }

    /**
     * Upserts every code of the coupon in one background task: each code is updated by
     * couponCodeUid and inserted when zero rows changed. Each row is written with the parent
     * coupon's uid. When the coupon has no codes, no task is started.
     */
    public static void insertOrUpdateCouponCodeDataSet(final Context context, final Coupon coupon) {
    	final ArrayList<CouponCodeTiny> couponCodes = coupon.getCouponCodes();
    	if (couponCodes == null || couponCodes.size() == 0) return;

    	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
		    	for (CouponCodeTiny ccTiny : couponCodes) {
					CouponCodeDataSet couponCodeDs = new CouponCodeDataSet(ccTiny, coupon, null);
					
					String where = null;
					String[] whereArgs = null;
					where = "couponCodeUid=?";
					whereArgs = new String[] {ccTiny.getId()};
					
					int updatedAmount = context.getContentResolver().update(CouponCodeDataSet.CONTENT_URI, 
							couponCodeDs.getContentValues(coupon.getUid(), false), where, whereArgs);
					
					// if the update didn't affect any coupons (because it was not yet stored in the database) Insert.
					if (updatedAmount == 0) {
						context.getContentResolver().insert(CouponCodeDataSet.CONTENT_URI, 
								couponCodeDs.getContentValues(coupon.getUid(), true));
					}
				}
		    	
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}    		
    	};

    	asyncTask.execute();

    }

    
    
    /**
     * Returns a cursor with one row per code of the given coupon, carrying _id, transactionStatus
     * and couponCodeUid. The query goes through the joined list URI, so _id and couponUid are
     * qualified with the table name.
     */
    public static Cursor getActivatedCouponCount(Context context, String couponUID) {
    	String[] projection = {"couponCodes._id AS _id",
    			"transactionStatus", "couponCodeUid"};
    	String[] selectionArgs = {couponUID};
    	
    	return context.getContentResolver().query(CouponCodeDataSet.CONTENT_URI, projection,
    			"couponCodes.couponUid=?", selectionArgs, null);
    }
  

    /**
     * This is the single-code form of the upsert above; a null code makes the task do nothing.
     */
    public static void insertOrUpdateCouponCodeDataSet(final Context context, final Coupon coupon, final CouponCodeTiny ccTiny) {
    	
    	AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
		    	if (ccTiny != null) {
					CouponCodeDataSet couponCodeDs = new CouponCodeDataSet(ccTiny, coupon, null);
					
					String where = null;
					String[] whereArgs = null;
					where = "couponCodeUid=?";
					whereArgs = new String[] {ccTiny.getId()};
					
					int updatedAmount = context.getContentResolver().update(CouponCodeDataSet.CONTENT_URI, 
							couponCodeDs.getContentValues(coupon.getUid(), false), where, whereArgs);
					
					// if the update didn't affect any coupons (because it was not yet stored in the database) Insert.
					if (updatedAmount == 0) {
						context.getContentResolver().insert(CouponCodeDataSet.CONTENT_URI, 
								couponCodeDs.getContentValues(coupon.getUid(), true));
					}
				}
		    	
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}    		
    	};

    	asyncTask.execute();
    	
    }
    
	/**
	 * The status is stored as its enum ordinal, so reordering CouponStatus constants changes what
	 * stored rows mean. Unlike the AsyncTask helpers, this runs on the caller's thread.
	 */
	public static void updateCouponStatus(Context context, String couponId, CouponDataSet.CouponStatus couponStatus) {
		ContentValues values = new ContentValues();
		values.put("couponStatus", couponStatus.ordinal());

		String where = null;
		String[] whereArgs = null;
		if (couponId != null) { // if couponId is null update all coupons		
			where = "couponUid=?";
			whereArgs = new String[] {couponId};		
		}
		
		context.getContentResolver().update(CouponDataSet.CONTENT_URI, values, where, whereArgs);
    }    

	/**
	 * TransactionStatus is stored as its ordinal in the same way, and the update runs
	 * synchronously on the caller's thread.
	 */
	public static void updateTransactionStatus(Context context, String couponCodeId, CouponCodeDataSet.TransactionStatus transactionStatus) {
		ContentValues values = new ContentValues();
		values.put("transactionStatus", transactionStatus.ordinal());

		String where = null;
		String[] whereArgs = null;
		if (couponCodeId != null) { // if couponCodeId is null update all couponCodes		
			where = "couponCodeUid=?";
			whereArgs = new String[] {couponCodeId};		
		}
		
		context.getContentResolver().update(CouponCodeDataSet.CONTENT_URI, values, where, whereArgs);
    }
    
	/**
	 * Applies server transactions and balances to couponCodes rows in one background task, then
	 * calls callback on the main thread from onPostExecute. Each transaction writes its status,
	 * its JSON and its balance id. Balances then copy their JSON to every row whose balanceId
	 * matches, so they run after the transactions that set balanceId.
	 */
	public static void updateTransactionsAndBalances(final Context context, final List<Transaction> transactions, final List<Balance> balances, final Callback callback) {

		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				// Null entries in the transaction list are skipped.
				for (Transaction trans : transactions) {
					if (trans != null) {
						ContentValues values = new ContentValues();
						
						CouponCodeDataSet.TransactionStatus status = Transaction.getStatus(trans);
						values.put("transactionStatus", status.ordinal());
						values.put("jsonTransaction", App.getInstance().getGson().toJson(trans));
						values.put("balanceId", trans.getBalance());
						
						Log.d(TAG, "Updating transaction " + trans.getTransactiontype() + 
								" to " + values.get("transactionStatus"));
	
						// A transaction without a coupon code gets a built uid, so transaction id
						// 42 becomes invitation_42 and later syncs hit the same row.
						String uid = null;
						if (trans.getCouponCode() != null){
							uid = trans.getCouponCode();
						} else {
							uid = PREFIX_INVITATION + trans.getId();
						}					
						values.put("couponCodeUid", uid);
						
						String where = null;
						String[] whereArgs = null;
						where = "couponCodeUid=?";
						whereArgs = new String[] {uid};

						if (context != null) {
							// Transactions with a code only update an existing code row; when none
							// exists, nothing is inserted.
							if (trans.getCouponCode() != null) {							
								int updated = context.getContentResolver().update(CouponCodeDataSet.CONTENT_URI, values, where, whereArgs);
								Log.d(TAG, updated + " Updated couponCode " + uid + " to " + status);
							} else {					
								// create new row
								values.put("couponUid", uid);			
								// The built uid is also stored as couponUid. An insert follows
								// whenever the update count is not 1, such as 0 on the first sync.
								int updated = context.getContentResolver().update(CouponCodeDataSet.CONTENT_URI, values, where, whereArgs);
								if (updated != 1) {
									context.getContentResolver().insert(CouponCodeDataSet.CONTENT_URI, values);
									Log.d(TAG, "Inserting transaction " + trans.getTransactiontype() + " state " + 
											values.get("transactionStatus"));
								} else {
									Log.d(TAG, "Updated transaction " + trans.getTransactiontype() + " state " + 
											values.get("transactionStatus"));
								}
							}
						}
					}
				}
				
				// balanceId is matched against the balance id converted to a string.
				for (Balance balance : balances) {
					ContentValues values = new ContentValues();
					values.put("jsonBalance", App.getInstance().getGson().toJson(balance));
					
					String where = null;
					String[] whereArgs = null;
					where = "balanceId=?";
					whereArgs = new String[] {String.valueOf(balance.getId())};

					if (context != null) {
						context.getContentResolver().update(CouponCodeDataSet.CONTENT_URI, values, where, whereArgs);
					}
				}			

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (callback != null) {
					callback.datasetChanged();
				}
			}    		
    	};

    	asyncTask.execute();
	}
    
	/**
	 * Both deletes pass null selections, so every row of both tables is removed, and delete
	 * notifies each URI.
	 */
	public static void clearDatabase(Context context) {
		context.getContentResolver().delete(CouponCodeDataSet.CONTENT_URI, null, null);		
		context.getContentResolver().delete(CouponDataSet.CONTENT_URI, null, null);		
	}
	
	/**
	 * Bulk-writes the coupon list straight to the static database inside one transaction rather
	 * than through the resolver, so either every coupon and code is stored or none is. Each coupon
	 * gets a status and is written with CONFLICT_REPLACE. Its codes use CONFLICT_IGNORE, so a code
	 * that collides with a stored row leaves that row unchanged.
	 */
	public static void processCoupons (final ArrayList<Coupon> coupons) {
		
        //Now write it in the database
		db.beginTransaction();
		try {			
	        for (Coupon coupon : coupons) {
	        	CouponDataSet couponDs = new CouponDataSet(coupon);
	        	// Status is chosen in this order: activated; then not for display (HIDDEN when
	        	// redeemed at least once, else TOBEDELETED); then redeemed; then SEEN kept from
	        	// the stored row. Otherwise the status set by the CouponDataSet constructor
	        	// stands.
	        	if (coupon.isActivated()) {
	        		couponDs.setStatus(CouponDataSet.CouponStatus.ACTIVATED);
	        	} else if (!coupon.isCouponToDisplay()) {
	        		UserCoupon userCoupon = coupon.getUserCoupon();
	        		if (userCoupon != null && userCoupon.getRedeemed() > 0) {
	        			couponDs.setStatus(CouponDataSet.CouponStatus.HIDDEN);
	        		} else {
	        		couponDs.setStatus(CouponDataSet.CouponStatus.TOBEDELETED);
	        		}
	        	} else if (coupon.isRedeemed()) {
	        		couponDs.setStatus(CouponDataSet.CouponStatus.REDEEMED);
	        	} else if (DatabaseUtils.queryNumEntries(db, "coupons", "couponUid=? AND couponStatus=?",
	        			new String[] {coupon.getUid(), String.valueOf(CouponDataSet.CouponStatus.SEEN.ordinal())}) > 0) {
	        		// the replaced row keeps SEEN, else it would show as new again
	        		couponDs.setStatus(CouponDataSet.CouponStatus.SEEN);
	        	}
	        	
	        	//---add a new record in coupons and replace an existing one---
		        ContentValues values = couponDs.getContentValues(true);
	            // The replace must come after the SEEN lookup, because replacing first would
	            // discard the stored status the lookup reads.
	            db.insertWithOnConflict(
	            		"coupons", 
	                    null, 
	                    values, SQLiteDatabase.CONFLICT_REPLACE);
	            	            
				if (coupon.getCouponCodes() != null) { 
		            for (CouponCodeTiny ccTiny : coupon.getCouponCodes()) {
		            	CouponCodeDataSet couponCodeDs = new CouponCodeDataSet(ccTiny, coupon, null);		            	
			            db.insertWithOnConflict(
			            		"couponCodes", 
			                    null, 
			                    couponCodeDs.getContentValues(coupon.getUid(), true), SQLiteDatabase.CONFLICT_IGNORE);            	
		            }
		        }
		    }
	        // This method bypasses the provider methods, so it notifies both content URIs itself,
	        // which lets cursors registered in query refresh.
	        ContentResolver resolver = App.getInstance().getContentResolver();
	        resolver.notifyChange(CouponCodeDataSet.CONTENT_URI, null);
	        resolver.notifyChange(CouponDataSet.CONTENT_URI, null);
			db.setTransactionSuccessful();		        
		} finally {
			// endTransaction commits only if setTransactionSuccessful ran, so an exception rolls
			// back the whole batch.
			db.endTransaction();
		}

	}

}
