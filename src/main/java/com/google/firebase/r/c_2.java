package com.google.firebase.r;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

/**
 * Publishes a user agent string made up of the names and versions of the registered libraries,
 * each as "name/version", separated by spaces.
 */
public class c_2 implements i {
  private final String a;
  private final d b;

  /**
   * The registered libraries are formatted once here, while the version source is read on every
   * call to a().
   */
  c_2(Set<f> libraryVersions, d versionSource) {
    a = d(libraryVersions);
    b = versionSource;
  }

  /** Returns the user agent, extended by the versions that the version source currently holds. */
  @Override
  public String a() {
    // With no extra versions the stored string is returned unchanged. When the registered set is
    // empty but extra versions exist, the result starts with a space.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + ' ' + d(b.b());
  }

  /** Creates the component that registers this class as the {@link i} implementation. */
  public static com.google.firebase.components.d<i> b() {
    com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(i.class);
    // Declares the f dependency; access$400 receives the set of them from container.c.
    builder.b(n.g(f.class));
    builder.e(b_2.b());
    return builder.c();
  }

  static i access$400(com.google.firebase.components.e container) {
    return new c_2(container.c(f.class), d.a());
  }

  /**
   * Gives "name/version" entries in the set's iteration order, separated by single spaces. For
   * example, {x/1, y/2} becomes "x/1 y/2", and an empty set gives "".
   */
  private static String d(Set<f> libraryVersions) {
    StringBuilder sb = new StringBuilder();
    Iterator<f> iter = libraryVersions.iterator();
    while (iter.hasNext()) {
      f lv = iter.next();
      sb.append(lv.b());
      sb.append('/');
      sb.append(lv.c());
      if (iter.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }
}
