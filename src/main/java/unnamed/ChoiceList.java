/*
 * Presents a ChoiceGroup as a screen's whole main view in list mode, mirroring MIDP List.
 * Queries and appends are passed on to listCore. The class also manages the implicit command: it
 * is only added once the list has items: by the constructor when given items, with the first append,
 * or at once in setImplicitCommand if items already exist. Removing it with removeCommand stops it
 * from being added again.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
* ChoiceList widget is a rather simple wrapper for ChoiceGroup, providing API
* similar to MIDP's List class.
*/
public class ChoiceList extends BaseScreen
{
    public static final Command selectCommand = new Command("Valitse", Command.ITEM, 10);

    private int choiceType;
    private ChoiceGroup listCore;
    /**
     * Starts as selectCommand; null after removeCommand removes it.
     */
    private Command implicitCommand = selectCommand;

    /**
    * Constructor for ChoiceList with empty items and style. The choice list can
    * currently have <code>Choice.EXCLUSIVE</code>, <code>Choice.MULTIPLE</code>
    * or <code>Choice.IMPLICIT</code> type.
    * @param title title to use
    * @param listType the list type to use
    * @param style style for the choice group
    */
    public ChoiceList(String title, int listType, ItemStyle style)
    {
        this(title, listType, new String[0], new Image[0], style);
    }

    /**
    * Constructor for ChoiceList with items and style. The choice list can
    * currently have <code>Choice.EXCLUSIVE</code>, <code>Choice.MULTIPLE</code>
    * or <code>Choice.IMPLICIT</code> type. The input array are not null, but can
    * be empty.
    * @param title title to use
    * @param listType the list type to use
    * @param items list items to use
    * @param images items images
    * @param style style for the choice group
    */
    public ChoiceList(String title, int listType, String[] items, Image[] images, final ItemStyle style)
    {
        super(title, style, false);
        // Only exclusive, multiple and implicit lists are accepted.
        if (listType != Choice.EXCLUSIVE  && listType != Choice.MULTIPLE && listType != Choice.IMPLICIT)
            throw new IllegalArgumentException();

        choiceType = listType;

        // The group is put in list mode, owned by this screen and marked focused.
        listCore = new ChoiceGroup(null, choiceType, items, images, style, true);
        listCore.pendingLayout = true;
        listCore.owner = this;
        listCore.hasFocus = true;

        // mainView is listCore, so getSize counts the group's items.
        mainView = listCore;
        // Items given here never pass through append, so its first-item step is taken now.
        if (items.length > 0)
        {
            if (choiceType == Choice.IMPLICIT)
                addCommand(implicitCommand);
            else
                setCurrentItem(listCore);
        }
    }

    /**
    * Get the number of elements on this choice list.
    * @return number of elements
    */
    public int getSize()
    {
        return mainView.getItemCount();
    }

    /**
    * Get the Label on the choice list.
    * @param index zero based index of the choice selected
    * @return label of this item
    */
    public String getString(int index)
    {
        return listCore.getItemLabel(index);
    }

    /**
    * Append an element with label and image (images can currently be null).
    * Style is not honoured.
    * @param label the item
    * @param image item image
    * @return the index. 0 is the first item
    */
    public int append(String label, Image image)
    {
        return append(label, image, null);
    }

    /**
    * Append an element with label, image and style (images can currently be null).
    * @param label the item
    * @param image item image
    * @param style item style
    * @return the index. 0 is the first item
    */
    public int append(String label, Image image, ItemStyle style)
    {
        int index = listCore.appendItem(label, image, style);
        // Index 0 means the first item: an implicit list gets its command now, other lists make
        // the group the current item; later appends do neither.
        if (index == 0)
        {
            if (choiceType == Choice.IMPLICIT && implicitCommand != null)
                addCommand(implicitCommand);
            else
                setCurrentItem(listCore);
        }
        return index;
    }

    /**
    * Get the selected index of this choice group.
    * @return most recently selected index.
    */
    public int getSelectedIndex()
    {
        return listCore.getSelectedIndex();
    }

    public void removeCommand(Command cmd)
    {
        // Forgetting it keeps append and setImplicitCommand from adding it back.
        if (cmd == implicitCommand)
            implicitCommand = null;
        super.removeCommand(cmd);
    }

    /**
    * Set an implicit command to this list. This is used for Choice.IMPLICIT
    * lists. This command is automatically added if the <code>append</code>
    * method is used after the list is constructed.
    * @param cmd the new implicit command
    */
    public void setImplicitCommand(Command cmd)
    {
        // Ignored for non-implicit lists.
        if (choiceType == Choice.IMPLICIT)
        {
            if (implicitCommand != null)
                super.removeCommand(implicitCommand);

            implicitCommand = cmd;
            // On an empty list the command is added later, by the first append.
            if (listCore.getItemCount() > 0)
                addCommand(cmd);
            // Also becomes the group's default command.
            listCore.setDefaultCommand(cmd);
        }
    }

    /**
    * Get the name of this Item.
    * @return type name
    */
    public String getFormName()
    {
        return "list";
    }
}
