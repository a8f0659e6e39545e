/*
 * Carries a versioned list of stats strings with a last-modified time in public mutable fields;
 * equality and hashing both use all three fields, so equal instances hash alike.
 */
package io.melrozo.usagestats.shared.domain;

import com.zalvono.json.ToString;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CurrentStats {
    public ZonedDateTime lastModifiedInstant;

    /**
     * Starts empty rather than null; list equality is order-sensitive, so the same strings in
     * another order make two instances unequal.
     */
    public List<String> stats = new ArrayList<>();

    public String statsVersion;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrentStats that = (CurrentStats) o;
        return Objects.equals(statsVersion, that.statsVersion) &&
                Objects.equals(stats, that.stats) &&
                Objects.equals(lastModifiedInstant, that.lastModifiedInstant);
    }

    @Override
    public int hashCode() {
        return Objects.hash(statsVersion, stats, lastModifiedInstant);
    }

    @Override
    public String toString() {
        return ToString.toString(this);
    }
}
