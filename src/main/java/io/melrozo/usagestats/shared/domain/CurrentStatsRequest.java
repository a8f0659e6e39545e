/*
 * Pairs an instance id with an application version as a request value; both fields are public and
 * mutable, and equality and hashing use exactly these two fields.
 */
package io.melrozo.usagestats.shared.domain;

import com.zalvono.json.ToString;

import java.util.Objects;
import java.util.UUID;

public class CurrentStatsRequest {
    public String applicationVersion;

    public UUID instanceId;

    /**
     * Leaves both fields null; two such instances still compare equal, since Objects.equals treats
     * two nulls as equal.
     */
    public CurrentStatsRequest() {
    }

    public CurrentStatsRequest(UUID instanceId, String applicationVersion) {
        this.instanceId = instanceId;
        this.applicationVersion = applicationVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrentStatsRequest that = (CurrentStatsRequest) o;
        return Objects.equals(instanceId, that.instanceId) && Objects.equals(applicationVersion, that.applicationVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceId, applicationVersion);
    }

    @Override
    public String toString() {
        return ToString.toString(this);
    }
}
