/*
 * Shows a list of choices in one of four modes picked by the constructor: exclusive, multiple,
 * implicit (only when allowPopup is true) or popup. The popup mode switches between two states
 * through the expanded flag: while it is true only the one-line popupItem (selected text plus an
 * arrow icon) is measured and drawn, and while it is false the full element list is shown. The
 * group sets itself as its own item command listener, so FIRE or number keys in handleKey and the
 * item commands in onCommand both end in setItemSelected and expandPopup/collapsePopup. Commands
 * it does not handle go on to forwardListener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceGroup extends BaseItem implements ItemCommandListener {

    /**
     * Choice constant passed to the constructor; addChoiceCommand and handleKey branch on it.
     */
    private int choiceType;
    /**
     * True only for IMPLICIT groups, where the focused row is the selection and a select fires the
     * default command on the screen.
     */
    private boolean implicit;
    /**
     * Index of the one selected element in single-choice modes; MULTIPLE groups keep selection in
     * each ChoiceElement instead.
     */
    private int selectedIndex;
    private boolean multiple;

    /**
     * Command dispatched on an implicit select and accepted in onCommand as a select; null means
     * ChoiceList.selectCommand is used instead.
     */
    private Command customCommand;
    /**
     * Listener that receives every command onCommand does not handle itself; super.listener stays
     * pointed at this group.
     */
    private ItemCommandListener forwardListener;

    /**
     * Added only to MULTIPLE groups; in onCommand it selects the focused element, while
     * chooseCommand below deselects it.
     */
    public static final Command selectCommand = new Command("Valitse", Command.ITEM, 9);
    public static final Command chooseCommand = new Command("Valitse", Command.ITEM, 10);

    /**
     * Builds a group without allowPopup, so passing Choice.IMPLICIT here throws
     * IllegalArgumentException.
     */
    public ChoiceGroup(String label, int choiceType, String[] text, Image[] images, ItemStyle style) {
        this(label, choiceType, text, images, style, false);
    }

    public ChoiceGroup(String label, int choiceType, String[] text, Image[] images, ItemStyle style, boolean allowPopup) {
        // The trailing -1 arguments are passed to BaseItem unchanged.
        super(label, false, style, -1, -1);
        // A popup group starts with expanded true, so only the right-aligned popupItem is shown
        // until the list is opened.
        if (choiceType == Choice.POPUP) {
            popup = true;
            expanded = true;
            popupItem = new IconItem(null, null, style);
            popupItem.setLayout(Graphics.RIGHT);
            popupItem.setWeight(2);
            popupItem.parent = this;
        } else if (choiceType == Choice.IMPLICIT && allowPopup) {
            // Any other type than POPUP, IMPLICIT with allowPopup, MULTIPLE or EXCLUSIVE ends in
            // the exception below.
            implicit = true;
            pendingLayout = true;
        } else if (choiceType == Choice.MULTIPLE) {
            multiple = true;
        } else if (choiceType != Choice.EXCLUSIVE) {
            throw new IllegalArgumentException();
        }

        // An images array must pair one image with each text, and text itself must be non-null
        // because its length is read.
        if (images != null && images.length != text.length) {
            throw new IllegalArgumentException();
        }

        this.choiceType = choiceType;

        for (int n = 0; n < text.length; n++) {
            Image icon = null;
            if (images != null) {
                icon = images[n];
            }
            appendItem(text[n], icon, style);
        }

        // MULTIPLE groups get both their own select and deselect commands; every other mode gets
        // only the shared list select command.
        if (choiceType == Choice.MULTIPLE) {
            addCommand(selectCommand);
            addCommand(chooseCommand);
        } else {
            addCommand(ChoiceList.selectCommand);
        }

        // Routes this item's commands to onCommand below so selects are handled internally before
        // anything is forwarded.
        super.listener = this;
    }

    /**
     * Static, so the first group to draw its arrow fixes its colours for all later groups.
     */
    private static Image arrowIcon;
    private boolean popup;
    private int iconForeground = 0x000000;
    private int iconBackground = 0xffffff;
    private IconItem popupItem;
    private boolean expanded;
    /**
     * Size of the full list and the parent's scroll offset, saved so the list view can be restored
     * after the popup closes.
     */
    private int savedWidth, savedHeight, savedScroll;

    /**
     * Draws the arrow once with the current iconForeground and iconBackground and caches it; later
     * calls return the same image whatever their own colours.
     */
    public Image createArrowIcon() {
        if (arrowIcon == null) {
            arrowIcon = Image.createImage(9, 12);
            Graphics g = arrowIcon.getGraphics();
            g.setColor(iconBackground);
            g.fillRect(0, 0, 10, 13);
            g.setColor(iconForeground);
            g.drawLine(0, 0, 9, 0);
            g.drawLine(3, 3, 3, 9);
            g.drawLine(4, 3, 4, 10);
            g.drawLine(5, 3, 5, 9);
            g.drawLine(2, 8, 6, 8);
            g.drawLine(1, 7, 7, 7);
        }
        return arrowIcon;
    }

    public String getItemLabel(int index) {
        ChoiceElement element = (ChoiceElement)elements.get(index);
        return element.getString();
    }

    /**
     * Returns the new element's index, e.g. 2 after two earlier appends.
     */
    public int appendItem(String text, Image image, ItemStyle style) {
        addItem(new ChoiceElement(text, image, choiceType, style));
        if (popup && expanded && selectedIndex == -1) {
            popupItem.setString(text);
            selectedIndex = 0;
        }
        return elements.size()-1;
    }

    /**
     * MULTIPLE groups and empty groups report -1; an implicit group reports the focused row rather
     * than the stored selection.
     */
    public int getSelectedIndex() {
        if (multiple || elements.size() == 0) {
            return -1;
        } else if (implicit) {
            return focusIndex;
        } else return selectedIndex;
    }

    /**
     * In single-choice modes, passing false does nothing; only true moves the selection off the
     * previous element.
     */
    public void setItemSelected(int index, boolean selected) {
        if (multiple) {
            ChoiceElement element = (ChoiceElement)(elements.get(index));
            element.setSelected(selected);
        } else if (selected) {
            // Clears the old element first so at most one element carries the selected state.
            if (selectedIndex != -1) {
                ChoiceElement element = (ChoiceElement)(elements.get(selectedIndex));
                element.setSelected(false);
            }
            ChoiceElement element = (ChoiceElement)(elements.get(index));
            element.setSelected(true);
            selectedIndex = index;
            // A focused item redraws the new row at once if its layout is current, otherwise the
            // row is recorded to be redone at the next layout.
            if (hasFocus) {
                if (layoutValid) {
                    replaceItem(index, element);
                } else {
                    pendingLayout = true;
                    pendingIndex = index;
                }
            }

            // Keeps the closed popup's one-line text in step with the new selection.
            if (popup) {
                popupItem.setString(element.getString());
            }
        } else return;

        // Marks the layout stale and repaints only once per change; a group already awaiting
        // layout is not refreshed again.
        if (layoutValid) {
            layoutValid = false;
            refresh();
        }
    }

    /**
     * Returns a popup left open on its list to the one-line view each time the item is shown.
     */
    public void onShow() {
        if (popup && !expanded) {
            expandPopup();
        }
    }

    public void draw(int x, int y, int left, int right, Graphics g) {
        if (popup && expanded) {
            popupItem.draw(x, y, left, right, g);
        } else {
            super.draw(x, y, left, right, g);
        }
    }

    /**
     * With the popup list showing, the background is grown from the popup's size to the list's
     * saved size, e.g. saved height 120 with a 20 high popupItem adds 100.
     */
    public void layout(int firstWidth, int lineWidth) {
        super.layout(firstWidth, lineWidth);
        if (popup && !expanded) {
            bgWidth += (savedWidth - preferredWidth);
            bgHeight += (savedHeight - preferredHeight);
        }
    }

    /**
     * In popup mode the preferred size always ends up as popupItem's size, and layout above adds
     * back the list size when the list is shown.
     */
    public void measure(int firstWidth, int lineWidth) {
        super.measure(firstWidth, lineWidth);
        if (popup) {
            if (popupItem.image == null) {
                popupItem.setImage(createArrowIcon());
            }
            if (expanded) {
                // A popup with no text yet shows the first element's label.
                if (popupItem.getString() == null && elements.size() > 0) {
                    ChoiceElement selectedItem = (ChoiceElement)elements.get(0);
                    popupItem.setString(selectedItem.getString());
                }
                if (!popupItem.layoutValid) {
                    // The popup line spans the full outer width, so margins, borders and insets on
                    // both sides are added back to the widths given.
                    popupItem.layout(firstWidth+marginLeft+borderWidth+leftInset+marginRight+borderWidth+rightInset,
                        lineWidth+marginLeft+borderWidth+leftInset+marginRight+borderWidth+rightInset);
                }
            } else {
                // Remembers the list's own size before it is replaced by popupItem's size below.
                savedWidth = preferredWidth;
                savedHeight = preferredHeight;
            }
            preferredWidth = popupItem.preferredWidth;
            preferredHeight = popupItem.preferredHeight;
        }
    }

    public String getTypeName() {
        return "choicegroup";
    }

    /**
     * Returns to the one-line view and puts back the parent's scroll offset saved when the list
     * was opened.
     */
    private void expandPopup() {
        this.expanded = true;
        if (parent instanceof BaseItem) {
            ((BaseItem)parent).scrollOffset = savedScroll;
        }
        invalidateAll();
    }

    /**
     * Opens the list around the selected element; selectedIndex must be a valid element index
     * here.
     */
    private void collapsePopup() {
        if (parent instanceof BaseItem) {
            savedScroll = ((BaseItem)parent).scrollOffset;
        }
        this.expanded = false;
        scrollToItem(selectedIndex);
        Widget item = items[selectedIndex];
        // When the selected row is set out as a row, the visible area is that row, e.g.
        // contentHeight 16, rowGap 2 and index 3 give visibleY 54.
        if (item.paintTop != item.baseline) {
            visibleX = 0;
            visibleY = (item.contentHeight+rowGap) * selectedIndex;
            visibleHeight = item.contentHeight;
            visibleWidth = item.contentWidth;
        } else {
            visibleX = 0;
            visibleY = 0;
            visibleHeight = contentHeight+20;
            visibleWidth = contentWidth;
        }
        refresh();
    }

    /**
     * An empty group handles no keys at all.
     */
    public boolean handleKey(int keyCode, int gameAction) {
        if (elements.size() == 0) {
            return false;
        }

        boolean handled = false;

        // The base list navigation only sees keys while the list itself is on screen, not while a
        // popup shows its single line.
        if (!popup || !expanded) {
            handled = super.handleKey(keyCode, gameAction);
        }

        if (!handled) {
            // FIRE always consumes the key, whatever the mode.
            if (gameAction == Canvas.FIRE) {
                // user selected an item in the list
                if (multiple) {
                    // select/deselect item
                    ((ChoiceElement)(focused)).toggle();
                } else {
                    // For a popup, FIRE on the single line opens the list, and FIRE on the list
                    // selects the focused row and closes it again.
                    if (popup) {
                        if (expanded) {
                            collapsePopup();
                        } else {
                            setItemSelected(focusIndex, true);
                            expandPopup();
                        }
                        invalidateAll();
                    } else {
                        setItemSelected(focusIndex, true);
                        // An implicit select also dispatches the default command straight to the
                        // screen.
                        if (implicit) {
                            BaseScreen currentScreen = getScreen();
                            if (currentScreen != null) {
                                Command selectedDefault = customCommand;
                                if (selectedDefault == null) {
                                    selectedDefault = ChoiceList.selectCommand;
                                }
                                currentScreen.dispatchCommand(selectedDefault);
                            }
                        }
                    }
                }
                // Focus is requested again on a Form once the list is visible, except for implicit
                // groups.
                if (choiceType != Choice.IMPLICIT && (!popup || expanded) && getScreen() instanceof Form) {
                    requestFocus();
                }
                return true;
            } else if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                // Digit keys pick elements directly, e.g. KEY_NUM3 selects index 2; digits past
                // the last element are not handled.
                int index = keyCode-Canvas.KEY_NUM1;
                if (index < elements.size()) {
                    // A popup showing only its single line ignores digit keys, which then fall
                    // through as unhandled.
                    if (!popup || !expanded) {
                        setItemSelected(index, true);
                        if (popup) {
                            expandPopup();
                        }
                        if (choiceType != Choice.IMPLICIT && getScreen() instanceof Form) {
                            requestFocus();
                        }
                        if (implicit) {
                            BaseScreen currentScreen = getScreen();
                            if (currentScreen != null) {
                                Command selectedDefault = customCommand;
                                if (selectedDefault == null) {
                                    selectedDefault = ChoiceList.selectCommand;
                                }
                                currentScreen.dispatchCommand(selectedDefault);
                            }
                        }
                        return true;
                    }
                }
            } else if (popup && !expanded) {
                // Any other unhandled key while the popup list is open closes it back to the
                // single line.
                expandPopup();
                return true;
            }
        }

        return handled;
    }

    /**
     * Sets the command an implicit select dispatches without adding it to the item's commands.
     */
    public void setDefaultCommand(Command command) {
        this.customCommand = command;
    }

    /**
     * Replaces the built-in select command (and any earlier custom one) with cmd; in MULTIPLE
     * groups chooseCommand is kept.
     */
    public void addChoiceCommand(Command cmd) {
        if (choiceType == Choice.MULTIPLE) {
            removeCommand(selectCommand);
        } else {
            removeCommand(ChoiceList.selectCommand);
            if (customCommand != null) {
                removeCommand(customCommand);
            }
        }
        // Captures the listener set before the first call, once, so its commands are still
        // forwarded after this group takes super.listener back.
        if (forwardListener == null && super.listener != this) {
            forwardListener = super.listener;
        }
        addCommand(cmd);
        customCommand = cmd;
        // The new command also becomes the item's default command.
        super.defaultCommand = cmd;
        super.listener = this;
    }

    /**
     * Losing focus always returns a popup to its single line and takes its item commands off the
     * screen.
     */
    public void defocus(ItemStyle style) {
        if (popup) {
            if (expanded) {
                popupItem.applyStyle(style);
            } else {
                expanded = true;
                invalidateAll();
            }
            applyStyle(style);
            BaseScreen screen = getScreen();
            if (screen != null) {
                screen.removeItemCommands(this);
            }
        } else {
            super.defocus(style);
        }
    }

    /**
     * A popup showing its single line restyles both itself and popupItem, preferring altStyle when
     * one is set, and returns the style it had before.
     */
    public ItemStyle focus(ItemStyle style) {
        if (popup && expanded) {
            if (altStyle != null) {
                style = altStyle;
            }
            ItemStyle oldStyle = this.style;
            popupItem.applyStyle(style);
            applyStyle(style);
            BaseScreen screen = getScreen();
            if (screen != null) {
                screen.setCurrentItem(this);
            }

            return oldStyle;
        } else {
            return super.focus(style);
        }
    }

    /**
     * Style key 13 names an image for the popup icon and key 15 gives the arrow background colour;
     * both are read only while popupItem has no image.
     */
    public void setFormStyle(ItemStyle overrideStyle, boolean ignoreBackground) {
        super.setFormStyle(overrideStyle, ignoreBackground);
        if (popup && popupItem != null) {
            popupItem.applyStyle(overrideStyle);
        }
        if (popup && popupItem.image == null) {
            String imageId = overrideStyle.getString(13);
            if (imageId != null) {
                popupItem.loadImage(imageId);
            }
            Integer color = overrideStyle.getInteger(15);
            if (color != null) {
                iconBackground = color.intValue();
            }
        }
    }

    /**
     * Both select commands and the custom command act like FIRE; chooseCommand deselects the
     * focused element, which only has an effect in MULTIPLE groups.
     */
    public void onCommand(Command command, Widget item) {
        // perform any internal commands
        if (command == ChoiceList.selectCommand || command == selectCommand || command == customCommand) {
            if (popup) {
                if (expanded) {
                    collapsePopup();
                } else {
                    setItemSelected(focusIndex, true);
                    expandPopup();
                    requestFocus();
                    refresh();
                }
                invalidateAll();
            } else {
                if (focusIndex != -1) {
                    setItemSelected(focusIndex, true);
                }
            }
        } else if (command == chooseCommand) {
            if (focusIndex != -1) {
                setItemSelected(focusIndex, false);
            }
        } else if (forwardListener != null) {
            // Commands the group does not handle itself go to the forwarded listener, if any.
            forwardListener.onCommand(command, item);
        }
    }

    /**
     * Stores the forward target only; the group stays the listener for its own commands.
     */
    public void setListener(ItemCommandListener listener) {
        this.forwardListener = listener;
    }

}
