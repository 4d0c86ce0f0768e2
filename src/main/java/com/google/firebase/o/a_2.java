package com.google.firebase.o;

import android.content.Context;

/** Provider that loads the storage object for a given context. */
final class a_2 implements com.google.firebase.p.a_2 {
  private final Context a;

  private a_2(Context context) {
    this.a = context;
  }

  public static com.google.firebase.p.a_2 a(Context context) {
    return new a_2(context);
  }

  @Override
  public Object get() {
    // Calls e.a(context) on every get(); any reuse of the result is left to the caller.
    return c_2.access$500(a);
  }
}
