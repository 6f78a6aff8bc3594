/*
 * Callback that receives the widget on which an item action took place.
 */
package unnamed;

public interface ItemListener {

	void onItemAction(Widget item);

}
