/*
 * A status and a version that may be null, used both for the user's saved terms and the server's
 * latest.
 */
package com.scoreloop.client.android.core.model;

/**
 * A user's or the server's terms of service: their status and version.
 */
public class TermsOfService {

    public enum Status {
        ACCEPTED, OUTDATED, PENDING, REJECTED
    }

    /**
     * New terms start as PENDING, which matches Store.load's default for a missing status.
     */
    private Status _status = Status.PENDING;
    /**
     * Null means no version is known, and Store saves it as a missing key.
     */
    private Integer _version;

    public Status getStatus() {
        return _status;
    }

    public void setStatus(final Status status) {
        _status = status;
    }

    public Integer getVersion() {
        return _version;
    }

    public void setVersion(final Integer version) {
        _version = version;
    }
}
