/*
 * Receives a selection, either as a data map or as a string.
 */
package unnamed;

public interface Callback {
    public void onSelect(DataMap data);
    public void onStringSelect(String s);
}
