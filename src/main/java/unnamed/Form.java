/*
 * Screen whose main view holds widgets added at construction or later, each appended in order.
 * Widgets can be queued for an item listener; each tick delivers the queued widgets oldest first,
 * then runs the base screen's busy check.
 */
package unnamed;

public class Form extends BaseScreen {

    private ObjectList pendingItems;

    public Form(String title) {
        this(title, null, null);
    }

    public Form(String title, ItemStyle formStyle) {
        this(title, null, formStyle);
    }

    public Form(String title, Widget items[], ItemStyle formStyle) {
        super(title, formStyle, true);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                Widget item = items[i];
                mainView.addItem(item);
            }
        }
    }

    public int addItem(Widget widget) {
        return addItemWithStyle(widget, null);
    }

    /**
     * Applies the optional style, appends the widget and returns its index, the item count minus
     * one; repaints only while shown.
     */
    public int addItemWithStyle(Widget widget, ItemStyle style) {
        if (style != null) widget.applyStyle(style);
        mainView.addItem(widget);
        if (isShown()) {
            repaint();
        }
        return mainView.getItemCount() - 1;
    }

    public void clearItems() {
        mainView.clear();
    }

    public ItemListener itemListener;

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public int getItemCount() {
        return mainView.getItemCount();
    }

    public String getFormName() {
        return "form";
    }

    /**
     * Queues only while a listener is set; otherwise the widget is dropped.
     */
    public void queueItem(Widget item) {
        if (itemListener != null) {
            if (pendingItems == null) pendingItems = new ObjectList();
            pendingItems.add(item);
        }
    }

    /**
     * Drains the queue oldest first, calling the listener once per widget.
     */
    public void processQueue() {
        if (pendingItems != null && itemListener != null) {
            while(pendingItems.size() > 0) {
                Widget item = (Widget)pendingItems.remove(0);
                itemListener.onItemAction(item);
            }
        }
    }

    public boolean tick() {
        if (itemListener != null && pendingItems != null && pendingItems.size() > 0) {
            processQueue();
        }
        return super.tick();
    }


}
