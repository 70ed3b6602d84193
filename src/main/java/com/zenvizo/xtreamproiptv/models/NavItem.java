/*
 * Holds one profile menu entry's id, title and icon. MenuAdapter shows the title and icon and
 * hands back only the id when the row is tapped.
 */
package com.zenvizo.xtreamproiptv.models;

import android.graphics.drawable.Drawable;

/** A profile menu entry; its id is what openMenuItem dispatches on. */
public class NavItem {

    private int id;
    private String title;
    private Drawable icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
