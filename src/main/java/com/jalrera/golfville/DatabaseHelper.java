/*
 * Local SQLite store for name, surname, phone and email rows in table gh9 of jalrera21.db.
 * SQLiteOpenHelper runs onCreate to build the table the first time getWritableDatabase or
 * getReadableDatabase opens the file; insertrecord adds a row and getrecords writes every row to
 * the log.
 */
package com.jalrera.golfville;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

  public static final String DATABASE_NAME = "jalrera21.db";
  public static final int DB_VERSION = 1;
  public static final String DATABASE_TABLE = "gh9";
  public static final String COLUMN_1 = "ID";
  public static final String COLUMN_2 = "NAME";
  public static final String COLUMN_3 = "SURNAME";
  public static final String COLUMN_4 = "MARKS";

  private SQLiteDatabase db;

  public DatabaseHelper(Context context){
    super(context, DATABASE_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // ID is assigned automatically; the column order ID, NAME, SURNAME, PHONE, EMAIL is what
    // getrecords' indexes 0 to 3 rely on.
    db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, NAME TEXT, SURNAME TEXT, PHONE TEXT, EMAIL TEXT)");

  }
  @Override
  public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion){}

  public void insertrecord(String name,String surname,String phone,String email){
    // getWritableDatabase creates the file and runs onCreate on first use, so insertrecord needs
    // no setup call first.
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues contentValues = new ContentValues();
    contentValues.put(COLUMN_2,name);
    contentValues.put(COLUMN_3,surname);
    contentValues.put("PHONE",phone);
    contentValues.put("EMAIL",email);
    db.insert(DATABASE_TABLE,null,contentValues);
  }

  public void getrecords(){
    SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
    Cursor cursor = sqLiteDatabase.rawQuery("Select * from " + DATABASE_TABLE, null);
    // moveToNext returns false straight away on an empty table, so nothing is logged.
    while(cursor.moveToNext()){
      int id = cursor.getInt(0);
      String name = cursor.getString(1);
      String surname = cursor.getString(2);
      String phone = cursor.getString(3);
      Log.e("ID",String.valueOf(id));
      Log.e("Name",name);
      Log.e("Surname",surname);
      Log.e("ID", String.valueOf(phone));
    }
  }

}
