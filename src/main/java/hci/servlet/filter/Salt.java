/*
 * Supplies a value of type T through its single get method.
 */
package hci.servlet.filter;

public interface Salt<T> {

    public T get();
    
}
