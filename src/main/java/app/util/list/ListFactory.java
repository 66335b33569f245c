/*
 * Packs four arguments into an Object array and returns whatever c.a gives back for that array.
 */
package app.util.list;

import androidx.core.graphics.c;

import java.util.List;

public final class ListFactory {
    public static List listOf(Object first, Object second, Object third, Object fourth) {
        return c.a(new Object[]{first, second, third, fourth});
    }
}
