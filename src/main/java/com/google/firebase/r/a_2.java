/*
 * Holds a library name and a version as an immutable value, and rejects null for either at
 * construction. Equality, hashing and the "LibraryVersion{...}" text all come from those two
 * strings.
 */
package com.google.firebase.r;

import javax.annotation.Nonnull;

/** Value class holding a library name and its version. */
final class a_2 extends f {

  private final String a;
  private final String b;

  a_2(String libraryName, String version) {
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.a = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.b = version;
  }

  @Nonnull
  @Override
  public String b() {
    return a;
  }

  @Nonnull
  @Override
  public String c() {
    return b;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Compares through the accessors of f, so any other f with the same name and version counts as
    // equal.
    if (o instanceof f) {
      f that = (f) o;
      return (this.a.equals(that.b()))
          && (this.b.equals(that.c()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Multiplies by 1000003 and then XORs in each field in turn.
    int h = 1;
    h *= 1000003;
    h ^= a.hashCode();
    h *= 1000003;
    h ^= b.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
        + "libraryName=" + a + ", "
        + "version=" + b
        + "}";
  }
}
