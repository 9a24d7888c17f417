package com.pelvonor.chat.model;

import java.io.Serializable;
import java.util.List;

/**
 * A comment on a dynamic. to_user is set on replies; child_list holds the replies of a top-level
 * comment and may be null.
 */
public class Comment implements Serializable {

    private int id;
    private String content;
    private String created_at_text;
    private User created_by_user;
    private User to_user;
    private List<Comment> child_list;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreated_at_text() {
        return created_at_text;
    }

    public void setCreated_at_text(String created_at_text) {
        this.created_at_text = created_at_text;
    }

    public User getCreated_by_user() {
        return created_by_user;
    }

    public void setCreated_by_user(User created_by_user) {
        this.created_by_user = created_by_user;
    }

    public User getTo_user() {
        return to_user;
    }

    public void setTo_user(User to_user) {
        this.to_user = to_user;
    }

    public List<Comment> getChild_list() {
        return child_list;
    }

    public void setChild_list(List<Comment> child_list) {
        this.child_list = child_list;
    }
}
