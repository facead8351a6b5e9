/*
 * A started service that owns one SQLite database with a messages table and a media table. Each
 * row keeps the uuid as primary key, the sending status and the whole object as JSON, so saving
 * the same uuid again replaces the row. Other code reaches it through the static instance, which
 * is set once the database is open and cleared on destroy. Unsent means status 0. Loaders and
 * counters post their results on the EventBus instead of returning them, and they run the query on
 * the calling thread.
 */
package com.dorrono.ecsdk.ui.database;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.ui.events.ECDBCreatedUnsentMediaLoadEvent;
import com.dorrono.ecsdk.ui.events.ECDBCreatedUnsentMessagesLoadEvent;
import com.dorrono.ecsdk.ui.events.ECDBLoaderServiceEvent;
import com.dorrono.ecsdk.ui.events.ECDBUnsentCountEvent;
import com.dorrono.ecsdk.utils.ECUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps messages and media in SQLite, each row the whole object as JSON beside its uuid and
 * sending status. Loads are posted on the EventBus.
 */
public class ECDBLoaderService extends Service {
	/**
	 * Null before onCreate and after onDestroy; callers check isInstanceCreated first.
	 */
	private static ECDBLoaderService instance;
	/**
	 * Matches status 0 only, so rows at 3 (sending) or 1 (sent) are not counted as unsent.
	 */
	private static final String UNSENT = "status = ?";
	private SQLiteDatabase db;

	public static boolean isInstanceCreated() {
		return instance != null;
	}

	public static ECDBLoaderService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Version 1: the tables are created once in onCreate, and the empty onUpgrade leaves them
		// unchanged if the version number is raised.
		db = new SQLiteOpenHelper(this, "ecsdk.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE messages (uuid TEXT PRIMARY KEY, status INTEGER, date INTEGER, json TEXT)");
				db.execSQL("CREATE TABLE media (uuid TEXT PRIMARY KEY, status INTEGER, json TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		// Set only after the database is open, so no caller sees an instance whose db is null.
		instance = this;
		EventBus.getDefault().post(new ECDBLoaderServiceEvent(true));
	}

	@Override
	public void onDestroy() {
		instance = null;
		db.close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void saveMessages(List<ECEventBaseData> messages, boolean sent) {
		for (ECEventBaseData message : messages) {
			// sent forces status 1; otherwise the message keeps its own status, for example 0 for
			// a new one.
			if (sent) {
				message.sendingStatus = 1;
			}
			ContentValues values = new ContentValues();
			values.put("uuid", message.uuid);
			values.put("status", message.sendingStatus);
			// A missing date is stored as 0, so it sorts as the oldest.
			values.put("date", message.date == null ? 0 : message.date.getTime());
			values.put("json", ECUtils.storeGson.toJson(message));
			// CONFLICT_REPLACE overwrites a row with the same uuid, so saving again updates status
			// and JSON instead of adding a duplicate.
			db.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	public void saveMedia(ECMediaData media) {
		ContentValues values = new ContentValues();
		values.put("uuid", media.uuid);
		values.put("status", media.sendingStatus);
		values.put("json", ECUtils.storeGson.toJson(media));
		db.insertWithOnConflict("media", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public List<ECEventBaseData> getMessages() {
		// Newest first by the date column.
		return load("messages", null, null, "date DESC", ECEventBaseData.class);
	}

	public void getUnSentCreatedMessages() {
		// Oldest first, so unsent messages come out in creation order.
		EventBus.getDefault().post(new ECDBCreatedUnsentMessagesLoadEvent(load("messages", UNSENT, new String[]{"0"}, "date", ECEventBaseData.class)));
	}

	public void getUnSentMedia() {
		EventBus.getDefault().post(new ECDBCreatedUnsentMediaLoadEvent(load("media", UNSENT, new String[]{"0"}, null, ECMediaData.class)));
	}

	public void getUnSentCreatedMessagesCount() {
		// queryNumEntries counts matching rows; media false marks the count as messages.
		EventBus.getDefault().post(new ECDBUnsentCountEvent(false, DatabaseUtils.queryNumEntries(db, "messages", UNSENT, new String[]{"0"})));
	}

	public void getUnSentMediaCount() {
		EventBus.getDefault().post(new ECDBUnsentCountEvent(true, DatabaseUtils.queryNumEntries(db, "media", UNSENT, new String[]{"0"})));
	}

	private <T> List<T> load(String table, String selection, String[] args, String order, Class<T> type) {
		List<T> rows = new ArrayList<>();
		// Only the json column is read. The cursor is closed even if a row fails to parse, and
		// that exception reaches the caller.
		try (Cursor cursor = db.query(table, new String[]{"json"}, selection, args, null, null, order)) {
			while (cursor.moveToNext()) {
				rows.add(ECUtils.storeGson.fromJson(cursor.getString(0), type));
			}
		}
		return rows;
	}
}
