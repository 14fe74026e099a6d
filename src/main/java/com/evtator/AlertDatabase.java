/*
 * Stores the app's data in one SQLite database, "EVTATOR" at version 5, through a single shared
 * instance built on the application context. It holds saved routes between two stations, per-date
 * train info lists, the stops of each train, a list of train numbers, last-update times per train
 * and station, user alerts, alert update records and a short alert history. Each method opens the
 * helper's database, runs one query or a small delete-then-insert sequence, and maps cursor rows
 * into AlertRecord, AlertHistory, AlertUpdate, TrainInfo, SavedRoute or StationTime objects.
 * Several reads use column positions, so the column order in onCreate has to stay as it is.
 */
package com.evtator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AlertDatabase
{
  /**
   * Application context, passed to the helper so the database opens against it.
   */
  private Context context;
  /**
   * Every method gets its database through this helper; SQLiteOpenHelper opens the file on the
   * first getReadableDatabase or getWritableDatabase call and runs onCreate or onUpgrade at that
   * point.
   */
  private DatabaseHelper helper;
  /**
   * Shared instance created by the first getInstance call that passes a non-null context.
   */
  private static AlertDatabase instance;
  
  /**
   * The version number 5 passed here is what SQLiteOpenHelper compares against the stored version;
   * raising it makes onUpgrade run with the old number on the next open.
   */
  private AlertDatabase(Context context)
  {
    this.context = context;
    helper = new DatabaseHelper(this.context, "EVTATOR", null, 5);
  }
  
  /**
   * If the first call passes null, this returns null and creates nothing; once an instance exists,
   * later contexts are ignored and the same object is returned.
   */
  public static AlertDatabase getInstance(Context context)
  {
    if (context != null && instance == null)
      instance = new AlertDatabase(context.getApplicationContext());

    return instance;
  }
  
  public class DatabaseHelper extends SQLiteOpenHelper
  {
    public DatabaseHelper(Context context, String name,
        SQLiteDatabase.CursorFactory factory, int version)
    {
      super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // The trains columns are, by position, 0 _id, 1 fromstationname, 2 tostationname, 3
      // fromstationid, 4 tostationid, 5 fromtime, 6 totime, 7 lastupdateddate; getTrainByDate and
      // getAllTrains read them by these numbers.
      db.execSQL("CREATE TABLE IF NOT EXISTS trains (_id integer primary key autoincrement, "
          + "fromstationname text, tostationname text, fromstationid text, tostationid text, "
          + "fromtime text, totime text, lastupdateddate text)");
      // Positions 1 to 4 (tnumber, atime, dtime, runsonweekend) are what getTrainInfosByDate reads
      // by index.
      db.execSQL("CREATE TABLE IF NOT EXISTS traininfo (_id integer primary key autoincrement, "
          + "tnumber text, atime text, dtime text,  runsonweekend text, lastupdateddate text)");
      // Positions 1 to 3 (tnumber, stationname, atime) are read by index in getTrainStops.
      db.execSQL("CREATE TABLE IF NOT EXISTS trainslist (_id integer primary key autoincrement, "
          + "tnumber text, stationname text, atime text)");
      db.execSQL("CREATE TABLE IF NOT EXISTS trainnumber (_id integer primary key autoincrement, "
          + "tnumber text)");
      // This table has no _id, so insertLastUpdated and insertAlertHistory remove rows through
      // SQLite's implicit rowid.
      db.execSQL("CREATE TABLE IF NOT EXISTS train_last_updated (last_updated_train_no text, last_updated_stn text, "
          + "last_updated_time text)");
      // Rows here have no key column; every update, delete and lookup matches on the route, train
      // and station triple.
      db.execSQL("CREATE TABLE IF NOT EXISTS train_alerts (alert_route text, "
          + "alert_train text, alert_station text, alert_time text, "
          + "alert_set_time text, alert_last_net_not_time text, alert_last_alert_date text, alert_is_repeat integer, "
          + "alert_days text, alert_runs_on_weekend integer, alert_status integer)");
      db.execSQL("CREATE TABLE IF NOT EXISTS alert_updates (alert_update_route text, alert_update_train text, "
          + "alert_update_stn text, alert_update_last_stn text, alert_update_time text, alert_update_delay_alerted integer)");
      db.execSQL("CREATE TABLE IF NOT EXISTS alerts_history (alert_history_msg text, "
          + "alert_history_date text)");
    }

    /**
     * Old versions 1 to 4 keep their data and only gain the history table; any other old version
     * drops every table. In both cases onCreate then runs, and its IF NOT EXISTS statements create
     * only what is missing. For example, going from 3 to 5 adds alerts_history and leaves the
     * other tables and their rows in place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      switch (oldVersion)
      {
        case 1:
          createHistoryTable(db);
            break;
        case 2:
          createHistoryTable(db);
            break;
        case 3:
          createHistoryTable(db);
            break;
        case 4:
          createHistoryTable(db);
            break;
        default:
          dropTables(db);
            break;
      }

      // After a drop this rebuilds all tables; after the per-version cases it adds any table that
      // does not exist yet.
      onCreate(db);
    }
    
    /**
     * Uses the same statement as onCreate, so an upgraded database ends up with the same history
     * layout as a fresh one.
     */
    private void createHistoryTable(SQLiteDatabase db)
    {
      db.execSQL("CREATE TABLE IF NOT EXISTS alerts_history (alert_history_msg text, "
          + "alert_history_date text)");
    }

    private void dropTables(SQLiteDatabase db)
    {
      db.execSQL("DROP TABLE IF EXISTS trains");
      db.execSQL("DROP TABLE IF EXISTS traininfo");
      db.execSQL("DROP TABLE IF EXISTS trainslist");
      db.execSQL("DROP TABLE IF EXISTS trainnumber");
      db.execSQL("DROP TABLE IF EXISTS train_last_updated");
      db.execSQL("DROP TABLE IF EXISTS train_alerts");
      db.execSQL("DROP TABLE IF EXISTS alert_updates");
      db.execSQL("DROP TABLE IF EXISTS alerts_history");
    }
  }

  /**
   * Inserts a dot into four-character times, so "0930" becomes "09.30"; null or any other length
   * is returned as given, so "9:30" stays "9:30".
   */
  private String formatTime(String time)
  {
    return (time != null && time.length() == 4) ?  time.substring(0, 2)+"."+time.substring(2) : time;
  }
  
  /**
   * Returns 0 both when no row matches and when any exception is thrown, so callers cannot tell
   * these cases apart from a stored 0.
   */
  protected long getLastUpdatedTime(String train, String stn)
  {
    long time = 0;
    
    try
    {
      SQLiteDatabase db = helper.getReadableDatabase();
      Cursor c = db.rawQuery("select * from train_last_updated where last_updated_train_no=?"
          + " AND last_updated_stn=?", new String[] { train, stn });
      
      if (c.moveToFirst())
      {
        time = c.getLong(c.getColumnIndex("last_updated_time"));
      }
      
      c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return time;
  }
  
  /**
   * Reads the first alert row matching route, train and station and returns 0 when none matches;
   * insertTrainAlert does not set this column, so it stays NULL until updateLastNetNotTime writes
   * it.
   */
  protected long getLastNetNotTime(String route, String train, String stn)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor c = db.rawQuery("select * from train_alerts where alert_route=? AND alert_train=? AND alert_station=?", new String[]{route, train, stn});

    long time = 0;

    if (c.moveToFirst())
    {
      time = c.getLong(c.getColumnIndex("alert_last_net_not_time"));
    }

    c.close();
    return time;
  }
  
  /**
   * Same lookup as getLastNetNotTime, but reads the last alert date column, which is also left
   * unset by insertTrainAlert.
   */
  protected long getLastAlertDate(String route, String train, String stn)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor c = db.rawQuery("select * from train_alerts where alert_route=? AND alert_train=? AND alert_station=?", new String[]{route, train, stn});

    long time = 0;

    if (c.moveToFirst())
    {
      time = c.getLong(c.getColumnIndex("alert_last_alert_date"));
    }

    c.close();
    return time;
  }
  
  /**
   * Updates every alert row with this route, train and station; if none exists nothing is written,
   * because no row is inserted here.
   */
  protected void updateLastNetNotTime(long time, String route, String train, String stn)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues vals = new ContentValues();
    vals.put("alert_last_net_not_time", time);

    db.update("train_alerts", vals, "alert_route=? AND alert_train=? AND alert_station=?",
        new String[] { route, train, stn });
  }
  
  /**
   * Like updateLastNetNotTime, this only changes existing rows with the triple and never inserts.
   */
  protected void updateLastAlertDate(long time, String route, String train, String stn)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues vals = new ContentValues();
    vals.put("alert_last_alert_date", time);

    db.update("train_alerts", vals, "alert_route=? AND alert_train=? AND alert_station=?",
        new String[] { route, train, stn });
  }
  
  /**
   * The row count is checked first, and the insert happens only while the table holds fewer than 3
   * alerts; a fourth call returns without a write or any signal to the caller. The two last-time
   * columns are left NULL here.
   */
  protected void insertTrainAlert(AlertRecord record)
  {
    SQLiteDatabase writeDb = helper.getWritableDatabase();
    Cursor readCursor = writeDb.rawQuery("select * from train_alerts", null);
    readCursor.moveToFirst();
    
    if (readCursor.getCount() < 3)
    {
      ContentValues vals = new ContentValues();
      vals.put("alert_route", record.route);
      vals.put("alert_train", record.trainNo);
      vals.put("alert_station", record.station);
      vals.put("alert_time", record.departureTime);
      vals.put("alert_set_time", record.createdTime);
      vals.put("alert_is_repeat", record.isRepeat ? 1 : 0);
      vals.put("alert_days", record.days);
      vals.put("alert_runs_on_weekend", record.runsOnWeekend ? 1 : 0);
      vals.put("alert_status", record.isActive ? 1: 0);
  
      writeDb.insert("train_alerts", null, vals);
    }
    
    readCursor.close();
  }
  
  /**
   * Keeps the history at most 10 rows: the count is taken before the insert, and at exactly 10 one
   * row picked by "limit 1" with no ORDER BY is deleted. For example, 10 rows become 9 and then 10
   * again after the insert.
   */
  protected void insertAlertHistory(String message, long msgTime)
  {
    SQLiteDatabase writeDb = helper.getWritableDatabase();

    Cursor readCursor = writeDb.rawQuery("select * from alerts_history", null);

    readCursor.moveToFirst();

    if (readCursor.getCount() == 10)
    {
      writeDb.delete("alerts_history", "rowid IN (Select rowid from alerts_history limit 1)", null);
    }

    ContentValues vals = new ContentValues();
    vals.put("alert_history_msg", message);
    vals.put("alert_history_date", msgTime);

    writeDb.insert("alerts_history", null, vals);

    readCursor.close();
  }

  /**
   * Keeps the table near 20 rows. At 20 rows it first deletes one row picked by "limit 1", then
   * deletes any row for this train and station, then inserts one. That leaves one row per pair,
   * which is what getLastUpdatedTime relies on. For example, 20 rows that include the pair become
   * 19, then 18, then 19.
   */
  protected void insertLastUpdated(String train, String stn, long time)
  {
    SQLiteDatabase writeDb = helper.getWritableDatabase();
    Cursor readCursor = writeDb.rawQuery("select * from train_last_updated", null);
    readCursor.moveToFirst();
    
    if (readCursor.getCount() == 20)
    {
      writeDb.delete("train_last_updated", "rowid IN (Select rowid from train_last_updated limit 1)", null);
    }
    
    // The new time replaces the one kept for this train and station.
    writeDb.delete("train_last_updated", "last_updated_train_no=? AND last_updated_stn=?", new String[] { train, stn });
    {
      ContentValues vals = new ContentValues();
      vals.put("last_updated_train_no", train);
      vals.put("last_updated_stn", stn);
      vals.put("last_updated_time", time);
  
      writeDb.insert("train_last_updated", null, vals);
    }
    
    readCursor.close();
  }
  
  /**
   * Always appends a row and never replaces one, so repeated calls for the same keys build up
   * rows, and getAlertUpdate returns only the first match.
   */
  protected void insertAlertUpdate(String route, String train, String updatedStn, String netUpdatedStn, long updatedTime)
  {
    SQLiteDatabase writeDb = helper.getWritableDatabase();
    
    ContentValues vals = new ContentValues();
    vals.put("alert_update_route", route);
    vals.put("alert_update_train", train);
    vals.put("alert_update_stn", updatedStn);
    vals.put("alert_update_last_stn", netUpdatedStn);
    vals.put("alert_update_time", updatedTime);
    // A false boolean is stored by SQLite as 0, and getAlertUpdate reads it back as not alerted by
    // comparing it with 1.
    vals.put("alert_update_delay_alerted", false);

    writeDb.insert("alert_updates", null, vals);
  }
  
  /**
   * True when the trainnumber table has at least one row; moveToFirst already fails on an empty
   * cursor, so the inner count check only repeats that test.
   */
  protected boolean hasTrainNumbers()
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    
    Cursor c = db.rawQuery("select * from trainnumber", null);
    
    if (c.moveToFirst())
    {
      if (c.getCount() != 0)
      {
        c.close();
        return true;
      }
      else
      {
        c.close();
        return false;
      }
    }
    else
    {
      c.close();
      return false;
    }
  }
  
  /**
   * True when at least one stop is stored for this train number, using the same moveToFirst check
   * as hasTrainNumbers.
   */
  protected boolean hasTrainStops(String trainno)
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    
    Cursor c = db.rawQuery("select * from trainslist WHERE tnumber=?", new String[] { trainno });
    
    if (c.moveToFirst())
    {
      if (c.getCount() != 0)
      {
        c.close();
        return true;
      }
      else
      {
        c.close();
        return false;
      }
    }
    else
    {
      c.close();
      return false;
    }
  }
  
  /**
   * Returns the rows in whatever order SQLite yields, since the query has no ORDER BY; an empty
   * table gives an empty list, not null.
   */
  protected ArrayList<AlertHistory> getAlertHistory()
  {
    ArrayList<AlertHistory> histories = new ArrayList<AlertHistory>();
    
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor c = db.rawQuery("select * from alerts_history", null);
    
    if (c.moveToFirst())
    {
      do
      {
        AlertHistory hist = new AlertHistory();
        hist.message = c.getString(c.getColumnIndex("alert_history_msg"));
        hist.time = c.getLong(c.getColumnIndex("alert_history_date"));
        histories.add(hist);
      } while (c.moveToNext());
    }
    
    c.close();
    
    return histories;
  }
  
  /**
   * Integer flag columns count as true only when they equal 1, so a 0, a NULL or any other value
   * reads as false.
   */
  protected ArrayList<AlertRecord> getTrainAlerts()
  {
    ArrayList<AlertRecord> records = new ArrayList<AlertRecord>();
    
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor c = db.rawQuery("select * from train_alerts", null);
    
    if (c.moveToFirst())
    {
      do
      {
        AlertRecord record = new AlertRecord();
        record.route = c.getString(c.getColumnIndex("alert_route"));
        record.trainNo = c.getString(c.getColumnIndex("alert_train"));
        record.station = c.getString(c.getColumnIndex("alert_station"));
        record.departureTime = c.getString(c.getColumnIndex("alert_time"));
        record.createdTime = c.getLong(c.getColumnIndex("alert_set_time"));
        record.isRepeat = c.getInt(c.getColumnIndex("alert_is_repeat")) == 1;
        record.days = c.getString(c.getColumnIndex("alert_days"));
        record.runsOnWeekend = c.getInt(c.getColumnIndex("alert_runs_on_weekend")) == 1;
        record.isActive = c.getInt(c.getColumnIndex("alert_status")) == 1;
        records.add(record);
      } while (c.moveToNext());
    }
    
    c.close();
    
    return records;
  }
  
  /**
   * Matches on all four keys including the last station; returns null when no row exists, so
   * callers must check for null before using the result.
   */
  protected AlertUpdate getAlertUpdate(String route, String train, String updatedStn, String netUpdatedStn)
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor c = db.rawQuery("select * from alert_updates where alert_update_route=? AND alert_update_train=? AND "
        + "alert_update_stn=? AND alert_update_last_stn=?", 
        new String[] { route, train, updatedStn, netUpdatedStn });
    
    AlertUpdate update = null;
    
    if (c.moveToFirst())
    {
      update = new AlertUpdate();
      update.lastStation = c.getString(c.getColumnIndex("alert_update_last_stn"));
      update.time = c.getLong(c.getColumnIndex("alert_update_time"));
      update.delayAlerted = c.getInt(c.getColumnIndex("alert_update_delay_alerted")) == 1;
    }
    
    c.close();
    
    return update;
  }

  /**
   * Changes the status of every alert row with the record's route, train and station; the other
   * fields of the record are not used.
   */
  protected void updateAlertStatus(boolean isActive, AlertRecord record)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues vals = new ContentValues();
    vals.put("alert_status", isActive ? 1 : 0);
    
    db.update("train_alerts", vals, "alert_route=? AND alert_train=? AND alert_station=?",
        new String[] { record.route, record.trainNo, record.station });
  }

  /**
   * Matches on route, train and station only, so it deletes the rows for every last-station value;
   * it returns true when at least one row was removed.
   */
  protected boolean deleteAlertUpdate(String route, String train, String stn)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    int deleted = db.delete("alert_updates", "alert_update_route=? AND alert_update_train=? AND alert_update_stn=?",
        new String[] { route, train, stn });
   
    return deleted > 0;
  }

  /**
   * Stores true as 1 on every update row that matches all four keys; getAlertUpdate then reports
   * delayAlerted as true.
   */
  protected void markDelayAlerted(String route, String train, String updatedStn, String netUpdatedStn)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    ContentValues vals = new ContentValues();
    vals.put("alert_update_delay_alerted", true);

    db.update(
        "alert_updates",
        vals,
        "alert_update_route=? AND alert_update_train=? AND alert_update_stn=? AND alert_update_last_stn=?",
        new String[] { route, train, updatedStn, netUpdatedStn });
  }

  /**
   * Deletes by the same route, train and station triple used for updates, and returns true only
   * when some row was removed.
   */
  protected boolean deleteTrainAlert(AlertRecord record)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    int deleted = db.delete(
        "train_alerts", 
        "alert_route=? AND alert_train=? AND alert_station=?",
        new String[] { record.route, record.trainNo, record.station });

    return deleted > 0;
  }

  /**
   * A route with the same station ids and times is replaced by deleting it and inserting a new
   * row. The new row gets a higher _id, so getAllTrains lists it first. The station names and date
   * are not part of the match and take the new values.
   */
  public void saveTrain(String fromstationname, String tostationname,
      String fromstationid, String tostationid, String fromtime,
      String totime, String lastUpdatedDate)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor c = db.rawQuery(
        "select * from trains WHERE fromstationid=?"
            + " and tostationid=? and fromtime=?"
            + " and totime=?", new String[] { fromstationid, tostationid, fromtime, totime });

    c.moveToFirst();

    ContentValues vals = new ContentValues();

    if (c.getCount() > 0)
    {
      db.delete("trains", "fromstationid=?"
          + " and tostationid=? and fromtime=?"
          + " and totime=?", new String[] { fromstationid, tostationid, fromtime, totime });
    }

    {
      vals.put("fromstationname", fromstationname);
      vals.put("tostationname", tostationname);
      vals.put("fromstationid", fromstationid);
      vals.put("tostationid", tostationid);
      vals.put("fromtime", fromtime);
      vals.put("totime", totime);
      vals.put("lastupdateddate", lastUpdatedDate);

      db.insert("trains", null, vals);
    }

    c.close();
  }

  /**
   * The first stop's train name is used as the key for the whole list, so all entries are assumed
   * to belong to one train; the old stops for it are deleted, then each stop is inserted in list
   * order.
   */
  public void saveTrainStops(List<StationTime> trainsList)
  {
    if (trainsList == null || trainsList.size() == 0)
      return;

    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor c = db.rawQuery("select * from trainslist WHERE tnumber=?",
      new String[] { trainsList.get(0).trainName });

    c.moveToFirst();

    ContentValues vals = null;

    if (c.getCount() > 0 && trainsList != null && trainsList.size() > 0)
    {
      db.delete("trainslist", "tnumber=?",
          new String[] { trainsList.get(0).trainName });
    }

    for (int i = 0; i < trainsList.size(); i++)
    {
      vals = new ContentValues();
      vals.put("tnumber", trainsList.get(i).trainName);
      vals.put("stationname", trainsList.get(i).stationName);
      vals.put("atime", trainsList.get(i).arrivalTime);

      // Inserting Row
      db.insert("trainslist", null, vals);
    }

    c.close();
  }

  /**
   * Rows for this date are replaced only when the new list is non-empty; any exception is printed
   * and swallowed, so a failed save leaves no signal for the caller.
   */
  public void saveTrainInfos(List<TrainInfo> trainInfos,
      String lastUpdatedDate)
  {
    SQLiteDatabase db = null;

    try
    {
      db = helper.getWritableDatabase();
    Cursor c = db
        .rawQuery("select * from traininfo WHERE lastupdateddate=?",
            new String[] { lastUpdatedDate });

    c.moveToFirst();

    ContentValues vals = null;

    if (c.getCount() > 0 && trainInfos != null && trainInfos.size() > 0)
    {
      db.delete("traininfo", "lastupdateddate=?",
          new String[] { lastUpdatedDate });
    }

    {
      for (int i = 0; i < trainInfos.size(); i++)
      {
        vals = new ContentValues();
        vals.put("tnumber", trainInfos.get(i).trainName);
        vals.put("atime", trainInfos.get(i).startTime);
        vals.put("dtime", trainInfos.get(i).stopTime);
        vals.put("runsonweekend", trainInfos.get(i).runsOnWeekend);
        vals.put("lastupdateddate", lastUpdatedDate);

        // Inserting Row
        db.insert("traininfo", null, vals);
      }
    }

    c.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The whole table is cleared only when it already has rows and the new list is non-empty, and
   * then each train name is inserted in list order.
   */
  public void saveTrainNumbers(List<StationTime> trainList)
  {
    SQLiteDatabase db = helper.getWritableDatabase();
    Cursor c = db.rawQuery("select * from trainnumber", null);

    c.moveToFirst();

    ContentValues vals = null;

    if (c.getCount() > 0 && trainList != null && trainList.size() > 0)
    {
      db.delete("trainnumber", null, null);
    }

    for (int i = 0; i < trainList.size(); i++)
    {
      vals = new ContentValues();
      vals.put("tnumber", trainList.get(i).trainName);

      // Inserting Row
      db.insert("trainnumber", null, vals);
    }

    c.close();
  }

  /**
   * Removes the train info list and the saved route stored under this date together; an exception
   * is printed and swallowed.
   */
  public void deleteTrainsByDate(String lastUpdatedDate)
  {
    try
    {
      SQLiteDatabase db = helper.getWritableDatabase();

      db.delete("traininfo", "lastupdateddate=?",
          new String[] { lastUpdatedDate });
      db.delete("trains", "lastupdateddate=?", new String[] { lastUpdatedDate });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads columns by position (1 tnumber, 2 atime, 3 dtime, 4 runsonweekend) into the matching
   * TrainInfo fields; no match gives an empty list.
   */
  public List<TrainInfo> getTrainInfosByDate(String lastUpdatedDate)
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor c = db
        .rawQuery("select * from traininfo WHERE lastupdateddate=?",
            new String[] { lastUpdatedDate });

    TrainInfo trainInfo = null;
    List<TrainInfo> trainInfos = new ArrayList<TrainInfo>();

    if (c.moveToFirst())
    {
      do
      {
        trainInfo = new TrainInfo();
        trainInfo.trainName = c.getString(1);
        trainInfo.startTime = c.getString(2);
        trainInfo.stopTime = c.getString(3);
        trainInfo.runsOnWeekend = c.getString(4);
        trainInfos.add(trainInfo);
      } while (c.moveToNext());
    }

    c.close();

    return trainInfos;
  }

  /**
   * Returns a new SavedRoute with unset fields instead of null when no route has this date; only
   * the first matching row is read.
   */
  public SavedRoute getTrainByDate(String lastUpdatedDate)
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor c = db.rawQuery("select * from trains WHERE lastupdateddate=?",
        new String[] { lastUpdatedDate });

    SavedRoute savedTrain = new SavedRoute();

    if (c.moveToFirst())
    {
      savedTrain.fromStationName = c.getString(1);
      savedTrain.toStationName = c.getString(2);
      savedTrain.fromTime = c.getString(5);
      savedTrain.toTime = c.getString(6);
      savedTrain.fromStationId = c.getString(3);
      savedTrain.toStationId = c.getString(4);
    }

    c.close();
    return savedTrain;
  }

  /**
   * Returns null when no route with these ids and times has been saved through saveTrain.
   */
  public String getLastUpdatedDate(String fromstationid, String tostationid,
      String fromtime, String totime)
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor c = db
        .rawQuery(
            "select lastupdateddate from trains WHERE fromstationid=?"
                + " and tostationid=?"
                + " and fromtime=? and totime=?",
                new String[] { fromstationid, tostationid, fromtime, totime });

    String dateString = null;

    if (c.moveToFirst())
    {
      dateString = c.getString(0);
    }

    c.close();
    return dateString;
  }

  /**
   * Column 1 holds the train number, and it is stored in stationName of each StationTime; the loop
   * runs on getCount so an empty table yields an empty list.
   */
  public List<StationTime> getTrainNumbers()
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor c = db.rawQuery("select * from trainnumber", null);

    c.moveToFirst();
    StationTime stationTime = null;
    List<StationTime> trains = new ArrayList<StationTime>();

    if (c.getCount() > 0)
    {
      do
      {
        stationTime = new StationTime();
        stationTime.stationName = c.getString(1);
        trains.add(stationTime);
      } while (c.moveToNext());
    }

    c.close();
    return trains;
  }

  /**
   * Each arrival time goes through formatTime, so stored "0930" comes back as "09.30".
   */
  public List<StationTime> getTrainStops(String trainNumber)
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor c = db.rawQuery(
        "select * from trainslist WHERE tnumber=?",
        new String[] { trainNumber });

    StationTime stTime = null;
    List<StationTime> trains = new ArrayList<StationTime>();

    if (c.moveToFirst())
    {
      do
      {
        stTime = new StationTime();
        stTime.trainName = c.getString(1);
        stTime.stationName = c.getString(2);
        stTime.arrivalTime = formatTime(c.getString(3));
        trains.add(stTime);
      } while (c.moveToNext());
    }

    c.close();

    return trains;
  }

  /**
   * Ordering by _id descending returns the most recently saved route first. Both times are
   * formatted, and the station ids are not read into the result.
   */
  public List<SavedRoute> getAllTrains()
  {
    SQLiteDatabase db = helper.getReadableDatabase();
    Cursor c = db.rawQuery("select * from trains ORDER BY _id DESC", null);

    SavedRoute trainInfo = null;
    List<SavedRoute> trains = new ArrayList<SavedRoute>();

    if (c.moveToFirst())
    {
      do
      {
        trainInfo = new SavedRoute();
        trainInfo.fromStationName = c.getString(1);
        trainInfo.toStationName = c.getString(2);
        trainInfo.fromTime = formatTime(c.getString(5));
        trainInfo.toTime = formatTime(c.getString(6));
        trainInfo.lastUpdatedDate = c.getString(7);
        trains.add(trainInfo);
      } while (c.moveToNext());
    }

    c.close();
    return trains;
  }
}
