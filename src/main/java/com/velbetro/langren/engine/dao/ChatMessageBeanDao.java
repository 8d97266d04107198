/*
 * Maps ChatMessageBean objects to rows of the CHAT_MESSAGE_BEAN SQLite table for greenDAO.
 * createTable and dropTable manage the schema, the bindValues pair writes an entity into a
 * prepared insert or update statement, and the readEntity pair turns a cursor row back into an
 * entity. Every method relies on the same column order, id, myId, userId, text, time, isMeSend,
 * isInvitation, which is also the ordinal order in Properties. After an insert,
 * updateKeyAfterInsert stores the new row id on the entity, so a later update or delete can find
 * the row by key.
 */
package com.velbetro.langren.engine.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.velbetro.langren.bean.ChatMessageBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class ChatMessageBeanDao extends AbstractDao<ChatMessageBean, Long> {

    public static final String TABLENAME = "CHAT_MESSAGE_BEAN";

    public ChatMessageBeanDao(DaoConfig config) {
        super(config);
    }

    public ChatMessageBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The id column is AUTOINCREMENT, so an insert that leaves it unbound gets a new id from
        // SQLite; text is the only data column allowed to be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CHAT_MESSAGE_BEAN\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"MY_ID\" INTEGER NOT NULL ," + // 1: myId
                "\"USER_ID\" INTEGER NOT NULL ," + // 2: userId
                "\"TEXT\" TEXT," + // 3: text
                "\"TIME\" INTEGER NOT NULL ," + // 4: time
                "\"IS_ME_SEND\" INTEGER NOT NULL ," + // 5: isMeSend
                "\"IS_INVITATION\" INTEGER NOT NULL );"); // 6: isInvitation
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAT_MESSAGE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ChatMessageBean entity) {
        // Statements are reused, so bindings are cleared first; otherwise a null id or text would
        // keep the value bound for the previous entity, whereas after clearing it is bound as
        // NULL. For example, an entity with id null, myId 5 and text null binds only parameters 2,
        // 3, 5, 6 and 7.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMyId());
        stmt.bindLong(3, entity.getUserId());

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
        stmt.bindLong(5, entity.getTime());
        // Booleans are stored as 1 or 0 in INTEGER columns; readEntity turns any non-zero value
        // back into true.
        stmt.bindLong(6, entity.getIsMeSend() ? 1L : 0L);
        stmt.bindLong(7, entity.getIsInvitation() ? 1L : 0L);
    }

    /**
     * Same binding as the DatabaseStatement overload, for Android's own SQLiteStatement; the two
     * must be changed together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ChatMessageBean entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getMyId());
        stmt.bindLong(3, entity.getUserId());

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
        stmt.bindLong(5, entity.getTime());
        stmt.bindLong(6, entity.getIsMeSend() ? 1L : 0L);
        stmt.bindLong(7, entity.getIsInvitation() ? 1L : 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Cursor indices are zero-based and start at offset, so this entity's first column is
        // offset + 0; a NULL id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ChatMessageBean readEntity(Cursor cursor, int offset) {
        ChatMessageBean entity = new ChatMessageBean(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getInt(offset + 1), // myId
                cursor.getInt(offset + 2), // userId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // text
                cursor.getLong(offset + 4), // time
                cursor.getShort(offset + 5) != 0, // isMeSend
                cursor.getShort(offset + 6) != 0 // isInvitation
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ChatMessageBean entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMyId(cursor.getInt(offset + 1));
        entity.setUserId(cursor.getInt(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTime(cursor.getLong(offset + 4));
        entity.setIsMeSend(cursor.getShort(offset + 5) != 0);
        entity.setIsInvitation(cursor.getShort(offset + 6) != 0);
    }

    @Override
    protected final Long updateKeyAfterInsert(ChatMessageBean entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ChatMessageBean entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ChatMessageBean entity) {
        // Returns false for an entity that has not been inserted yet, since the insert is what
        // fills in its id through updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Properties of entity ChatMessageBean.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal used by readEntity, and true marks id as the
         * primary key stored in the _id column.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property myId = new Property(1, int.class, "myId", false, "MY_ID");
        public final static Property userId = new Property(2, int.class, "userId", false, "USER_ID");
        public final static Property text = new Property(3, String.class, "text", false, "TEXT");
        public final static Property time = new Property(4, long.class, "time", false, "TIME");
        public final static Property isMeSend = new Property(5, boolean.class, "isMeSend", false, "IS_ME_SEND");
        public final static Property isInvitation = new Property(6, boolean.class, "isInvitation", false, "IS_INVITATION");
    }

}
