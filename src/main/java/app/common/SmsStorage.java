/*
 * Keeps SMS messages in a local SQLite table named sms4 and serves inserts, updates, deletes and
 * full reads of it. Each public request wraps its arguments in a Runnable task and queues it on
 * one static single-thread executor shared by all instances, so tasks run in submission order.
 * Each task opens its own SmsDatabase, does one operation and reports its outcome through an
 * SmsCallback, except when an insert cannot open the database. The fetch uses the callback passed
 * to fetchAllSms, while delete, update and insert use the one given to the constructor.
 */
package app.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.calllog.PhoneNormalizer;
import app.calllog.SmsCallback;
import logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// PERSISTANCE
public class SmsStorage {
	/**
	 * Names of the columns that updateSms may rewrite; each one maps to a single column of table
	 * sms4, and "message" maps to column "sms".
	 */
	public enum SmsField{
		bnr,
		date,
		message,
		result,
		direction
	};
	
	/**
	 * One stored or pending message; an id of -1 marks one not yet saved, and a null number is
	 * replaced with PhoneNormalizer.EMPTY.
	 */
	public static class SmsMessage {
		public enum ResultType {
			sendRequestSuccess(0),
			sendRequestFailed(1),
			sendResponseSuccess(2),
			sendResponseFailed(3),
			unknown(4),
			receiveSuccess(5);

			private final int code;
			ResultType(int code) {
				this.code = code;
			}
			/**
			 * Unlisted codes map to unknown, e.g. 7 gives unknown, so a stray stored value does
			 * not throw.
			 */
			public static ResultType fromCode(int code) {
				switch (code) {
					case 0: return sendRequestSuccess;
					case 1: return ResultType.sendRequestFailed;
					case 2: return sendResponseSuccess;
					case 3: return ResultType.sendResponseFailed;
					case 5: return receiveSuccess;

					default:
					case 4: return ResultType.unknown;
				}
			}
			public int getCode() { return code; }
		};
		public enum Direction {
			incomming(0),
			outgoing(1);
			private final int code;
			Direction(int code) {
				this.code = code;
			}
			/**
			 * Any code other than 0 gives outgoing, e.g. 2 reads as outgoing.
			 */
			public static Direction fromCode(int code) {
				switch (code) {
					case 0: return Direction.incomming;

					default:
					case 1: return Direction.outgoing;
				}
			}
			public int getCode() { return code; }
		};

		/**
		 * Row id in sms4, or -1 for a message not yet stored.
		 */
		public int id;
		public PhoneNormalizer phoneNumber;
		public Date date;
		public String body;
		public ResultType resultType;
		public Direction direction;

		public SmsMessage(int id, PhoneNormalizer phoneNumber, Date date, String body, ResultType resultType, Direction direction) {
			this.id=id;
			if (phoneNumber!=null)
				this.phoneNumber=phoneNumber;
			else
				this.phoneNumber=PhoneNormalizer.EMPTY;
			this.date=date;
			this.body=body;
			this.resultType=resultType;
			this.direction=direction;
		}
		/**
		 * Creates an unsaved message with id -1, the marker InsertSmsTask needs before it inserts.
		 */
		public SmsMessage(PhoneNormalizer phoneNumber, Date date, String body, ResultType resultType, Direction direction) {
			this.id=-1;
			this.date=date;
			this.body=body;
			this.resultType=resultType;
			this.direction=direction;

			if (phoneNumber!=null)
				this.phoneNumber=phoneNumber;
			else
				this.phoneNumber=PhoneNormalizer.EMPTY;
		}
	}

	/**
	 * Opens database SmsData at schema version 4 and creates or rebuilds table sms4.
	 */
	private class SmsDatabaseHelper extends SQLiteOpenHelper {
		private static final String CREATESMSTABLE="create table sms4 (_id integer primary key autoincrement, bnr text not null, date long not null, sms text not null, result integer not null, direction integer not null);";
		public SmsDatabaseHelper(Context ctx)
		{
			super(ctx,"SmsData",null,4);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATESMSTABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from 3 to 4 keeps data: it copies rows from the old table sms and sets
			// direction to 1, outgoing, on each.
			if (oldVersion==3 && newVersion==4) {
				try {
					db.execSQL(CREATESMSTABLE);
					db.execSQL("insert into sms4 (bnr, date, sms, result, direction) select bnr, date, sms, result, 1 from sms");
					db.execSQL("DROP TABLE IF EXISTS sms");
				}
				catch (Throwable e)
				{
					// If the copy fails the old data is dropped and an empty sms4 is created, so
					// the database still opens.
					Logger.error("mobilevoip","dbsupgrade",e);
					db.execSQL("DROP TABLE IF EXISTS sms");
					db.execSQL("DROP TABLE IF EXISTS sms4");
					db.execSQL(CREATESMSTABLE);
				}
			}
			else {
				// Any other version change drops both tables and starts empty.
				db.execSQL("DROP TABLE IF EXISTS sms");
				db.execSQL("DROP TABLE IF EXISTS sms4");
				onCreate(db);
			}
		}
	}
	
	/**
	 * Wraps one database handle; open must succeed before any query, and close releases the
	 * helper.
	 */
	private class SmsDatabase
	{
		private SQLiteDatabase database;
		private SmsDatabaseHelper dbHelper;
		private Context context;
		public SmsDatabase(Context context)
		{
			this.context=context;
		}
		public void close()
		{
			dbHelper.close();
		}
		/**
		 * Returns false instead of throwing when the database cannot be opened, so tasks can
		 * report a failure.
		 */
		public boolean open()
		{
			try {
				dbHelper=new SmsDatabaseHelper(context);
				database=dbHelper.getWritableDatabase();
				return true;
			} catch (Throwable e) {
				Logger.error("SmsStorage","Open Failed",e);
				return false;
			}
		}
		/**
		 * Returns the number of deleted rows, or 0 when an error is logged.
		 */
		public int deleteById(long id)
		{
			int deleted=0;
			try {
				deleted = database.delete("sms4", "_id="+id,null);
			} catch (Throwable t) {
				Logger.error("MobileVoip", "", t);
			}
			return deleted;
		}
		public int deleteByNumber(String number)
		{
			int deleted=0;
			try {
				// The number is bound as an argument and must equal the stored bnr text exactly.
				deleted = database.delete("sms4", "bnr=?",new String[]{number});
			} catch (Throwable t) {
				Logger.error("MobileVoip", "", t);
			}
			return deleted;
		}
		/**
		 * Returns rows newest first as SmsMessage objects, skipping rows with a null _id. On an
		 * error it logs and returns what it read so far, and the finally block closes the cursor
		 * either way.
		 */
		public ArrayList getAllSms() {
			Logger.debug("SMSSTORAGE","["+this.getClass().getName()+"] getAllSmsMessages() -> Query the database and the inbox / sent box for all messages");
	    this.context.getContentResolver();
	    ArrayList res = new ArrayList();
	    Cursor c = null;
	    int total = 0;
			try {
				// The first argument requests distinct rows; ordering by date desc puts the newest
				// message first.
				c = database.query(true, "sms4", new String[]{"_id", "bnr", "date", "sms", "result", "direction"}, null, null, null, null, "date desc", null);
				if (c != null && c.moveToFirst()) {

					// Column indexes are looked up once, before the loop over rows.
					int idIdx = c.getColumnIndex("_id");
					int bnrIdx = c.getColumnIndex("bnr");
					int dateIdx = c.getColumnIndex("date");
					int smsIdx = c.getColumnIndex("sms");
					int resultIdx = c.getColumnIndex("result");
					int directionIdx = c.getColumnIndex("direction");
					do {
						if (!c.isNull(idIdx)) {
							res.add(new SmsMessage(
									c.getInt(idIdx),
									new PhoneNormalizer(c.getString(bnrIdx)),
									new Date(c.getLong(dateIdx)),
									c.getString(smsIdx),
									SmsMessage.ResultType.fromCode(c.getInt(resultIdx)),
									SmsMessage.Direction.fromCode(c.getInt(directionIdx))
							));
							total++;
						}
					} while (c.moveToNext());
				}
				Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] getAllSmsMessages() -> Found: " + total + " messages in database (local)");
			} catch (Throwable t) {
				Logger.error("MobileVoip", "", t);
			} finally {
				if (c != null)
					c.close();
			}
	    return res;
		}

		/**
		 * Returns the new row id, or -1 when SQLiteDatabase.insert fails; bnr is stored as the
		 * getNumber text.
		 */
		public long insertSms(SmsMessage sms)
		{
			ContentValues values=new ContentValues();
			values.put("bnr",sms.phoneNumber.getNumber());
			values.put("date",sms.date.getTime());
			values.put("sms",sms.body);
			values.put("result",sms.resultType.getCode());
			values.put("direction",sms.direction.getCode());
			return database.insert("sms4",null,values);
		}
		/**
		 * Writes only the listed fields to the row with the message's id and returns true only
		 * when exactly one row changed; bnr is written in its normalized form.
		 */
		public boolean updateSms(SmsMessage sms,SmsField[] useFields) {
			ContentValues values=new ContentValues();
			for (SmsField field:useFields) {
				switch (field){
					case bnr:
						values.put("bnr",sms.phoneNumber.getNormalized());
						break;
					case date:
						values.put("date",sms.date.getTime());
						break;
					case message:
						values.put("sms",sms.body);
						break;
					case result: {
						values.put("result", sms.resultType.getCode());
						break;
					}
					case direction: {
						values.put("direction", sms.direction.getCode());
						break;
					}
				}
			}
			if (database.update("sms4",values,"_id="+sms.id,null)==1)
				return true;
			return false;
		}
	}

	private Context context;
	private SmsCallback callback;
	
	public SmsStorage(Context context,SmsCallback callback)
	{
		this.context=context;
		this.callback=callback;
	}

	// Requests run one at a time: each opens the database itself, and two at once lost a write
	// (the first two on a new database both created the table, or one writer locked the other out).
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * Each delete, fetch, update and insert runs on the storage's worker thread, one after the
	 * other. Results arrive through the callback on that thread, not on the caller's thread.
	 */
	public void deleteSmsById(Object owner,long Id) {
		SmsStorage.DeleteSmsTask action=new SmsStorage.DeleteSmsTask(context,owner,callback,Id);
		worker.execute(action);

	}

	/**
	 * Deletes every row whose stored bnr equals the number's getNumber text.
	 */
	public void deleteSmsByNumber(Object owner,PhoneNormalizer bnr) {
		Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> create DeleteSms()");
		SmsStorage.DeleteSmsTask action=new SmsStorage.DeleteSmsTask(context,owner,callback,bnr.getNumber());
		worker.execute(action);
	}

	/**
	 * Deletes by number when phoneNumber is set, else by id; each constructor sets one of them and
	 * leaves the other null.
	 */
	private class DeleteSmsTask implements Runnable {
		SmsCallback callback;
		Object owner;
		Long id;
		String phoneNumber;
		private Context context;

		public DeleteSmsTask(Context context, Object owner, SmsCallback callback, Long id) { this.context = context; this.owner = owner; this.callback = callback; this.phoneNumber = null; this.id = id; }
		public DeleteSmsTask(Context context,Object owner,SmsCallback callback,String phoneNumber)
		{ this.context = context; this.owner=owner; this.callback = callback; this.phoneNumber = phoneNumber; this.id = null; }
		@Override
		public void run() {
			int deleted;
			Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> dbsActions.Open()");
			SmsStorage.SmsDatabase dbsActions = new SmsStorage.SmsDatabase(context);

			if (dbsActions.open()) {
				if (phoneNumber != null)
					deleted = dbsActions.deleteByNumber(phoneNumber);
				else
					deleted = dbsActions.deleteById(id.longValue());
				// The callback gets the count of removed rows, or 0 when the database could not be
				// opened.
				callback.onSmsDeleted(owner, deleted);
				dbsActions.close();
			} else {
				callback.onSmsDeleted(owner, 0);
			}
		}
	}

	public void fetchAllSms(Object owner, SmsCallback callback)
	{
		Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] create GetAllSmsMessages() thread");
		SmsStorage.FetchAllSmsTask action=new SmsStorage.FetchAllSmsTask(context,owner,callback);
		worker.execute(action);
	}
	/**
	 * Reads all rows and passes the list to the callback, or null when the database cannot be
	 * opened, which ConversationManager treats as an empty list.
	 */
	private class FetchAllSmsTask implements Runnable {
		SmsCallback callback;
		Object owner;
		private Context context;
		public FetchAllSmsTask(Context context,Object owner,SmsCallback callback)
		{
			this.context = context;
			this.owner=owner;
			this.callback = callback;
		}
		@Override
		public void run() {
			Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> dbsActions.Open()");
			SmsStorage.SmsDatabase dbsActions = new SmsStorage.SmsDatabase(context);
			boolean opened = dbsActions.open();
			if (opened) {
				ArrayList smsArrayList = dbsActions.getAllSms();
				// Called on the worker thread before the database is closed.
				callback.onFetchSmsResult(owner,smsArrayList);
				dbsActions.close();
			}
			else
				callback.onFetchSmsResult(owner,null);
		}
	}

	public void updateSms(Object owner, SmsMessage sms, SmsStorage.SmsField[] fields) {
		Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] updateSms()");
		SmsStorage.UpdateSmsTask action=new SmsStorage.UpdateSmsTask(context,owner,callback,sms,fields);
		worker.execute(action);

	}
	private class UpdateSmsTask implements Runnable {
		SmsCallback callback;
		Object owner;
		SmsMessage message;
		SmsStorage.SmsField[] fields;
		private Context context;
		public UpdateSmsTask(Context context,Object owner,SmsCallback callback, SmsMessage message, SmsStorage.SmsField[] fields)
		{
			this.context = context;
			this.owner=owner;
			this.callback = callback;
			this.message = message;
			this.fields = fields;
		}
		@Override
		public void run() {
			// A message with a negative id has no stored row to match, so it fails without opening
			// the database.
			if (message.id<0) {
				Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> call mSmsStorageItf.ISmsStorageUpdateSmsResult");
				callback.onSmsUpdated(owner, false);
			}
			else {
				Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] run() -> call dbsActions.Open()");
				SmsStorage.SmsDatabase dbsActions = new SmsStorage.SmsDatabase(this.context);
				if (dbsActions.open()) {
					// An exception from the update is reported as false, and finally closes the
					// database on each path after a successful open.
					try {
						boolean res = dbsActions.updateSms(this.message, this.fields);
						callback.onSmsUpdated(owner, res);
					} catch (Throwable e) {
						Logger.error("mobilevoip", "updatesms", e);
						callback.onSmsUpdated(owner, false);
					} finally {
						dbsActions.close();
					}
				}
				else
					callback.onSmsUpdated(owner, false);
			}

		}
	}
	public void insertSms(Object owner, SmsMessage sms)
	{
		Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] insertSms()");
		SmsStorage.InsertSmsTask it=new SmsStorage.InsertSmsTask(context,owner,callback,sms);
		worker.execute(it);
	}
	private class InsertSmsTask implements Runnable {
		SmsCallback callback;
		Object owner;
		SmsMessage message;
		private Context context;
		public InsertSmsTask(Context context,Object owner,SmsCallback callback, SmsMessage message)
		{
			this.context=context;
			this.owner=owner;
			this.callback = callback;
			this.message = message;
		}

		@Override
		public void run() {
			Logger.debug("SMSSTORAGE", "["+this.getClass().getName()+"] InsertSms() -> call dbsActions.Open()");
			try {
				// only unsaved, non-incoming messages are inserted; anything else is reported as done
				if (message.id == -1 && (message.direction != SmsMessage.Direction.incomming)) {
					SmsStorage.SmsDatabase dbsActions = new SmsStorage.SmsDatabase(this.context);
					if (dbsActions.open()) {
						// SQLiteDatabase.insert returns -1 on failure, so success is id != -1, and
						// the id is passed along with it.
						long id = dbsActions.insertSms(this.message);
						callback.onSmsInserted(owner,id != -1,id);
					}
					dbsActions.close();
				}
				else {
					// Incoming or already stored messages are reported through onSmsUpdated with
					// true, not onSmsInserted.
					callback.onSmsUpdated(owner, true);
				}
			}
			catch (Throwable e) {
				// Any exception ends the task here after being logged.
				Logger.error("mobilevoip","insertsms",e);
			}
		}
	}
}
