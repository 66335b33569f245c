/*
 * Holds one fixed int literal, the same value as DimenIds.dimenTwo.
 */
package app.res.refs;

public final class MiscIds {
    public static int miscOne = 2131100430;
}
