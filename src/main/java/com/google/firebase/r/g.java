package com.google.firebase.r;

/**
 * A component factory that creates a library version whose version is extracted from the
 * {@link android.content.Context} by a {@link h.a_2}.
 */
final class g implements com.google.firebase.components.g {

  private final String a;
  private final h.a_2 b;

  private g(String libraryName, h.a_2 extractor) {
    a = libraryName;
    b = extractor;
  }

  public static com.google.firebase.components.g b(String libraryName, h.a_2 extractor) {
    return new g(libraryName, extractor);
  }

  @Override
  public Object a(com.google.firebase.components.e container) {
    return h.access$400(a, b, container);
  }
}
