/*
 * Keeps manually entered device records in one SQLite table keyed by IP address, managed through
 * SQLiteOpenHelper. The constructor opens a writable handle once, and every method reuses it;
 * opening it is what runs onCreate the first time. Records map to and from DeviceRecord column by
 * column in a fixed order: ipaddress, available, devicename, unitid, productname, serialno.
 * Lookups give null when nothing matches rather than throwing.
 */
package com.dalratix.pa.wirelessdcp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.scp.log.Logger;

public class DeviceDatabase2 extends SQLiteOpenHelper
{
    /**
     * The table name is shared by every query and by the create statement in onCreate.
     */
    private static final String DBNAME = "manualiplist.db", TABLENAME = "manualiplist";
    /**
     * Opened in the constructor and shared by every method below.
     */
    private SQLiteDatabase  database;
    private static Logger   log = new Logger( "ManualIpDbHelper", true );
    
    public DeviceDatabase2(Context context)
    {
        // Schema version 1 is passed to SQLiteOpenHelper, which calls onCreate when the database
        // file is first created.
        super( context, DBNAME, null, 1 );
        
        // Opening here runs onCreate on first use, so the table exists before any other method
        // touches it.
        database = getWritableDatabase();
    }
   
    public int countEntries()
    {
        // No filter is given, so the cursor holds every row and its count is the table size.
        Cursor c = database.query( TABLENAME, new String[]{ "ipaddress" }, null, null, null, null, null );
        int count;
        
        try
        {
            count = c.getCount();
        }
        finally
        {
            c.close();
        }
      
        return count;
    }
   
    public int deleteByIp( String ipaddress )
    {
        // Returns the number of rows removed, 0 when no row has that address; a null address
        // becomes the text "null" through String.valueOf.
        return database.delete( TABLENAME, "ipaddress=?", new String[]{ String.valueOf( ipaddress ) } );
    }
   
    public long insertEntry( DeviceRecord record )
    {
        ContentValues values = new ContentValues();
        values.put( "ipaddress", record.getAddress() );
        // The boolean is stored as an integer 1 or 0, which getEntry and findByIp read back with
        // getInt(1) > 0.
        values.put( "available", record.isAvailable() );
        values.put( "devicename", record.getDeviceName() );
        values.put( "unitid", record.getUnitId() );
        values.put( "productname", record.getProductName() );
        values.put( "serialno", record.getSerialNo() );
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, such as an address
        // already in the table under the primary key.
        return database.insert( TABLENAME, null, values );
    }
  
    /**
     * position is a zero-based row index in the order SQLite returns rows, since the query gives
     * no ordering.
     */
    public DeviceRecord getEntry( int position )
    {
        Cursor c = database.query( TABLENAME, new String[]{ "ipaddress", "available", "devicename", "unitid", "productname", "serialno" }, null, null, null, null, null );
        int    count;
        
        try
        {
            count = c.getCount();
            
            // An empty table gives null before any move or read.
            if( count == 0 )
            {
                log.debug( "count " + count );
                return null;
            }
            // The column indexes below follow the projection order of the query.
            c.moveToPosition( position );
            
            String ipaddress = c.getString( 0 );
            boolean available = c.getInt( 1 ) > 0;
            String devicename = c.getString( 2 );
            String unitid = c.getString( 3 );
            String productname = c.getString( 4 );
            String serialno = c.getString( 5 );
            
            log.debug( "current db ipaddress   : " + ipaddress );
            log.debug( "current db available   : " + available );
            log.debug( "current db devicename  : " + devicename );
            log.debug( "current db unitid      : " + unitid );
            log.debug( "current db productname : " + productname );
            log.debug( "current db serialno    : " + serialno );
            
            return new DeviceRecord( ipaddress, available, devicename, unitid, productname, serialno );
        }
        finally
        {
            // The finally block closes the cursor on the early return as well as on success.
            c.close();
        }
    }
 
    public int updateEntry( DeviceRecord record )
    {
        ContentValues values = new ContentValues();
        values.put( "ipaddress", record.getAddress() );
        values.put( "available", record.isAvailable() );
        values.put( "devicename", record.getDeviceName() );
        values.put( "unitid", record.getUnitId() );
        values.put( "productname", record.getProductName() );
        values.put( "serialno", record.getSerialNo() );
        
        // Matches on the record's own address, which is also written back unchanged, so the key
        // stays the same; returns 0 when no row has that address.
        return database.update( TABLENAME, values, "ipaddress=?", new String[]{ String.valueOf( record.getAddress() ) } );
    }
  
    public DeviceRecord findByIp( String ipaddress )
    {
        int    count;
        
        // A null address is logged and rejected before any query is built.
        if( ipaddress == null )
        {
            log.error( "ipaddress null" );
            return null;
        }
        
        // ipaddress is the primary key, so at most one row matches and the first row is the whole
        // result.
        Cursor c = database.query( TABLENAME, new String[]{ "ipaddress", "available", "devicename", "unitid", "productname", "serialno" }, "ipaddress=?", new String[]{ ipaddress }, null, null, null );
        
        try
        {
            count = c.getCount();
            
            if( count == 0 )
            {
                log.debug( "count " + count );
                return null;
            }
            
            c.moveToFirst();
            String ipaddr = c.getString( 0 );
            boolean available = c.getInt( 1 ) > 0;
            String devicename = c.getString( 2 );
            String unitid = c.getString( 3 );
            String productname = c.getString( 4 );
            String serialno = c.getString( 5 );
            
            log.debug( "current db ipaddress   : " + ipaddr );
            log.debug( "current db available   : " + available );
            log.debug( "current db devicename  : " + devicename );
            log.debug( "current db unitid      : " + unitid );
            log.debug( "current db productname : " + productname );
            log.debug( "current db serialno    : " + serialno );
            
            return new DeviceRecord( ipaddr, available, devicename, unitid, productname, serialno );
        }
        finally
        {
            c.close();
        }
    }
    
    @Override
    public void onCreate( SQLiteDatabase db )
    {
        // The primary key on ipaddress rejects a second row with the same address, which lets
        // updateEntry and deleteByIp target exactly one row.
        db.execSQL( "create table if not exists " + TABLENAME + "(ipaddress text primary key not null, available boolean, devicename text, unitid text, productname text, serialno text)" );
    }
    
    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
    }
}
