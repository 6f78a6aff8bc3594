/*
 * Form whose header is a TabBar and whose main view is swapped per tab. tabs holds one BaseItem
 * per tab, index 0 being the form's original main view; selectTab lays the chosen one out in the
 * view area, installs it as mainView and notifies tabListener. dispatchKey offers keys to the
 * visible content first and only then uses LEFT and RIGHT to move between tabs.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Form with a tab bar as its header. Each tab holds its own item; selecting a
* tab makes that item the form's main view. The first tab holds the form's
* original main view.
*/
public class MenuList extends Form
{
    private final TabBar tabStrip;
    private final BaseItem[] tabs;
    private int selectedIndex;
    private ScreenListener tabListener;

    /**
    * Construct a tabbed form with String and Image labels.
    * @param title title to use
    * @param stringItems label items
    * @param imageItems image items
    * @param style the style to use
    */
    public MenuList(String title, String[] stringItems, Image[] imageItems, ItemStyle style)
    {
        super(title, style);
        tabStrip = new TabBar(stringItems, imageItems, UiStyles.tabBar);
        
        // The tab count comes from stringItems when non-null, else imageItems; one of them must be
        // non-null and non-empty, since tabs[0] is always filled.
        int size = 0;
        if (stringItems != null) size = stringItems.length;
        else size = imageItems.length;
        tabs = new BaseItem[size];
        tabs[0] = mainView;
        for (int i=1; i < size; i++)
        {
            // Each extra tab is an empty container styled like the form and owned by it.
            BaseItem item = new BaseItem(null, true, null, Graphics.TOP | Graphics.LEFT, contentBottom);
            item.setFormStyle(style, true);
            
            item.owner = this;
            tabs[i] = item;
        }
        setHeader(tabStrip);
    }

    /**
     * Fills the container of tab index, which must be in range.
     */
    public void setTabContent(int index, Widget item)
    {
        tabs[index].addItem(item);
    }

    /**
     * Sets the listener that selectTab tells of each tab change.
     */
    public void setTabListener(ScreenListener listener)
    {
        tabListener = listener;
    }

    public void selectTab(int index)
    {
        if (!initialized) init();
        if (mainView.layoutValid) mainView.defocus(mainView.style);
        selectedIndex = index;
        tabStrip.select(index);
        BaseItem item = tabs[index];
        // The tab fills the form's view area and is laid out only when its layout is not valid.
        item.onResize(viewY, viewY + viewHeight);
        if (!item.layoutValid) item.layout(screenWidth, screenWidth);

        if (item.weight != 0) item.focus(item.style);

        // Background and overlay are cleared each time a tab is shown.
        item.background = null;
        item.overlay = null;
        mainView = item;
        
        if (tabListener != null) tabListener.screenChanged(this);

        if (isShown()) repaint();
    }

    public String getFormName()
    {
        return "tabbedform";
    }

    public boolean dispatchKey(int keyCode, int gameAction)
    {
        // The visible content, unwrapped from one nested BaseItem, gets the key first, so a widget
        // using LEFT or RIGHT keeps those keys.
        Widget w = mainView.focused;
        if (w instanceof BaseItem)
            w = ((BaseItem)w).focused;
        if (w != null && w.handleKey(keyCode, gameAction))
            return true;

        // Tab switching stops at the first and last tab.
        if (gameAction == Canvas.RIGHT && selectedIndex < tabs.length-1)
        {
            selectedIndex++;
            selectTab(selectedIndex);
            return true;
        }
        else if (gameAction == Canvas.LEFT && selectedIndex > 0)
        {
            selectedIndex--;
            selectTab(selectedIndex);
            return true;
        }
        return super.dispatchKey(keyCode, gameAction);
    }
    
    public void replaceItem(Widget widget)
    {
        // Switches to the tab whose items contain widget before showing it; when no tab contains
        // it, nothing happens.
        for (int i=0; i < tabs.length; i++)
        {
            if (tabs[i].elements.contains(widget))
            {
                if (i != selectedIndex)
                    selectTab(i);
                super.replaceItem(widget);
                return;
            }
        }
    }
}
