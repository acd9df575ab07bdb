// Stand-in for the Android support library's ArraySet (not served by any registry here): a plain
// java.util.Set, since the framework's android.util.ArraySet is final and needs API 23.
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
