/*
 * A plain mutable holder for one t_invite_link row. InviteRepository fills it from a query and
 * reads its three fields back for inserts and updates, with the user id as the key.
 */
package com.elvalia.crossstitch.dao.model;

/**
 * A user's invite link, kept so it is made only once.
 */
public class InviteLink {
    private String userId;
    private String link;
    private String name;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
