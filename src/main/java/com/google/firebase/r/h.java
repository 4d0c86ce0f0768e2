package com.google.firebase.r;

import android.content.Context;

import com.google.firebase.components.n;

/** Creates components that register the versions of libraries. */
public class h {
  /**
   * Turns a value such as a Context into a version string.
   */
  public interface a_2<T> {
    String a(T value);
  }

  /**
   * Creates a component that registers a library version.
   *
   * @param libraryName name of the library being registered
   * @param version the version being registered
   * @return a component holding the library version
   */
  public static com.google.firebase.components.d<?> a(String libraryName, String version) {
    return com.google.firebase.components.d.g(f.a(libraryName, version), f.class);
  }

  /**
   * Same as {@link #a(String, String)}, but the version is extracted from the Context.
   *
   * @param libraryName name of the library being registered
   * @param versionInfoExtractor extractor for the version value
   * @return a component that resolves the library version
   */
  public static com.google.firebase.components.d<?> b(
      String libraryName, a_2<Context> versionInfoExtractor) {
    com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.h(f.class);
    builder.b(n.f(Context.class));
    builder.e(g.b(libraryName, versionInfoExtractor));
    return builder.c();
  }

  static f access$400(String libraryName, a_2 extractor, com.google.firebase.components.e container) {
    // Throws NullPointerException via f.a if the extractor returns null.
    return f.a(libraryName, extractor.a((Context) container.a(Context.class)));
  }
}
