package com.google.firebase.o;

import com.google.firebase.components.g;

/** Singleton component factory that creates a {@link c_2} from the container. */
final class b_2 implements g {
  private static final b_2 a = new b_2();

  private b_2() {
  }

  public static g b() {
    return a;
  }

  @Override
  public Object a(com.google.firebase.components.e container) {
    // Builds the d implementation from the container's Context.
    return c_2.access$400(container);
  }
}
