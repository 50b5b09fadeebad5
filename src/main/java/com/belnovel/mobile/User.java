package com.belnovel.mobile;

import java.io.Serializable;

/**
 * The signed-in user; readings are taken only for a user with a Belnovel user ID.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String belnovelUserID;

    public User(String belnovelUserID) {
        this.belnovelUserID = belnovelUserID;
    }

    public String getBelnovelUserID() {
        return belnovelUserID;
    }
}
