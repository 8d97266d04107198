/*
 * Holds one tab's title and its selected and unselected icon values, handing them back through the
 * CustomTabEntity getters that the FlycoTabLayout library reads.
 */
package com.velbetro.langren.adapter;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * Tab实体类
 */
public class TabEntity implements CustomTabEntity {

    /**
     * Fields are public and mutable; later changes are seen on the next getter call.
     */
    public String title;//标题
    public int selectedIcon;//选中图标
    public int unselectedIcon;//未选中图标

    public TabEntity(String title, int selectedIcon, int unselectedIcon){
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unselectedIcon = unselectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return unselectedIcon;
    }
}
