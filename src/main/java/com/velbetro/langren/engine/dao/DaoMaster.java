package com.velbetro.langren.engine.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 3): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {     //《master大师》(schema version 3方案版本 )：知道所有 数据访问对象.
    /**
     * Raising this number sends an existing database through onUpgrade. With DevOpenHelper that
     * drops every table, so all stored chat and news messages are lost.
     */
    public static final int SCHEMA_VERSION = 3; //方案版本，此处为3

    //将创建所有表委托给各DAO的静态方法 ,dropAllTables同理
    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) { //创建表, 参数为数据库和是否仅在表不存在时创建
        // A new entity DAO has to be added here, in dropAllTables and in the constructor.
        // Otherwise its table is missing after create, or left over after an upgrade.
        ChatMessageBeanDao.createTable(db, ifNotExists);    //ChatMessageBeanDao来创建表
        NewsMessageBeanDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {    //删除表
        ChatMessageBeanDao.dropTable(db, ifExists); //ChatMessageBeanDao来删除表
        NewsMessageBeanDao.dropTable(db, ifExists);
    }
    
    /**
     * Opens the database through a {@link DevOpenHelper} and returns a new session.
     */
    public static DaoSession newDevSession(Context context, String name) {  //开发会话 新建
        // Each call builds a new helper and master, so a version change here goes through
        // DevOpenHelper's drop-and-recreate path.
        Database db = new DevOpenHelper(context, name).getWritableDb(); //创建连接并得到数据库
        DaoMaster daoMaster = new DaoMaster(db);    //得到数据访问对象
        return daoMaster.newSession();  //会话
    }
    
    public DaoMaster(SQLiteDatabase db) {//新建DaoMaster的方法
        this(new StandardDatabase(db));//包装为StandardDatabase
    }

    //注意是在DaoMaster里注册实体dao
    public DaoMaster(Database db) {  //参数为数据库
        // Each DAO must be registered here. DaoSession looks up every config in daoConfigMap, and
        // a missing one fails on clone with a NullPointerException.
        super(db, SCHEMA_VERSION);
        //注册schema方案
        registerDaoClass(ChatMessageBeanDao.class); //将ChatMessageBeanDao注册
        registerDaoClass(NewsMessageBeanDao.class);     
    }
    
    public DaoSession newSession() {    //新建session
        // Session scope: within one session, loading the same key returns the same cached entity
        // object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);//将数据库，确认符范围类型，DAO配置 送进DaoSession
    }
    
    public DaoSession newSession(IdentityScopeType type) {  //新建session 同时传入了确认符范围类型
        return new DaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Calls {@link #createAllTables(Database, boolean)} in   {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {    //抽象类 ，创建表时调用createAllTables
        
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }
        
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {    //与上面区别在于第三个参数CursorFactory
            super(context, name, factory, SCHEMA_VERSION);
        }
        
        @Override
        public void onCreate(Database db) {  //创建表
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because this runs only on a new database or right after
            // dropAllTables, so the tables never exist yet.
            createAllTables(db, false);
        }
    }
    
    /** Does a drop-all+create-all on upgrade. */
    public static class DevOpenHelper extends OpenHelper {  //重写OpenHelper的两个构造
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }
        
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }
        
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Dropping runs before onCreate so the CREATE statements find no old tables; ifExists
            // true lets a table that was never created pass.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    
}
