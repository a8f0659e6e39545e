/*
 * Holds one user identity value plus a primary flag, with equality and hashing over both fields
 * and a generated string form.
 */
package io.melrozo.app.domain;

import com.zalvono.json.ToString;

import io.melrozo.domain.Buildable;

import java.util.Objects;

/**
 * <p>
 * Object to capture the identities of the user.
 */
public class FormUserIdentity implements Buildable<FormUserIdentity> {
  public boolean primary;

  public String value;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FormUserIdentity that = (FormUserIdentity) o;
    // Objects.equals boxes the primary booleans, and two null values count as equal.
    return Objects.equals(primary, that.primary) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(primary, value);
  }

  @Override
  public String toString() {
    return ToString.toString(this);
  }
}
