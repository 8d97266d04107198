/*
 * Builds one session's DAOs for the chat and news message entities. The constructor clones each
 * entity's DaoConfig from the map passed in, gives each clone an identity scope of the requested
 * type, builds the DAO on it and registers it under its entity class. Since each session works on
 * clones with newly made scopes, cached entities are kept per session, and clearIdentityScopes
 * empties this session's caches only.
 */
package com.velbetro.langren.engine.dao;

import com.velbetro.langren.bean.ChatMessageBean;
import com.velbetro.langren.bean.NewsMessageBean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 *《这个会话 可返回单个实体的dao.》
 * Expose DAOs, manage identity scopes and DaoConfigs.
*/
public class DaoSession extends AbstractDaoSession {
    
    private final DaoConfig chatMessageBeanDaoConfig;      //DAO配置
    private final DaoConfig newsMessageBeanDaoConfig;
    
    private final ChatMessageBeanDao chatMessageBeanDao;     //这个会话 可返回单个实体的dao.
    private final NewsMessageBeanDao newsMessageBeanDao;
    
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);
        /* 从daoConfigMap复制配置并初始化确认符范围 */
        chatMessageBeanDaoConfig = daoConfigMap.get(ChatMessageBeanDao.class).clone();
        chatMessageBeanDaoConfig.initIdentityScope(type);
        newsMessageBeanDaoConfig = daoConfigMap.get(NewsMessageBeanDao.class).clone();
        newsMessageBeanDaoConfig.initIdentityScope(type);
    
        // The configs are given their identity scopes before the DAOs are built on them.
        chatMessageBeanDao = new ChatMessageBeanDao(chatMessageBeanDaoConfig, this);    //创建DAO
        newsMessageBeanDao = new NewsMessageBeanDao(newsMessageBeanDaoConfig, this);
        //注册
        registerDao(ChatMessageBean.class, chatMessageBeanDao);      //注册到Map<class,dao>
        registerDao(NewsMessageBean.class, newsMessageBeanDao);
    }

    /**
     * After this, loads read rows from the database again instead of returning objects already
     * cached in this session.
     */
    public void clearIdentityScopes() { //清除 确认符范围
        chatMessageBeanDaoConfig.clearIdentityScope();
        newsMessageBeanDaoConfig.clearIdentityScope();
    }
    
    public ChatMessageBeanDao getChatMessageBeanDao() {
        return chatMessageBeanDao;
    }
    
    public NewsMessageBeanDao getNewsMessageBeanDao() {
        return newsMessageBeanDao;
    }
    
}
