/*
 * Maps NewsMessageBean objects to rows of the NEWS_MESSAGE_BEAN table for greenDAO, in the column
 * order id, userName, userId, myId, imgUrl, textDes, time, notRead. createTable and dropTable
 * manage the schema; the bindValues pair fills a prepared statement from an entity, and the
 * readEntity pair reads a cursor row back, either into a new entity or into an existing one.
 * updateKeyAfterInsert writes the new row id onto the entity, and getKey and hasKey read it back
 * for updates and deletes.
 */
package com.velbetro.langren.engine.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.velbetro.langren.bean.NewsMessageBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class NewsMessageBeanDao extends AbstractDao<NewsMessageBean, Long> {

    public static final String TABLENAME = "NEWS_MESSAGE_BEAN";

    public NewsMessageBeanDao(DaoConfig config) {
        super(config);
    }

    public NewsMessageBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The three text columns, userName, imgUrl and textDes, may be NULL; the integer columns
        // are NOT NULL, and _id is assigned by SQLite when left unbound.
        db.execSQL("CREATE TABLE " + constraint + "\"NEWS_MESSAGE_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_NAME\" TEXT," + // 1: userName
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: userId
                "\"MY_ID\" INTEGER NOT NULL ," + // 3: myId
                "\"IMG_URL\" TEXT," + // 4: imgUrl
                "\"TEXT_DES\" TEXT," + // 5: textDes
                "\"TIME\" INTEGER NOT NULL ," + // 6: time
                "\"NOT_READ\" INTEGER NOT NULL );"); // 7: notRead
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NEWS_MESSAGE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NewsMessageBean entity) {
        // Clearing first matters because a skipped null field must end up NULL rather than keep
        // the previous entity's value. Statement parameters are one-based, so the column at cursor
        // index n is parameter n + 1; for an entity with userName null and imgUrl set, parameter 2
        // stays NULL while parameter 5 gets the URL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getMyId());

        String imgUrl = entity.getImgUrl();
        if (imgUrl != null) {
            stmt.bindString(5, imgUrl);
        }

        String textDes = entity.getTextDes();
        if (textDes != null) {
            stmt.bindString(6, textDes);
        }
        stmt.bindLong(7, entity.getTime());
        // notRead is an int written as a long; readEntity reads it back with getInt.
        stmt.bindLong(8, entity.getNotRead());
    }

    /**
     * Must bind exactly as the DatabaseStatement overload above, only for Android's
     * SQLiteStatement type.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, NewsMessageBean entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String userName = entity.getUserName();
        if (userName != null) {
            stmt.bindString(2, userName);
        }
        stmt.bindLong(3, entity.getUserId());
        stmt.bindLong(4, entity.getMyId());

        String imgUrl = entity.getImgUrl();
        if (imgUrl != null) {
            stmt.bindString(5, imgUrl);
        }

        String textDes = entity.getTextDes();
        if (textDes != null) {
            stmt.bindString(6, textDes);
        }
        stmt.bindLong(7, entity.getTime());
        stmt.bindLong(8, entity.getNotRead());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public NewsMessageBean readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the row's eight columns starting at offset; each nullable
        // column is checked with isNull so a NULL column gives a null field.
        NewsMessageBean entity = new NewsMessageBean(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userName
                cursor.getInt(offset + 2), // userId
                cursor.getInt(offset + 3), // myId
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // imgUrl
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // textDes
                cursor.getLong(offset + 6), // time
                cursor.getInt(offset + 7) // notRead
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, NewsMessageBean entity, int offset) {
        // Overwrites every field of an existing entity, including setting id to null when the
        // column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.getInt(offset + 2));
        entity.setMyId(cursor.getInt(offset + 3));
        entity.setImgUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTextDes(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTime(cursor.getLong(offset + 6));
        entity.setNotRead(cursor.getInt(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(NewsMessageBean entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(NewsMessageBean entity) {
        // A null entity gives a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NewsMessageBean entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Properties of entity NewsMessageBean.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 7 match the readEntity offsets, and the last argument is the column name
         * used in queries.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property userName = new Property(1, String.class, "userName", false, "USER_NAME");
        public final static Property userId = new Property(2, int.class, "userId", false, "USER_ID");
        public final static Property myId = new Property(3, int.class, "myId", false, "MY_ID");
        public final static Property imgUrl = new Property(4, String.class, "imgUrl", false, "IMG_URL");
        public final static Property textDes = new Property(5, String.class, "textDes", false, "TEXT_DES");
        public final static Property time = new Property(6, long.class, "time", false, "TIME");
        public final static Property notRead = new Property(7, int.class, "notRead", false, "NOT_READ");
    }

}
