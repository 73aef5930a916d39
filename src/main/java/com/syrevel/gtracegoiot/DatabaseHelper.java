/*
 * Keeps the app's local data in one SQLite database reached through a single shared helper: a
 * queue of events, messages, media transfer tasks with their media items, and a tree of captions
 * imported from text. Callers get the helper from getInstance, and each data method opens the
 * readable or writable database through that singleton. When the database isn't open, a method
 * returns its starting value instead, such as 0, -1, false, an empty list or an unfilled object.
 * Message dates are read as UTC text in yyyy-MM-dd HH:mm:ss form and reformatted to local time.
 * onCreate and onUpgrade build the same schema from the shared CREATE strings, and
 * importDescriptions turns a bracketed text format into parent and child rows through
 * insertDescription.
 */
package com.syrevel.gtracegoiot;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// DatabaseHelper, basicamente é especializada para o projeto
public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Single shared helper handed out by getInstance; the data methods reach the database through
	 * it rather than through this.
	 */
	private static DatabaseHelper instance = null;
	/**
	 * Path of the app's databases folder, set by the constructor; it is static, so the last helper
	 * constructed decides its value.
	 */
	private static String databaseDirectory = "";
	/** NR_TYPE of the fast-message catalogue: TcpClientTask imports it, the fast-message screen lists it. */
	public static final long TYPE_FAST_MESSAGE = 1;
	
	/**
	 * The CREATE strings are fields so onCreate and onUpgrade build identical tables; in every
	 * table DT_CAD defaults to CURRENT_TIMESTAMP, which SQLite fills with UTC text. A new event
	 * starts with ST_SENT 0.
	 */
	final String createEventsQueueSql =
				"CREATE TABLE events_queue (" +
				"SEQ_EVENT INTEGER PRIMARY KEY AUTOINCREMENT, " +
				" DT_CAD DATETIME DEFAULT CURRENT_TIMESTAMP, " +
				" DS_EVENT TEXT NOT NULL, " +
				" ST_SENT INTEGER DEFAULT 0" +
				" ) ";

	/**
	 * Message dates are stored as text in the yyyy-MM-dd HH:mm:ss form that getMessage and
	 * getAllMessages parse as UTC; ST_VIEW 0 marks a message as unread for countUnreadMessages and
	 * markAllMessagesRead.
	 */
	final String createMessagesSql =
				"CREATE TABLE messages (" +
				"SEQ_MESSAGE INTEGER PRIMARY KEY AUTOINCREMENT, " +
				" DT_CAD DATETIME DEFAULT CURRENT_TIMESTAMP, " +
				" DT_VIEW DATETIME, " +
				" DT_MESSAGE DATETIME, " +
				" DT_MESSAGE_VALIDITY DATETIME, " +
				" DS_GMTLOCAL TEXT, " +
				" DS_GMTREMOTE TEXT, " +
				" DS_SENDER TEXT, " +
				" DS_SENDERID TEXT, " +
				" DS_MESSAGE TEXT NOT NULL, " +
				" ST_CONTROL_VALIDITY INTEGER DEFAULT 0, " +
				" NR_VALIDITY_PERIOD INTEGER DEFAULT 0, " +
				" ST_DIRECTION INTEGER DEFAULT 0, " +
				" ST_VIEW INTEGER DEFAULT 0 " +
				" ) ";

	/**
	 * One row per media transfer; its files live in media_items_transfer, linked by
	 * SEQ_MEDIA_TRANSFER_TASK_ID with no declared foreign key, so deleteMediaTask removes the
	 * items itself.
	 */
	final String createMediaTransferTasksSql =
				"CREATE TABLE media_transfer_tasks (" +
				"SEQ_MEDIA_TRANSFER_TASK_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				" DT_CAD DATETIME DEFAULT CURRENT_TIMESTAMP, " +
				" DT_SYS_UTC DATETIME, " +
				" DS_DT_GPS TEXT, " +
				" DS_OPTION TEXT, " +
				" DS_PARAM1 TEXT, " +
				" DS_PARAM2 TEXT, " +
				" DS_PARAM3 TEXT, " +
				" DS_MEDIA_GROUP_TYPE TEXT, " +
				" DS_LATITUDE TEXT, " +
				" DS_LONGITUDE TEXT, " +
				" DS_MNC TEXT, " +
				" DS_MCC TEXT, " +
				" DS_GSM_LAC TEXT, " +
				" DS_GSM_CELLID TEXT, " +
				" DS_CDMA_SID TEXT, " +
				" DS_CDMA_NID TEXT, " +
				" DS_CDMA_BID TEXT, " +
				" NR_MEDIA_COUNT INTEGER DEFAULT 0, " +
				" NR_SEND_ERRORS_COUNT INTEGER DEFAULT 0, " +
				" NR_UNCERTAIN_GPS_STATUS INTEGER DEFAULT 0 " +
				" ) ";

	/**
	 * NR_SEQUENCE orders a task's items in getMediaItems; NR_SEND_ERRORS_COUNT starts at 0 and is
	 * written only by updateMediaItem.
	 */
	final String createMediaItemsTransferSql =
				"CREATE TABLE media_items_transfer (" +
				"SEQ_MEDIA_ITEM_TRANSFER_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
				" SEQ_MEDIA_TRANSFER_TASK_ID INTEGER, " +
				" DT_CAD DATETIME DEFAULT CURRENT_TIMESTAMP, " +
				" DT_SYS_UTC DATETIME, " +
				" DS_MEDIA_TYPE TEXT NOT NULL, " +
				"\tDS_MEDIA_PATH TEXT NOT NULL, " +
				" DS_MEDIA_FILENAME TEXT NOT NULL, " +
				" NR_SEQUENCE INTEGER DEFAULT 0, " +
				" NR_SEND_ERRORS_COUNT INTEGER DEFAULT 0 " +
				" ) ";

	/**
	 * Tree of captions: SEQ_DESC_FATHER holds the parent's SEQ_DESC, or 0 at the top level, and
	 * ST_CATEGORY 1 marks a node opened with INI_CAT. NR_TYPE separates independent catalogues,
	 * each replaced as a whole by importDescriptions.
	 */
	final String createDescriptionsSql =
				"CREATE TABLE descriptions (" +
				"SEQ_DESC INTEGER PRIMARY KEY AUTOINCREMENT, " +
				" SEQ_DESC_FATHER INTEGER, " +
				" NR_TYPE INTEGER, " +
				" DS_COD_ABBREV TEXT DEFAULT NULL, " +
				"\tDS_CAPTION TEXT NOT NULL, " +
				"\tDS_TEXT_COLOR TEXT, " +
				"\tDS_TEXT_STYLE TEXT, " +
				"\tNR_TEXT_SIZE INTEGER DEFAULT 0, " +
				" ST_AUTO_SEND INTEGER DEFAULT 0, " +
				" ST_CATEGORY INTEGER DEFAULT 0, " +
				" ST_ACTIVATED INTEGER DEFAULT 1 " +
				" ) ";

	private final boolean closedFlag = false;
	private final boolean readOnlyFlag = false;
	private Context context = null;
	
	
	/**
	 * Creates the one helper lazily; synchronized so two threads starting together cannot build
	 * two instances. Later calls ignore their context argument and return the existing helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context context)
	{
		if(instance == null)
			instance = new DatabaseHelper(context);
		return instance;
   }

	private DatabaseHelper(Context context)
	{
		// Uses the file syrevel.db at schema version 8; SQLiteOpenHelper compares this number with
		// the stored one to choose between onCreate and onUpgrade when the database is first
		// opened.
		super(context, "syrevel.db", null, 8);
		
		// From API 17 the data directory comes from ApplicationInfo; older systems use the
		// conventional /data/data/<package>/databases path.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			databaseDirectory = context.getApplicationInfo().dataDir + "/databases/";
		else
			databaseDirectory = "/data/data/" + context.getPackageName() + "/databases/";
		
		this.context = context;
	}
	
	/**
	 * Counts every queued event, sent or not, since ST_SENT is not filtered; returns 0 both for an
	 * empty queue and when the database cannot be opened.
	 */
	public int countEvents()
	{
		int returnValue = 0;
		SQLiteDatabase db = null;
		
		// Each data method starts with this guard: without the singleton or an open handle, it
		// skips the query and returns its starting value.
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery("SELECT COUNT(*) AS TOTAL FROM events_queue", null);
			if(cursor != null)
			{
				try
				{
					// COUNT(*) yields one row, so getInt(0) is the total; an exception while
					// reading leaves 0.
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
						returnValue = cursor.getInt(0);
				}
				catch(Exception ex) {}
				finally
				{
					// Closing in finally releases the cursor even when reading it threw.
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return returnValue;
	}
	
	
	
	/**
	 * Inserts one description row and returns its new SEQ_DESC, or -1 when the insert fails or the
	 * database is unavailable; the long row id is narrowed to int.
	 */
	public int insertDescription(Description desc)
	{
		long returnValue = -1;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			ContentValues values = new ContentValues();
			// An id of 1 or more is written as the key, placing the row at that SEQ_DESC;
			// otherwise SQLite assigns the next AUTOINCREMENT value.
			if(desc.id >= 1L)
				values.put("SEQ_DESC", desc.id);
			values.put("SEQ_DESC_FATHER", desc.fatherId);
			values.put("NR_TYPE", desc.type);
			values.put("DS_COD_ABBREV", desc.codeAbbrev);
			values.put("DS_CAPTION", desc.caption);
			values.put("DS_TEXT_COLOR", desc.textColor);
			values.put("DS_TEXT_STYLE", desc.textStyle);
			values.put("NR_TEXT_SIZE", desc.textSize);
			values.put("ST_AUTO_SEND", desc.autoSend);
			values.put("ST_CATEGORY", desc.category);
			values.put("ST_ACTIVATED", desc.activated);
			returnValue = db.insert("descriptions", null, values);
		}
		return (int)returnValue;
	}
	
	/**
	 * Appends an event to the queue; DT_CAD comes from the column default, and the new SEQ_EVENT,
	 * or -1, is returned.
	 */
	public int insertEvent(StoredMessage event)
	{
		long returnValue = -1;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			ContentValues values = new ContentValues();
			values.put("DS_EVENT", event.event);
			values.put("ST_SENT", event.sent);
			returnValue = db.insert("events_queue", null, values);
		}
		return (int)returnValue;
	}
	
	/**
	 * Adds one media file to the task given by item.taskId and returns its new id or -1; the send
	 * error count starts at its default 0.
	 */
	public int insertMediaItem(MediaItem item)
	{
		long returnValue = -1;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			ContentValues values = new ContentValues();
			values.put("SEQ_MEDIA_TRANSFER_TASK_ID", item.taskId);
			values.put("DT_SYS_UTC", item.sysUtc);
			values.put("DS_MEDIA_TYPE", item.mediaType);
			values.put("DS_MEDIA_PATH", item.mediaPath);
			values.put("DS_MEDIA_FILENAME", item.mediaFilename);
			values.put("NR_SEQUENCE", item.sequence);
			returnValue = db.insert("media_items_transfer", null, values);
		}
		
		return (int)returnValue;
	}

	/**
	 * Stores a media task and returns its new id, or -1 on failure; the send error count is left
	 * at its default 0.
	 */
	public int insertMediaTask(MediaTask mediaTask)
	{
		long returnValue = -1;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			ContentValues values = new ContentValues();
			// The caller's object is changed too: commas in the coordinates become dots, so
			// "-23,55" is stored and left in the object as "-23.55".
			mediaTask.latitude = mediaTask.latitude.replaceAll(",", ".");
			mediaTask.longitude = mediaTask.longitude.replaceAll(",", ".");
			values.put("DT_SYS_UTC", mediaTask.sysUtc);        	
			values.put("DS_DT_GPS", mediaTask.gpsDate);          	
			values.put("DS_OPTION", mediaTask.option);          	
			values.put("DS_PARAM1", mediaTask.param1);
			values.put("DS_PARAM2", mediaTask.param2);          	
			values.put("DS_PARAM3", mediaTask.param3);
			values.put("DS_MEDIA_GROUP_TYPE", mediaTask.mediaGroupType);
			values.put("DS_LATITUDE", mediaTask.latitude);      
			values.put("DS_LONGITUDE", mediaTask.longitude);     
			values.put("DS_MNC", mediaTask.mnc);             
			values.put("DS_MCC", mediaTask.mcc);
			values.put("DS_GSM_LAC", mediaTask.gsmLac);
			values.put("DS_GSM_CELLID", mediaTask.gsmCellId);
			values.put("DS_CDMA_SID", mediaTask.cdmaSid);
			values.put("DS_CDMA_NID", mediaTask.cdmaNid);
			values.put("DS_CDMA_BID", mediaTask.cdmaBid);
			values.put("NR_MEDIA_COUNT", mediaTask.mediaCount);
			values.put("NR_UNCERTAIN_GPS_STATUS", mediaTask.uncertainGpsStatus);
			returnValue = db.insert("media_transfer_tasks", null, values);
		}
		return (int)returnValue;
	}

	/**
	 * Stores a message and returns its new SEQ_MESSAGE or -1; the dates are written exactly as
	 * given, so they must already be in the text form the readers parse.
	 */
	public int insertMessage(MessageRecord message)
	{
		long returnValue = -1;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			// Line breaks and the markers are rewritten before storage, and the caller's object
			// receives the new text. \r\n comes before \r and \n in the pattern, so a Windows line
			// end gives one <br>, not two: "a<-CR-><-LF->b<-CM->c" becomes "a<br>b;c".
			message.message = message.message.replaceAll("\\r\\n|\\r|\\n|<-CR-><-LF->|<-CR->|<-LF->", "<br>").replaceAll("<-CM->", ";").replaceAll("<-PP->", "|");
			
			ContentValues values = new ContentValues();
			values.put("DT_VIEW", message.viewDate);        	
			values.put("DT_MESSAGE", message.messageDate);          	
			values.put("DT_MESSAGE_VALIDITY", message.validityDate);          	
			values.put("DS_GMTLOCAL", message.gmtLocal);
			values.put("DS_GMTREMOTE", message.gmtRemote);          	
			values.put("DS_SENDER", message.sender);
			values.put("DS_SENDERID", message.senderId);
			values.put("DS_MESSAGE", message.message);      
			values.put("ST_CONTROL_VALIDITY", message.controlValidity);     
			values.put("NR_VALIDITY_PERIOD", message.validityPeriod);             
			values.put("ST_DIRECTION", message.direction);
			values.put("ST_VIEW", message.viewStatus);
			returnValue = db.insert("messages", null, values);
		}
		return (int)returnValue;
	}
	
	/**
	 * Fetches one event: a positive number in latestFirst selects that SEQ_EVENT, "FIRST" the
	 * oldest and "LAST" the newest, case ignored. With the database open, an id of -1 on the
	 * result means no row matched.
	 */
	public StoredMessage getEvent(String latestFirst)
	{
		String query = "";
		String[] args = null;
		StoredMessage event = new StoredMessage();
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			event.id = -1;
			
			int eventId = -1;
			try
			{
				// A failed parse leaves eventId at -1, which sends the FIRST and LAST words to the
				// else branch.
				eventId = Integer.parseInt(latestFirst);
			}
			catch(Exception ex) {}
			
			if(eventId > 0)
			{
				query = "SELECT * FROM events_queue WHERE SEQ_EVENT = ?";
				args = new String[1];
				args[0] = String.valueOf(eventId);
			}
			else
			{
				if(latestFirst.equalsIgnoreCase("FIRST") == true)
				{
					query = "SELECT * FROM events_queue ORDER BY SEQ_EVENT ASC LIMIT 1";
					args = new String[0];
				}
				else if(latestFirst.equalsIgnoreCase("LAST") == true)
				{
					query = "SELECT * FROM events_queue ORDER BY SEQ_EVENT DESC LIMIT 1";
					args = new String[0];
				}
			}
			
			// A numeric id is bound as a parameter; the FIRST and LAST queries take an empty
			// argument array.
			Cursor cursor = db.rawQuery(query, args);
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
					{
						// Columns are read by name through getColumnIndex, so their order in the
						// table does not matter.
						event.id = cursor.getInt(cursor.getColumnIndex("SEQ_EVENT"));
						event.createdAt = cursor.getString(cursor.getColumnIndex("DT_CAD"));
						event.event = cursor.getString(cursor.getColumnIndex("DS_EVENT"));
						event.sent = cursor.getInt(cursor.getColumnIndex("ST_SENT"));
					}
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return event;
	}

	/**
	 * Loads one message by SEQ_MESSAGE and returns its three dates rewritten from stored UTC text
	 * to dd/MM/yyyy HH:mm:ss in the device's time zone; when no row matches, an unfilled
	 * MessageRecord is returned.
	 */
	public MessageRecord getMessage(int seq)
	{
 		// New formatters on each call mean no SimpleDateFormat, which is not thread-safe, is
 		// shared between threads.
 		SimpleDateFormat dateFormatSQLite = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
 		Date dtView = new Date(0L);
 		Date dtMessage = new Date(0L);
 		Date dtMessageValidity = new Date(0L);
 		
 		MessageRecord message = new MessageRecord();
		
 		SQLiteDatabase db = null;
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery(
								"SELECT " +
                                " * FROM messages" +
								" WHERE SEQ_MESSAGE = ?",
								new String[] { String.valueOf(seq) }
								);
			
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
					{
			 			// Stored text is read as UTC and shown in local time: a stored 12:00:00
			 			// displays as 09:00:00 on a device set to UTC-3.
			 			dateFormatSQLite.setTimeZone(TimeZone.getTimeZone("UTC"));
			 			dateFormatDisplay.setTimeZone(TimeZone.getDefault());
		 					
			 			String dtViewStr = cursor.getString(cursor.getColumnIndex("DT_VIEW"));
						String dtMessageStr = cursor.getString(cursor.getColumnIndex("DT_MESSAGE"));
						String dtMessageValidityStr = cursor.getString(cursor.getColumnIndex("DT_MESSAGE_VALIDITY"));
						
						// Each date parses on its own: one that fails, for example a null DT_VIEW,
						// stays at new Date(0), shown as the epoch in local time.
						try
						{
							dtView = dateFormatSQLite.parse(dtViewStr);
						}
						catch (Exception ex) {}
						try
						{
							dtMessage = dateFormatSQLite.parse(dtMessageStr);
						}
						catch (Exception ex) {}
						try
						{
							dtMessageValidity = dateFormatSQLite.parse(dtMessageValidityStr);
						}
						catch (Exception ex) {}
						
						message.id = cursor.getInt(cursor.getColumnIndex("SEQ_MESSAGE"));
						// DT_CAD is returned as raw SQLite UTC text, unlike the three converted
						// dates.
						message.createdAt = cursor.getString(cursor.getColumnIndex("DT_CAD"));
						message.viewDate = dateFormatDisplay.format(dtView);
						message.messageDate = dateFormatDisplay.format(dtMessage);
						message.validityDate = dateFormatDisplay.format(dtMessageValidity);
						message.gmtLocal = cursor.getString(cursor.getColumnIndex("DS_GMTLOCAL"));
						message.gmtRemote = cursor.getString(cursor.getColumnIndex("DS_GMTREMOTE"));
						message.sender = cursor.getString(cursor.getColumnIndex("DS_SENDER"));
						message.senderId = cursor.getString(cursor.getColumnIndex("DS_SENDERID"));
						message.message = cursor.getString(cursor.getColumnIndex("DS_MESSAGE"));
						message.controlValidity = cursor.getInt(cursor.getColumnIndex("ST_CONTROL_VALIDITY"));
						message.validityPeriod = cursor.getInt(cursor.getColumnIndex("NR_VALIDITY_PERIOD"));
						message.direction = cursor.getInt(cursor.getColumnIndex("ST_DIRECTION"));
						message.viewStatus = cursor.getInt(cursor.getColumnIndex("ST_VIEW"));
					}
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return message;
	}
	
	/**
	 * Returns the direct children of one node in one catalogue; father 0 gives the top level. With
	 * no ORDER BY, rows come in SQLite's scan order; the list is empty when nothing matches or
	 * reading fails.
	 */
	public List getDescriptionsByTypeAndFather(long type, long father)
	{
		List arrayData = new ArrayList();
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery(
								"SELECT * FROM descriptions" +
								" WHERE NR_TYPE = ? AND SEQ_DESC_FATHER = ? ",
								new String[] {Long.toString(type), Long.toString(father)}
								);
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
					{
						// Each row gets its own Description, so list entries share no state.
						while(cursor.isAfterLast() == false)
						{
							Description desc = new Description();
							
							desc.id = cursor.getInt(cursor.getColumnIndex("SEQ_DESC"));
							desc.fatherId = cursor.getInt(cursor.getColumnIndex("SEQ_DESC_FATHER"));
							desc.type = cursor.getInt(cursor.getColumnIndex("NR_TYPE"));
							desc.codeAbbrev = cursor.getString(cursor.getColumnIndex("DS_COD_ABBREV"));
							desc.caption = cursor.getString(cursor.getColumnIndex("DS_CAPTION"));
							desc.textColor = cursor.getString(cursor.getColumnIndex("DS_TEXT_COLOR"));
							desc.textStyle = cursor.getString(cursor.getColumnIndex("DS_TEXT_STYLE"));
							desc.textSize = cursor.getInt(cursor.getColumnIndex("NR_TEXT_SIZE"));
							desc.autoSend = cursor.getInt(cursor.getColumnIndex("ST_AUTO_SEND"));
							desc.category = cursor.getInt(cursor.getColumnIndex("ST_CATEGORY"));
							desc.activated = cursor.getInt(cursor.getColumnIndex("ST_ACTIVATED"));
							
							arrayData.add(desc);
							// Advancing at the end of the body ends the loop once the cursor
							// passes the last row.
							cursor.moveToNext();
						}
					}
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return arrayData;
	}
	
	/**
	 * Deletes a task and all of its media items; returns true only when the task row itself
	 * existed.
	 */
	public boolean deleteMediaTask(long seq)
	{
		int deleted = 0;
		boolean returnValue = false;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			deleted = db.delete("media_transfer_tasks",
					" SEQ_MEDIA_TRANSFER_TASK_ID = ? ",
					new String[] {String.valueOf(seq)});

			if(deleted > 0) returnValue = true;
			// Items are removed even when no task row was deleted, so items whose task is already
			// gone are cleared as well.
			deleteMediaItemsByTask(seq);
		}
		return returnValue;
	}
	
	/**
	 * Replaces every description of one type with entries parsed from text, one per line, and
	 * returns false only for blank input. Options sit inside brackets as KEY=VALUE pairs separated
	 * by ';', for example "[INI_CAT;TITLE=Route;COLOR=red]". INI_CAT opens a category whose later
	 * lines become its children until "[/INI_CAT]", and unset color, style, size and auto-send
	 * values are inherited.
	 */
	public boolean importDescriptions(long type, String descriptions)
	{
		descriptions = descriptions.trim();
		// The early exit comes before deleteDescriptionsByType, so blank input leaves the stored
		// catalogue untouched.
		if(TextUtils.isEmpty(descriptions) == true) return false;
		
		// Pai atual das descrições; a pilha guarda os pais das categorias abertas.
		int currentFather = 0;
		// Each opening pushes the parent it was stored under, and each closing pops it back, so
		// nesting can go to any depth. Example: opening A at the top pushes 0 and makes A's id the
		// father; opening B inside A pushes A's id; the next two closings restore A's id and then
		// 0.
		Stack<Integer> descStack = new Stack<Integer>();
		Description description = new Description();
		
		// Dividir as descrições por \n (nova linha)
		descriptions = descriptions.trim();
		// With Windows line ends each line keeps a trailing \r; the bracket pattern still matches
		// because $ also matches before a final line terminator.
		String arrayDesc[] = descriptions.split("\\n");
		
		// Retornar FALSE caso nenhuma descrição
		if(0 >= arrayDesc.length) return false;
		
		// Limpar os dados antigos
		deleteDescriptionsByType(type);
		
		// Configurações herdáveis: "father" é a categoria de primeiro nível,
		// "current" é a subcategoria aberta mais recentemente.
		int currentTitleSize = 0;
		String currentTitleStyle = "";
		String currentTitleColor = "";
		// Auto-send and heritage start as true, so lines with no options produce rows that
		// auto-send and inherit.
		boolean currentStAutosend = true;
		boolean currentStHeritage = true;
		int fatherTitleSize = 0;
		String fatherTitleStyle = "";
		String fatherTitleColor = "";
		boolean fatherStAutosend = true;
		boolean fatherStHeritage = true;
		
		// Processando...
		for(int k = 0; k < arrayDesc.length; k++)
		{
			String currLine = arrayDesc[k];
			
			// Linha em branco? Ignorar.
			if(TextUtils.isEmpty(currLine) == true)
				continue;
			
			// Values are reset for every line; a line without a TITLE inserts nothing.
			String userDescription = "";
			String abbrevDescription = "";
			String titleColor = "";
			String titleStyle = "";
			int titleSize = 0;
			boolean bStOpening = false;
			boolean bStClosing = false;
			boolean bStAutosend = true;
			// Records whether SEND was given, because false is a real value and cannot mean "not
			// given" the way an empty string or size 0 does.
			boolean bStAutosendInformed = false;
			boolean bStHeritage = true;
			
			// As configurações vêm entre colchetes, no formato CHAVE=VALOR separadas por ';'
			if((currLine.contains("[") == true) && (currLine.contains("]") == true))
			{
				// Group 2 is the option text; text before and after the brackets is ignored, so
				// the caption comes only from TITLE. The first (.*) is greedy, so with two bracket
				// pairs the options come from the last '['.
				Pattern p = Pattern.compile("^(.*)\\[(.+)\\](.*)$");
				Matcher m = p.matcher(currLine);
				if(m.find() == true)
				{
					String nonMandatoryOptions = m.group(2);
					
					nonMandatoryOptions = nonMandatoryOptions.trim();
					
					// /INI_CAT is tested first because it also contains INI_CAT. A closing resets
					// the subcategory's size, style, color and heritage but keeps its auto-send
					// value and all top-level settings.
					if(nonMandatoryOptions.toUpperCase().contains("/INI_CAT") == true)
					{
						bStClosing = true;
						
						currentTitleSize = 0;
						currentTitleStyle = "";
						currentTitleColor = "";
						currentStHeritage = true;
					}
					else if(nonMandatoryOptions.toUpperCase().contains("INI_CAT") == true)
					{
						bStOpening = true;
					}

					// Processar campos opcionais; um campo inválido interrompe a leitura
					try
					{
						// Fields are read in order; the first that throws, such as SIZE=abc or an
						// empty value like TITLE=, ends the loop, keeping the fields already read
						// and dropping the rest.
						String campos[] = nonMandatoryOptions.split(";");
						for(int j = 0; j < campos.length; j++)
						{
							String campo = campos[j];
							if(campo.contains("=") == true)
							{
								String paramValue[] = campo.split("=");
								if(0 < paramValue.length)
								{
									String param = paramValue[0].trim();
									String value = paramValue[1].trim();
									
									// Keys match by substring with case ignored, in this order,
									// and the first hit wins: "SUBTITLE" counts as TITLE and
									// "FONTSIZE" as SIZE.
									if(param.toUpperCase().contains("TITLE") == true)
									{
										userDescription = value;
									}
									else if(param.toUpperCase().contains("CODE") == true)
									{
										abbrevDescription = value;
									}
									else if(param.toUpperCase().contains("COLOR") == true)
									{
										titleColor = value;
									}
									else if(param.toUpperCase().contains("STYLE") == true)
									{
										titleStyle = value;
									}
									else if(param.toUpperCase().contains("SIZE") == true)
									{
										titleSize = Integer.valueOf(value);
									}
									else if(param.toUpperCase().contains("SEND") == true)
									{
										bStAutosendInformed = true;
										// Boolean.valueOf gives true only for "true" in any case;
										// "1" or "yes" reads as false.
										bStAutosend = Boolean.valueOf(value);
									}
									else if(param.toUpperCase().contains("HERITAGE") == true)
									{
										// HERITAGE=false keeps this line from inheriting; on an
										// opening line it is also stored as the father or current
										// heritage flag, which changes what the lines below
										// inherit.
										bStHeritage = Boolean.valueOf(value);
									}
								}
							}
						}
					}
					catch(Exception ex) {}
				}
			}
			
			// Se State é abertura, guardar as configurações para herança:
			// no primeiro nível vão para o pai, nos demais para a categoria atual.
			if((bStOpening == true) && (currentFather == 0))
			{
				// At the top level, the opening line's own settings become the father settings;
				// closings do not reset them, so they stay until the next top-level opening.
				fatherTitleSize = titleSize;
				fatherTitleStyle = titleStyle;
				fatherStAutosend = bStAutosend;
				fatherStHeritage = bStHeritage;
				fatherTitleColor = titleColor;
			}
			else if(bStOpening == true)
			{
				// Inside a category, the opening line's settings become the current ones; the
				// lines below use them only while the father heritage flag is false.
				currentTitleSize = titleSize;
				currentTitleStyle = titleStyle;
				currentTitleColor = titleColor;
				currentStAutosend = bStAutosend;
				currentStHeritage = bStHeritage;
			}
				
			// Herdar as configurações não informadas
			if(bStHeritage == true)
			{
				// Top-level settings win whenever both levels allow heritage; the subcategory's
				// settings fill gaps only when the top level turned heritage off. Only an empty
				// color or style, a size of 0 and an unset SEND are filled. Example: under
				// "[INI_CAT;TITLE=Route;COLOR=red;SEND=false]", the line "[TITLE=Arrived]" is
				// stored with color red and auto-send 0.
				if((fatherStHeritage == true) && (currentStHeritage == true))
				{
					if(TextUtils.isEmpty(titleColor) == true)	titleColor = fatherTitleColor;
					if(TextUtils.isEmpty(titleStyle) == true)	titleStyle = fatherTitleStyle;
					if(titleSize == 0)							titleSize = fatherTitleSize;
					if(bStAutosendInformed == false)			bStAutosend = fatherStAutosend;
				}
				else if(currentStHeritage == true)
				{
					if(TextUtils.isEmpty(titleColor) == true)	titleColor = currentTitleColor;
					if(TextUtils.isEmpty(titleStyle) == true)	titleStyle = currentTitleStyle;
					if(titleSize == 0)							titleSize = currentTitleSize;
					if(bStAutosendInformed == false)			bStAutosend = currentStAutosend;
				}
			}
				
			// Delimitar dados das categorias
			if(bStClosing == true)
			{
				// A closing line inserts nothing, even with a TITLE; a closing with an empty stack
				// returns to the top level.
				if(descStack.empty() == false)
					currentFather = descStack.pop();
				else
					currentFather = 0;
			}
			else if(TextUtils.isEmpty(userDescription) == false)
			{
				// fatherId is the id of the innermost open category, or 0 at the top level;
				// category is 1 only for an opening line.
				description.fatherId = currentFather;
				description.type = type;
				description.codeAbbrev = abbrevDescription;
				description.caption = userDescription.trim();
				description.textColor = titleColor;
				description.textStyle = titleStyle;
				description.textSize = titleSize;
				description.autoSend = (bStAutosend == true) ? 1 : 0;
				description.category = (bStOpening == true) ? 1 : 0;
				description.activated = 1;

				// Inserir dados e caso seja uma abertura de categoria,
				// acrescentar o pai à pilha, e informar o pai a ser gravado nas
				// rodadas subsequentes.
				int lastInsertedId = insertDescription(description);
				
				// The id returned by insertDescription becomes the parent of the following lines,
				// and the previous parent is pushed so the matching closing restores it.
				if(bStOpening == true)
				{
					descStack.push(currentFather);
					
					// A partir de agora, currentFather é o último _id
					currentFather = lastInsertedId;
				}
			}
		}
		// Returns true after the loop even if no line had a TITLE, which leaves the type with no
		// rows.
		return true;		
	}

	/**
	 * Removes one media item by id and returns the rows deleted: 1 when it existed, 0 when it did
	 * not or when the database is unavailable.
	 */
	public int deleteMediaItem(long itemId)
	{
		SQLiteDatabase db = null;
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
			return db.delete("media_items_transfer",
					" SEQ_MEDIA_ITEM_TRANSFER_ID = ? ",
					new String[] {String.valueOf(itemId)});
		return 0;
	}

	/**
	 * Overwrites every column of the item whose id is mediaItem.id, including its task link and
	 * error count; returns the rows changed, 0 for an unknown id.
	 */
	public int updateMediaItem(MediaItem mediaItem)
	{
		SQLiteDatabase db = null;
		int updated = 0;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			String whereArgs[] = { String.valueOf(mediaItem.id) };
			ContentValues values = new ContentValues();
			values.put("SEQ_MEDIA_TRANSFER_TASK_ID", mediaItem.taskId);
			values.put("DT_SYS_UTC", mediaItem.sysUtc);
			values.put("DS_MEDIA_TYPE", mediaItem.mediaType);
			values.put("DS_MEDIA_PATH", mediaItem.mediaPath);
			values.put("DS_MEDIA_FILENAME", mediaItem.mediaFilename);
			values.put("NR_SEQUENCE", mediaItem.sequence);
			values.put("NR_SEND_ERRORS_COUNT", mediaItem.sendErrorsCount);
			updated = db.update("media_items_transfer", values, " SEQ_MEDIA_ITEM_TRANSFER_ID = ? ", whereArgs);
		}
		return updated;
	}
	
	/**
	 * Overwrites the task row with the object's values and returns the rows changed. DT_SYS_UTC is
	 * not written, and the coordinates are stored as given, without the comma-to-dot step of
	 * insertMediaTask.
	 */
	public int updateMediaTask(MediaTask mediaTask)
	{
		SQLiteDatabase db = null;
		int updated = 0;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			String whereArgs[] = { String.valueOf(mediaTask.id) };
			ContentValues values = new ContentValues();
			values.put("DS_DT_GPS", mediaTask.gpsDate);
			values.put("DS_OPTION", mediaTask.option);
			values.put("DS_PARAM1", mediaTask.param1);
			values.put("DS_PARAM2", mediaTask.param2);
			values.put("DS_PARAM3", mediaTask.param3);
			values.put("DS_MEDIA_GROUP_TYPE", mediaTask.mediaGroupType);
			values.put("DS_LATITUDE", mediaTask.latitude);
			values.put("DS_LONGITUDE", mediaTask.longitude);
			values.put("DS_MNC", mediaTask.mnc);
			values.put("DS_MCC", mediaTask.mcc);
			values.put("DS_GSM_LAC", mediaTask.gsmLac);
			values.put("DS_GSM_CELLID", mediaTask.gsmCellId);
			values.put("DS_CDMA_SID", mediaTask.cdmaSid);
			values.put("DS_CDMA_NID", mediaTask.cdmaNid);
			values.put("DS_CDMA_BID", mediaTask.cdmaBid);
			values.put("NR_MEDIA_COUNT", mediaTask.mediaCount);
			values.put("NR_SEND_ERRORS_COUNT", mediaTask.sendErrorsCount);
			values.put("NR_UNCERTAIN_GPS_STATUS", mediaTask.uncertainGpsStatus);
			updated = db.update("media_transfer_tasks", values, " SEQ_MEDIA_TRANSFER_TASK_ID = ? ", whereArgs);
		}
		return updated;
	}
	
	/**
	 * Deletes one event chosen as in getEvent: a positive id, or "FIRST" or "LAST" turned into an
	 * id through getEvent first. Example: with events 3 and 4 queued, "FIRST" deletes 3 and
	 * returns 1.
	 */
	public int deleteEvent(String latestFirstOrSeq)
	{
		int eventId = -1;
		int deleted = 0;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			try
			{
				eventId = Integer.parseInt(latestFirstOrSeq);
			}
			catch(Exception ex) {}
			
			// Non-numeric input goes through getEvent; its id of -1 for no match keeps the delete
			// from running, so the result stays 0.
			if(eventId < 1)
			{
				StoredMessage event = this.getEvent(latestFirstOrSeq);
				eventId = (int)event.id;  
			}
			if(eventId > 0)
				deleted = db.delete("events_queue", " SEQ_EVENT = ? ", new String[] {String.valueOf(eventId)});
		}
		
		return deleted;
	}

	/**
	 * Finds leaf descriptions (ST_CATEGORY 0) of one type whose code or caption contains
	 * searchTerm. SQLite's LIKE ignores ASCII case, so "arr" matches "Arrived"; a % or _ in the
	 * term acts as a wildcard.
	 */
	public List searchDescriptions(long type, String searchTerm)
	{
		List arrayData = new ArrayList();
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery(
            					"SELECT * FROM descriptions" +
					            " WHERE NR_TYPE = ? AND ST_CATEGORY = ? AND (DS_COD_ABBREV LIKE ? OR DS_CAPTION LIKE ?)",
					            new String[] { Long.toString(type), "0", "%" + searchTerm + "%", "%" + searchTerm + "%" }
					            );
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
					{
						while(cursor.isAfterLast() == false)
						{
							Description desc = new Description();
							
							desc.id = cursor.getInt(cursor.getColumnIndex("SEQ_DESC"));
							desc.fatherId = cursor.getInt(cursor.getColumnIndex("SEQ_DESC_FATHER"));
							desc.type = cursor.getInt(cursor.getColumnIndex("NR_TYPE"));
							desc.codeAbbrev = cursor.getString(cursor.getColumnIndex("DS_COD_ABBREV"));
							desc.caption = cursor.getString(cursor.getColumnIndex("DS_CAPTION"));
							desc.textColor = cursor.getString(cursor.getColumnIndex("DS_TEXT_COLOR"));
							desc.textStyle = cursor.getString(cursor.getColumnIndex("DS_TEXT_STYLE"));
							desc.textSize = cursor.getInt(cursor.getColumnIndex("NR_TEXT_SIZE"));
							desc.autoSend = cursor.getInt(cursor.getColumnIndex("ST_AUTO_SEND"));
							desc.category = cursor.getInt(cursor.getColumnIndex("ST_CATEGORY"));
							desc.activated = cursor.getInt(cursor.getColumnIndex("ST_ACTIVATED"));
							
							arrayData.add(desc);
							cursor.moveToNext();
						}
					}
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return arrayData;
	}
	
	/**
	 * Marks unread messages as read and stamps DT_VIEW with datetime('now'), which SQLite gives in
	 * UTC as yyyy-MM-dd HH:mm:ss, the form the readers parse. Rows already read keep their first
	 * view time. Returns true once the statement ran.
	 */
	public boolean markAllMessagesRead()
	{
		SQLiteDatabase db = null;
		boolean returnFlag = false;
		
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			try		{ db.execSQL("UPDATE messages SET ST_VIEW = 1, DT_VIEW = datetime('now') WHERE ST_VIEW = 0");
		    		  returnFlag = true; } catch(Exception ex) {}
		}
		return returnFlag;
	}
	
	/**
	 * Counts unread messages from the fetched rows' getCount; -1 means the database was
	 * unavailable, which is distinct from 0 unread.
	 */
	public int countUnreadMessages()
	{
		SQLiteDatabase db = null;
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.query("messages", null, "ST_VIEW = ?", new String[] { "0" }, null, null, null);
		    if(cursor != null)
		    {
		    	// The return inside try still runs finally, so the cursor is closed before the
		    	// count leaves the method.
		    	try	{ return cursor.getCount(); } finally { cursor.close(); }
		    }
		}
		return -1;
	}
	
	/**
	 * Counts messages whose DT_MESSAGE equals the given text exactly, so the argument must use the
	 * stored format; -1 when the database is unavailable.
	 */
	public int countMessagesByDate(String dtMessage)
	{
		SQLiteDatabase db = null;
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.query("messages", null, "DT_MESSAGE = ?", new String[] { dtMessage }, null, null, null);
		    if(cursor != null)
		    {
		    	try	{ return cursor.getCount(); } finally { cursor.close(); }
		    }
		}
		return -1;
	}

	/**
	 * Lists a task's media items in NR_SEQUENCE order; empty when the task has none or reading
	 * fails.
	 */
	public List getMediaItems(long taskId)
	{
		List arrayData = new ArrayList();
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery(
								"SELECT * FROM media_items_transfer" +
								" WHERE SEQ_MEDIA_TRANSFER_TASK_ID = ? ORDER BY NR_SEQUENCE",
								new String[] {String.valueOf(taskId)}
								);
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
					{
						while(cursor.isAfterLast() == false)
						{
							MediaItem mediaItem = new MediaItem();
							
							mediaItem.id = cursor.getInt(cursor.getColumnIndex("SEQ_MEDIA_ITEM_TRANSFER_ID"));
							mediaItem.taskId = cursor.getInt(cursor.getColumnIndex("SEQ_MEDIA_TRANSFER_TASK_ID"));
							mediaItem.createdAt = cursor.getString(cursor.getColumnIndex("DT_CAD"));
							mediaItem.sysUtc = cursor.getString(cursor.getColumnIndex("DT_SYS_UTC"));
							mediaItem.mediaType = cursor.getString(cursor.getColumnIndex("DS_MEDIA_TYPE"));
							mediaItem.mediaPath = cursor.getString(cursor.getColumnIndex("DS_MEDIA_PATH"));
							mediaItem.mediaFilename = cursor.getString(cursor.getColumnIndex("DS_MEDIA_FILENAME"));
							mediaItem.sequence = cursor.getInt(cursor.getColumnIndex("NR_SEQUENCE"));
							mediaItem.sendErrorsCount = cursor.getInt(cursor.getColumnIndex("NR_SEND_ERRORS_COUNT"));
							arrayData.add(mediaItem);
							cursor.moveToNext();
						}
					}
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return arrayData;
	}
	
	/**
	 * Removes every item linked to a task and returns how many were removed; deleteMediaTask calls
	 * it after deleting the task row.
	 */
	public int deleteMediaItemsByTask(long taskId)
	{
		SQLiteDatabase db = null;
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
			return db.delete("media_items_transfer",
					" SEQ_MEDIA_TRANSFER_TASK_ID = ? ",
					new String[] {String.valueOf(taskId)});
		return 0;
	}
	
	/**
	 * Deletes messages dated at or before limitDate. DT_MESSAGE is compared as text, which follows
	 * time order only when both sides use the same zero-padded yyyy-MM-dd HH:mm:ss form.
	 */
	public int deleteMessagesBefore(String limitDate)
	{
		SQLiteDatabase db = null;
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
			return db.delete("messages",
					" DT_MESSAGE <= ? ",
					new String[] {limitDate});
		return 0;
	}

	/**
	 * Loads every message in SEQ_MESSAGE order with the same date conversion as getMessage; the
	 * list is empty when there are none.
	 */
	public List getAllMessages()
	{
 		SimpleDateFormat dateFormatSQLite = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
 		Date dtView = new Date(0L);
 		Date dtMessage = new Date(0L);
 		Date dtMessageValidity = new Date(0L);
 		List arrayData = new ArrayList();
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery(
								"SELECT  * FROM messages" + " ORDER BY SEQ_MESSAGE",
								null
								);	
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
					{
			 			dateFormatSQLite.setTimeZone(TimeZone.getTimeZone("UTC"));
			 			dateFormatDisplay.setTimeZone(TimeZone.getDefault());
		 					
						while(cursor.isAfterLast() == false)
						{
				 			String dtViewStr = cursor.getString(cursor.getColumnIndex("DT_VIEW"));
							String dtMessageStr = cursor.getString(cursor.getColumnIndex("DT_MESSAGE"));
							String dtMessageValidityStr = cursor.getString(cursor.getColumnIndex("DT_MESSAGE_VALIDITY"));
							
							// Each catch resets the date to the epoch because these variables
							// carry over between rows; without it, a row whose date fails to parse
							// would show the previous row's date.
							try
							{
								dtView = dateFormatSQLite.parse(dtViewStr);
							}
							catch (Exception ex) { dtView = new Date(0L); }
							try
							{
								dtMessage = dateFormatSQLite.parse(dtMessageStr);
							}
							catch (Exception ex) { dtMessage = new Date(0L); }
							try
							{
								dtMessageValidity = dateFormatSQLite.parse(dtMessageValidityStr);
							}
							catch (Exception ex) { dtMessageValidity = new Date(0L); }
							
							MessageRecord message = new MessageRecord();
							
							message.id = cursor.getInt(cursor.getColumnIndex("SEQ_MESSAGE"));
							message.createdAt = cursor.getString(cursor.getColumnIndex("DT_CAD"));
							message.viewDate = dateFormatDisplay.format(dtView);
							message.messageDate = dateFormatDisplay.format(dtMessage);
							message.validityDate = dateFormatDisplay.format(dtMessageValidity); 
							message.gmtLocal = cursor.getString(cursor.getColumnIndex("DS_GMTLOCAL"));
							message.gmtRemote = cursor.getString(cursor.getColumnIndex("DS_GMTREMOTE"));
							message.sender = cursor.getString(cursor.getColumnIndex("DS_SENDER"));
							message.senderId = cursor.getString(cursor.getColumnIndex("DS_SENDERID"));
							message.message = cursor.getString(cursor.getColumnIndex("DS_MESSAGE"));
							message.controlValidity = cursor.getInt(cursor.getColumnIndex("ST_CONTROL_VALIDITY"));
							message.validityPeriod = cursor.getInt(cursor.getColumnIndex("NR_VALIDITY_PERIOD"));
							message.direction = cursor.getInt(cursor.getColumnIndex("ST_DIRECTION"));
							message.viewStatus = cursor.getInt(cursor.getColumnIndex("ST_VIEW"));
							try
							{
								arrayData.add(message);
							}
							catch(Exception ex) {}
							
							cursor.moveToNext();
						}
					}
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return arrayData;
	}
	
	/**
	 * Counts all media tasks; 0 covers both none stored and an unavailable database.
	 */
	public int countMediaTasks()
	{
		int returnValue = 0;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery("SELECT COUNT(*) AS TOTAL FROM media_transfer_tasks", null);
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
						returnValue = cursor.getInt(0);
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Deletes one catalogue and returns the rows removed; importDescriptions calls it before
	 * reloading the type.
	 */
	public int deleteDescriptionsByType(long type)
	{
		SQLiteDatabase db = null;
		if(instance != null) db = instance.getWritableDatabase();
		if((db != null) && (db.isOpen() == true))
			return db.delete("descriptions", " NR_TYPE = ? ", new String[] {String.valueOf(type)});
		return 0;
	}
	
	/**
	 * Fetches one media task by positive id, "FIRST" for the oldest or "LAST" for the newest, as
	 * getEvent does; with the database open, an id of -1 on the result means no match.
	 */
	public MediaTask getMediaTask(String latestFirst)
	{
		String query = "";
		String[] args = null;
		MediaTask mediaTask = new MediaTask();
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			mediaTask.id = -1;
			
			int taskId = -1;
			try
			{
				taskId = Integer.parseInt(latestFirst);
			}
			catch(Exception ex) {}
			
			if(taskId > 0)
			{
				query = "SELECT * FROM media_transfer_tasks WHERE SEQ_MEDIA_TRANSFER_TASK_ID = ?";
				args = new String[1];
				args[0] = String.valueOf(taskId);
			}
			else
			{
				if(latestFirst.equalsIgnoreCase("FIRST") == true)
				{
					query = "SELECT * FROM media_transfer_tasks ORDER BY SEQ_MEDIA_TRANSFER_TASK_ID ASC LIMIT 1";
					args = new String[0];
				}
				else if(latestFirst.equalsIgnoreCase("LAST") == true)
				{
					query = "SELECT * FROM media_transfer_tasks ORDER BY SEQ_MEDIA_TRANSFER_TASK_ID DESC LIMIT 1";
					args = new String[0];
				}
			}
			
			Cursor cursor = db.rawQuery(query, args);
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
					{
						mediaTask.id = cursor.getInt(cursor.getColumnIndex("SEQ_MEDIA_TRANSFER_TASK_ID"));
						mediaTask.createdAt = cursor.getString(cursor.getColumnIndex("DT_CAD"));
						mediaTask.sysUtc = cursor.getString(cursor.getColumnIndex("DT_SYS_UTC"));
						mediaTask.gpsDate = cursor.getString(cursor.getColumnIndex("DS_DT_GPS"));
						mediaTask.option = cursor.getString(cursor.getColumnIndex("DS_OPTION"));
						mediaTask.param1 = cursor.getString(cursor.getColumnIndex("DS_PARAM1"));
						mediaTask.param2 = cursor.getString(cursor.getColumnIndex("DS_PARAM2"));
						mediaTask.param3 = cursor.getString(cursor.getColumnIndex("DS_PARAM3"));
						mediaTask.mediaGroupType = cursor.getString(cursor.getColumnIndex("DS_MEDIA_GROUP_TYPE"));
						mediaTask.latitude = cursor.getString(cursor.getColumnIndex("DS_LATITUDE"));
						mediaTask.longitude = cursor.getString(cursor.getColumnIndex("DS_LONGITUDE"));
						mediaTask.mnc = cursor.getString(cursor.getColumnIndex("DS_MNC"));
						mediaTask.mcc = cursor.getString(cursor.getColumnIndex("DS_MCC"));
						mediaTask.gsmLac = cursor.getString(cursor.getColumnIndex("DS_GSM_LAC"));
						mediaTask.gsmCellId = cursor.getString(cursor.getColumnIndex("DS_GSM_CELLID"));
						mediaTask.cdmaSid = cursor.getString(cursor.getColumnIndex("DS_CDMA_SID"));
						mediaTask.cdmaNid = cursor.getString(cursor.getColumnIndex("DS_CDMA_NID"));
						mediaTask.cdmaBid = cursor.getString(cursor.getColumnIndex("DS_CDMA_BID"));
						mediaTask.mediaCount = cursor.getInt(cursor.getColumnIndex("NR_MEDIA_COUNT"));
						mediaTask.sendErrorsCount = cursor.getInt(cursor.getColumnIndex("NR_SEND_ERRORS_COUNT"));
						mediaTask.uncertainGpsStatus = cursor.getInt(cursor.getColumnIndex("NR_UNCERTAIN_GPS_STATUS"));
					}
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return mediaTask;
	}
	
	/**
	 * Counts media items across all tasks; 0 also when the database is unavailable.
	 */
	public int countMediaItems()
	{
		int returnValue = 0;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery("SELECT COUNT(*) AS TOTAL FROM media_items_transfer", null);
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
						returnValue = cursor.getInt(0);
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Counts rows of one catalogue, categories included; 0 means none imported or no database.
	 */
	public int countDescriptionsByType(long type)
	{
		int returnValue = 0;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery("SELECT COUNT(*) AS TOTAL FROM descriptions WHERE NR_TYPE = ?",
										new String[] {Long.toString(type)});
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
						returnValue = cursor.getInt(0);
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * LIKE without wildcards compares the whole name, ignoring ASCII case, so "IMG.JPG" counts a
	 * stored "img.jpg". A nonzero result means an item with that file name exists.
	 */
	public int countMediaItemsByFilename(String filename)
	{
		int returnValue = 0;
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery("SELECT COUNT(*) AS TOTAL FROM media_items_transfer WHERE DS_MEDIA_FILENAME LIKE ?", new String[] { filename });
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
						returnValue = cursor.getInt(0);
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Looks up a caption by code across all types with LIKE, so ASCII case is ignored; when
	 * several rows share the code, the first one returned wins. Returns an empty string when none
	 * matches.
	 */
	public String getDescriptionCaption(String abbrev)
	{
		String returnValue = "";
		SQLiteDatabase db = null;
		
		if(instance != null) db = instance.getReadableDatabase();
		if((db != null) && (db.isOpen() == true))
		{
			Cursor cursor = db.rawQuery("SELECT * FROM descriptions WHERE DS_COD_ABBREV LIKE ?",
										new String[] {abbrev});
			if(cursor != null)
			{
				try
				{
					if((cursor.getCount() > 0) && (cursor.moveToFirst() == true))
						returnValue = cursor.getString(cursor.getColumnIndex("DS_CAPTION"));
				}
				catch(Exception ex) {}
				finally
				{
					if((cursor != null) && (cursor.isClosed() == false))
						cursor.close();
				}
			}
		}
		return returnValue;
	}
	
	/**
	 * Turns on SQLite foreign-key enforcement on API 16 and above, where
	 * setForeignKeyConstraintsEnabled exists; the tables declare no foreign keys, so related rows
	 * are still deleted explicitly.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onConfigure(SQLiteDatabase db)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			super.onConfigure(db);
			db.setForeignKeyConstraintsEnabled(true);
		}
	}
	
	// Cria as tabelas do banco de dados. Roda quando o banco de dados ainda não existe.
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The statements run in order inside one try; an exception stops the remaining ones and is
		// not rethrown.
		if(db != null)
		{
			try
			{
				// Index names match those in onUpgrade; both must stay in step so fresh and
				// upgraded databases end with the same schema.
				db.execSQL(createEventsQueueSql);
				db.execSQL("CREATE INDEX IDX_ST_SENT ON events_queue (ST_SENT)");
				db.execSQL(createMessagesSql);
				db.execSQL("CREATE INDEX IDX_ST_VIEW ON messages (ST_VIEW)");
				db.execSQL(createMediaTransferTasksSql);
				db.execSQL(createMediaItemsTransferSql);
				db.execSQL("CREATE INDEX IDX_SEQ_MEDIA_TRANSFER_TASK_ID ON media_items_transfer (SEQ_MEDIA_TRANSFER_TASK_ID)");
				db.execSQL(createDescriptionsSql);
				db.execSQL("CREATE INDEX IDX_SEQ_DESC_FATHER ON descriptions (SEQ_DESC_FATHER)");
				db.execSQL("CREATE INDEX IDX_NR_TYPE ON descriptions (NR_TYPE)");
			}
			catch(Exception ex) {}
		}
	}
	
	// Atualiza a estrutura de tabelas, se a versão configurada receber uma
	// atualização. O parametro oldVersion informa a versão anterior.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(db != null)
		{
			try
			{				
				// The steps are cumulative: each runs when the old version is below its number, so
				// a database at version 3 runs the 4, 5 and 8 steps in that order. Databases at
				// versions 6 and 7 only rebuild descriptions.
				if(oldVersion < 2)
				{
					db.execSQL("CREATE INDEX IDX_ST_SENT ON events_queue (ST_SENT)");
					db.execSQL("CREATE INDEX IDX_ST_VIEW ON messages (ST_VIEW)");
				}
				
				if(oldVersion < 3)
				{
					// ALTER TABLE ADD gives existing rows the new columns with their defaults: 0
					// for the two integers, NULL for the validity date.
					db.execSQL("ALTER TABLE messages ADD DT_MESSAGE_VALIDITY DATETIME");
					db.execSQL("ALTER TABLE messages ADD ST_CONTROL_VALIDITY INTEGER DEFAULT 0");
					db.execSQL("ALTER TABLE messages ADD NR_VALIDITY_PERIOD INTEGER DEFAULT 0");
				}
				
				if(oldVersion < 4)
				{
					db.execSQL(createMediaTransferTasksSql);
					db.execSQL(createMediaItemsTransferSql);
					db.execSQL("CREATE INDEX IDX_SEQ_MEDIA_TRANSFER_TASK_ID ON media_items_transfer (SEQ_MEDIA_TRANSFER_TASK_ID)");
				}
				
				if(oldVersion < 5)
				{
					db.execSQL(createDescriptionsSql);
					db.execSQL("CREATE INDEX IDX_SEQ_DESC_FATHER ON descriptions (SEQ_DESC_FATHER)");
					db.execSQL("CREATE INDEX IDX_NR_TYPE ON descriptions (NR_TYPE)");
				}
				
				// Dropping and recreating descriptions discards every imported catalogue, which
				// must be imported again; DROP TABLE also drops its indexes, so the index names
				// can be reused. From versions below 5 the table is created in the previous step
				// and then rebuilt here.
				if(oldVersion < 8)
				{
					db.execSQL("DROP TABLE IF EXISTS descriptions");
					db.execSQL(createDescriptionsSql);
					db.execSQL("CREATE INDEX IDX_SEQ_DESC_FATHER ON descriptions (SEQ_DESC_FATHER)");
					db.execSQL("CREATE INDEX IDX_NR_TYPE ON descriptions (NR_TYPE)");
				}
			}
			catch(Exception ex) {}
		}
	}
}
