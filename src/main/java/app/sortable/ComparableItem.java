package app.sortable;

/**
 * 可比较对象抽象
 */
public abstract class ComparableItem<T> implements Comparable<ComparableItem<T>> {

}
