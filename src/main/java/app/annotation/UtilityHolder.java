/*
 * Final class whose private constructor keeps other classes from creating instances.
 */
package app.annotation;

public final class UtilityHolder {

  private UtilityHolder() {}
}
