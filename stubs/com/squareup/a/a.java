// Stand-in for a library helper known only by a shrunk name; its meaning can't be told from the
// one caller, which keeps its single instance.
package com.squareup.a;

public class a {
    public static final a a = new a();
}
