package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the signed-in user and the records read for them.
 */
public class Session {

    private static final Session instance = new Session();

    public static Session getInstance() {
        return instance;
    }

    private User user;
    private final List<Record> records = new ArrayList<>();

    private Session() {
    }

    public synchronized User getUser() {
        return user;
    }

    /**
     * The SDK's sign-in is not part of this module; this plain stand-in for it sets the user.
     */
    public synchronized void setUser(User user) {
        this.user = user;
    }

    public synchronized void submitRecords(List<Record> records) {
        this.records.addAll(records);
    }

    public synchronized List<Record> getRecords() {
        return new ArrayList<>(records);
    }
}
