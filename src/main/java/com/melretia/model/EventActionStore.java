/*
 * Keeps event-action protobuf messages in the "evpb" table. Each row is keyed by the MD5 hex of
 * the message's serialized bytes, so messages with equal bytes share one row. createTable builds
 * the schema from the EventColumn constants, and storeEventActions inserts a row only when its
 * hash is absent, returning the hash either way. loadEventActions returns the caller's own events
 * first, then stored rows picked by anchor value according to the session type, skipping any hash
 * already returned. seedDefaults writes a fixed set of default events through storeEventActions.
 */
package com.melretia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.evvivio.util.SessionUtil;
import com.melretia.DebugUtils;
import com.melretia.pb.PB;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventActionStore {
	private static final String TAG = EventActionStore.class.getSimpleName();
	
	/**
	 * Declaration order fixes the column order of the CREATE TABLE statement; toString returns the
	 * bare column name so constants can be joined straight into SQL text.
	 */
	enum EventColumn {

		ID_MD5("_id", "string primary key"),
		OPID("opid","integer"),
		ANCHOR("a", "integer"),		
		TIME_STAMP("ts","integer"),
		PBF_BLOB("blb","BLOB"),
			;

		String columnName;
		String columnType;

		EventColumn(String columnName, String type) {
			this.columnName = columnName;
			columnType = type;
		}

		@Override
		public String toString() {
			return columnName;
		}
	}

	/**
	 * Emits one "name type" pair per constant, e.g. "CREATE TABLE evpb (_id string primary
	 * key,opid integer,a integer,ts integer,blb BLOB);".
	 */
	public void createTable(SQLiteDatabase db) {
		Log.d(TAG, "");
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		sb.append("evpb");
		sb.append(" (");
		// lb is true only for the first column, which keeps the comma off the front of the list.
		boolean lb = true;
		for(EventColumn p : EventColumn.values()) {
			if(!lb) {
				sb.append(',');	
			} 
			lb = false;
			sb.append(p.columnName);
			sb.append(' ');
			sb.append(p.columnType);		
		}
		sb.append(");");
		db.execSQL(sb.toString());
	}

	/**
	 * The body is empty, so an upgrade leaves the evpb table as it is for every version pair.
	 */
	public void migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The hash is both the row key and the return value. When the row already exists it is left
	 * untouched and its stored timestamp keeps the time of the first insert.
	 */
	public String storeEventActions(SQLiteDatabase db,
			PB.EventActionsPb pb) {
				
		byte[] longs = pb.toByteArray();
		String hex = SessionUtil.md5Hex(longs);
		
		if(!containsHash(db, hex)) {
			ContentValues values = new ContentValues();
			values.put(EventColumn.ID_MD5.columnName, hex);			
			DebugUtils.assertWithMessage(
					pb.hasOpId(), 
					"missing opid");
			DebugUtils.assertWithMessage(
					pb.hasAnchor(),
					"missing anchor");
			values.put(EventColumn.ANCHOR.columnName, pb.getAnchor());			
			values.put(EventColumn.OPID.columnName, pb.getOpId());
			values.put(EventColumn.PBF_BLOB.columnName, longs);
			long now = System.currentTimeMillis();
			values.put(EventColumn.TIME_STAMP.columnName, now);
			
			// CONFLICT_REPLACE only matters if a row with this key appears between containsHash
			// and the insert; a negative row id means the insert failed, and the message is
			// logged.
			long rowId = db.insertWithOnConflict("evpb", 
					null, values, SQLiteDatabase.CONFLICT_REPLACE);
			if(rowId < 0) {
				DebugUtils.logCrashFormat("%s", pb);
			}
		}
		return hex;
	}
	/**
	 * With "limit 1" the cursor yields at most one row, so the loop turns true exactly when a row
	 * with this hash exists.
	 */
	private boolean containsHash(SQLiteDatabase db, String hex) {
		String query = "select 1 from evpb where "+
				EventColumn.ID_MD5.columnName+"='"+hex+"' limit 1;";
		Cursor rawQuery = db.rawQuery(query, null);
		boolean hasNext = false;
		while (rawQuery.moveToNext()) {
			hasNext = true;
		}
		rawQuery.close();
		return hasNext;
	}
	
	
	final static String blobByHashQuery = "select "
			+ EventColumn.PBF_BLOB.columnName + " from evpb"
			+ " where "
			+ EventColumn.ID_MD5.columnName
			+ "=? ;";

	private static final String allEventsQuery = "select p."+ EventColumn.ID_MD5.columnName+", "+ EventColumn.PBF_BLOB.columnName+" from evpb;";

	
	/**
	 * Returns wrappers for the given events followed by the stored events whose
	 * anchor fits the session type.
	 */
	public List<EventActionsWrapper> loadEventActions(SQLiteDatabase db, 
			List<PB.EventActionsPb> applicationLevelEvents, 
			SessionModel spbw, boolean includeNoEvents) {
		
		// Holds every hash already placed in wrappers, so a stored row matching a caller-supplied
		// event, or a repeated hash, is added at most once.
		Set<String> addedEventMd5 = new HashSet<String>();
		List<EventActionsWrapper> wrappers = new ArrayList<EventActionsWrapper>();
		StringBuilder query = new StringBuilder("select ").append(EventColumn.ID_MD5.columnName);
		
		// With caller events the select list becomes e.g. _id,_id in ("h1","h2") as enabled,blb;
		// with none or null it is _id,0 as enabled,blb.
		if(applicationLevelEvents != null && applicationLevelEvents.size() > 0) {
			query.append(",")
					.append(EventColumn.ID_MD5.columnName)
					.append(" in (");
			
			boolean first = true;
			for(PB.EventActionsPb eap : applicationLevelEvents) {
				EventActionsWrapper w = new EventActionsWrapper(eap);
					wrappers.add(w);
					addedEventMd5.add(w.getContentHash());
					if(!first) {
						query.append(",");
					}
					query.append("\"").append(w.getContentHash()).append("\"");
					first = false;
			}
			query.append(") as enabled");
		}  else {
			query.append(",0 as enabled");
		}
		query
				.append(",")
				.append(EventColumn.PBF_BLOB.columnName);
		query.append(" from ").append("evpb")
				.append(" where ");
		
		// The first two branches give anchor 1 for st_from_time and st_stopwatch, so those types
		// never reach the switch; st_interval matches anchors 5, 1 or 9, and st_yearly and
		// st_to_time match anchor 9.
		if(spbw.getSessionType().equals("st_from_time")) {
			query.append(EventColumn.ANCHOR.columnName)
					.append("=").append(1);
		} else if(spbw.getSessionType().equals("st_stopwatch")) {
		
			query.append(EventColumn.ANCHOR.columnName)
					.append("=").append(1);
		} else {
			switch(spbw.getSessionType()) {
			case "st_interval":
				query.append(EventColumn.ANCHOR.columnName)
						.append("=")
						.append(5);
				query.append(" or ");
				query.append(EventColumn.ANCHOR.columnName)
						.append("=").append(1);				
				query.append(" or ");
				query.append(EventColumn.ANCHOR.columnName)
						.append("=").append(9);
				break;
			case "st_stopwatch":				
				
			case "st_yearly":
			case "st_to_time":			
				query.append(EventColumn.ANCHOR.columnName)
				.append("=").append(9);
				break;
			case "st_from_time":
				DebugUtils.logCrashFormat("todo");
				break;
			}
		}
		query.append(";");
		String queryStr = query.toString();
		Cursor queryForEvents = db.rawQuery(queryStr , null);
		while (queryForEvents.moveToNext()) {
			 int idd = queryForEvents.getColumnIndex(EventColumn.ID_MD5.columnName);
			 int idb = queryForEvents.getColumnIndex(EventColumn.PBF_BLOB.columnName);
			 
			 String hash = queryForEvents.getString(idd);
			 // Rows whose hash the caller already supplied, or that were added earlier in this
			 // loop, are skipped before their blob is parsed.
			 if(addedEventMd5.contains(hash)) continue;
			 
			byte[] blob = queryForEvents.getBlob(idb);
			try {
				EventActionsWrapper eaw = new EventActionsWrapper(PB.EventActionsPb.parseFrom(blob), hash);
				// When includeNoEvents is false, stored events with anchor 9 and a zero delta are
				// left out.
				if(!includeNoEvents && eaw.getAnchor() == 9 && eaw.getDeltaFromAnchor() == 0) {
					continue;
				}
				wrappers.add(eaw);
				addedEventMd5.add(hash);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
		
		
		queryForEvents.close();				
		return wrappers;
	}

	
	/**
	 * Because storeEventActions skips hashes already present, running this again on the same
	 * database adds no rows for messages that serialize to the same bytes.
	 */
	public void seedDefaults(SQLiteDatabase db) {

		// default alerts //
		PB.EventActionsPb.Builder builder = EventActionsWrapper.newBaseBuilder();		
		// Each entry clones the base builder, so setting the delta on the clone leaves the base
		// unchanged for the next entry; the seven entries differ only in delta.
		storeEventActions(db, 	builder.clone().setDeltaFromAnchor(-10000L).build());
		storeEventActions(db,	builder.clone().setDeltaFromAnchor(-30000L).build());
		storeEventActions(db, builder.clone().setDeltaFromAnchor(-60000L).build());
		storeEventActions(db,	builder.clone().setDeltaFromAnchor(-120000L).build());
		storeEventActions(db, builder.clone().setDeltaFromAnchor(-300000L).build());
		storeEventActions(db, builder.clone().setDeltaFromAnchor(-600000L).build());
		storeEventActions(db, builder.clone().setDeltaFromAnchor(-900000L).build());		
		storeEventActions(db,EventActionsWrapper.newDateTimeAnchorBuilder().build());

		// default starts //
		storeEventActions(db,	EventActionsWrapper.newStartBuilder().setDeltaFromAnchor(60000L).build());

		// mid events
		storeEventActions(db, EventActionsWrapper.newDeltaBuilder(50).build());
				
		storeEventActions(db, EventActionsWrapper.newDefaultAlertBuilder().build());
		
		storeEventActions(db, EventActionsWrapper.newDefaultStartBuilder().build());
		
		
	}



	
}
