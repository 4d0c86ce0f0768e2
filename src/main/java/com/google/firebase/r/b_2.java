package com.google.firebase.r;

/** Singleton component factory that creates a {@link c_2} from the container. */
final class b_2 implements com.google.firebase.components.g {
  private static final b_2 a = new b_2();

  private b_2() {}

  public static com.google.firebase.components.g b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e container) {
    return c_2.access$400(container);
  }
}
