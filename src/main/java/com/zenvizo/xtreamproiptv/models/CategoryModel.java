/*
 * Carries a category's name, id and type between screens. Being Serializable lets it travel as an
 * Intent extra; the catch-up entry sends name "All", id "-1" and type "tv_archive".
 */
package com.zenvizo.xtreamproiptv.models;

import java.io.Serializable;

/** A stream category; "-1" stands for all categories. Passed in Intent extras. */
public class CategoryModel implements Serializable {

    private String name;
    private String categoryId;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
