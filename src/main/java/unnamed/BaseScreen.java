/*
 * Provides a full-screen canvas that draws its own title bar, optional header and subtitle, a
 * scrollable main view, a ticker, a pop-up command menu and a soft-key bar. init runs lazily on
 * the first showNotify, derives the soft-key bar height from the menu font, then sizes the main
 * view's viewport between the title stack and contentBottom; setTitle, setHeader and setTicker
 * recompute that viewport afterwards. Key presses go to the soft keys, the open menu or the main
 * view. Commands pass through one dispatcher that hands each to the focused widget's listener or
 * the screen's listener on a new thread.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Canvas {

    /**
     * Border drawn over the content area, taken from the form style.
     */
    public Border decoration;
    private Background background;
    /**
     * Rectangle of the main view; change it through setViewport so the main view is told its new
     * top and bottom.
     */
    public int viewX, viewY, viewWidth, viewHeight;
    public BaseItem mainView;
    /**
     * Y where the main content ends: at softKeyY, or above it by the ticker's height while a
     * ticker is set.
     */
    public int contentBottom;
    /**
     * Fixed at 220 by the constructor and used as the bound for background, clips and the soft-key
     * bar position.
     */
    private int fullHeight;
    private int fullWidth;
    public ItemStyle formStyle;
    public int screenWidth;
    private boolean bottomAlign;
    private boolean centerContent;

    public String formName;

    public boolean initialized;

    private CommandListener commandDispatcher;

    private Widget header;
    public Widget popup;

    public int headerHeight;
    public int titleHeight;
    private ItemStyle titleStyle;
    public TextItem titleBar;
    private TickerItem ticker;

    /**
     * Bound to the left soft key only while the menu holds exactly one command; null otherwise, so
     * the key opens the menu instead.
     */
    private Command primaryCommand;
    /**
     * Back or cancel command shown on the right soft key; among such commands the one with the
     * lowest priority value wins.
     */
    private Command secondaryCommand;

    /**
     * The menu lists every added command except secondaryCommand, and commandList keeps the
     * Command at the same index as each menu row; keyPressed relies on this to map a selected row
     * to its command.
     */
    private BaseItem menuView;
    private ObjectList commandList;
    private boolean menuOpen;

    private final int menuHeight = 117;

    public int softKeyHeight;
    /**
     * A value of -1 makes paint skip filling the soft-key bar.
     */
    private int fillColor = 0xffffff;
    private int highlightColor = 0xffffff;
    private Font font;
    private int textColor = 0;

    /**
     * Rewritten on each paint by paintMainView or by the menu branch of paint, then read at the
     * end of paint.
     */
    private boolean showArrows;
    private boolean showUpArrow, showDownArrow;
    private int arrowColor;
    private int arrowX, arrowY, arrowSize;

    private boolean fullScreen = true;
    /**
     * Top of the soft-key bar; it equals fullHeight until init subtracts the bar height.
     */
    private int softKeyY;
    /**
     * Widget whose commands were last added through setCurrentItem; the dispatcher offers it
     * commands before the screen listener.
     */
    private Widget currentItem;

    private CommandListener listener;
    private TextItem subTitle;
    public int subTitleHeight;
    private boolean hasSubTitle;
    
    /**
     * Passing true lets content extend to fullHeight, false ends it at the soft-key bar; the
     * platform canvas itself stays in full-screen mode.
     */
    public void setFullScreenMode(boolean mode) {
    	fullScreen = !mode;
        if (mode) {
            contentBottom = fullHeight;
        } else {
            contentBottom = softKeyY;
        }
        repaint();
    }
    
    public void sizeChanged(int w, int h) {
    	
    }

    /**
     * Reports the midlet's stored screen size rather than the canvas's own size.
     */
    public int getHeight() {
    	return EltavioMidlet.screenHeight;
    }

    public int getWidth() {
    	return EltavioMidlet.screenWidth;
    }

    /**
     * Puts the canvas in full-screen mode and starts with no soft-key bar reserved, so softKeyY
     * and contentBottom both sit at the fixed height 220, with a content width of 176; init later
     * carves out the bar. The dispatcher sends a command to the current item's listener when that
     * item owns it, otherwise to the screen's listener, each on a new thread so the handler runs
     * off the calling key-event thread.
     */
    public BaseScreen(String title, ItemStyle style, boolean hasMainView) {
        super.setFullScreenMode(true);
        fullHeight = 220;
        contentBottom = fullHeight;
        fullWidth = getWidth();
        softKeyY = contentBottom;

        screenWidth = 176;
        if (hasMainView) {
            mainView = new BaseItem(true);
            mainView.owner = this;
        }
        formStyle = style;
        commandDispatcher = new CommandListener() {
            public void commandAction(final Command command, final Displayable displayable) {
                final Widget item = getCurrentItem(BaseScreen.this);
                // An item claims a command only if the command is in its own list and it has a
                // listener; otherwise the screen listener gets it.
                if (item != null && item.listener != null && item.commands != null && item.commands.contains(command)) {
                    Thread t = new Thread() {
                        public void run() {
                            item.listener.onCommand(command, item);
                        }
                    };
                    t.start();
                } else if (listener != null) {
                    // Snapshot of the listener at dispatch time, so a later setCommandListener
                    // does not change which listener this thread calls.
                    final CommandListener listener1 = listener;
                    Thread t = new Thread() {
                        public void run() {
                            listener1.commandAction(command, displayable);
                        }
                    };
                    t.start();
                }
            }
        };
        setTitle(title);
    }

    /**
     * Must run before the screen paints or ticks; showNotify calls it on first show, and
     * initialized gates tick.
     */
    protected void init() {
    	boolean start = false;
        // The repaint thread is shared by all screens: only the first init creates it, and it is
        // started only after this screen's setup is done.
        if (UiStyles.repaintThread == null) {
            UiStyles.repaintThread = new RepaintThread();
            start = true;
        }
        if (formStyle != null) {
            setFormStyle(formStyle);
        }
        // Without a given style, the form's name is used to look one up from UiStyles; with one,
        // the style's own name becomes the form name.
        if (formStyle == null) {
            formName = getFormName();
            formStyle = UiStyles.getStyle(this);
            setFormStyle(formStyle);
        } else {
            formName = formStyle.name;
        }
        ItemStyle menuStyle = UiStyles.menu;
        if (menuStyle != null) {
            // Soft-key bar fill colour: key 16 of the form style wins over key 16 of the menu
            // style, and if neither has it fillColor stays white.
            Integer colorObject = null;
            if (formStyle != null) colorObject = formStyle.getInteger(16);
            if (colorObject == null) colorObject = menuStyle.getInteger(16);
            if (colorObject != null) fillColor = colorObject.intValue();
            textColor = menuStyle.textColor;
            if (menuStyle.font != null) font = menuStyle.font;
            else font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }

        // Bar height is the font height plus 2 pixels, and the scroll arrows share that size,
        // centred at the bottom. Example: a 16-pixel font gives fh 18, arrowSize 18, arrowX 88 - 9
        // = 79 and arrowY 220 - 18 = 202.
        int fh = font.getHeight();
        fh += 2;
        arrowSize = fh;
        arrowX = screenWidth / 2 - arrowSize / 2;
        arrowY = fullHeight - arrowSize;
        softKeyHeight = fh;
        EltavioMidlet.softKeyHeight = fh;

        // keep the ticker's space above the soft key bar
        int contentHeight = softKeyY - contentBottom;
        // Example: a 14-pixel ticker set before init left contentBottom at 206 with softKeyY at
        // 220, so contentHeight is 14; an 18-pixel bar moves softKeyY to 202 and contentBottom to
        // 188. Without a ticker contentHeight is 0 and contentBottom follows softKeyY.
        softKeyY = fullHeight - softKeyHeight;
        contentBottom   = softKeyY - contentHeight;

		if (mainView != null) {
		    mainView.owner = this;
		}

        // The viewport runs from below the title, header and subtitle down to contentBottom.
        int contentTop = titleHeight + headerHeight + subTitleHeight;
        setViewport(0, contentTop, screenWidth, contentBottom - contentTop);

        if (start) {
            UiStyles.repaintThread.start();
        }
		initialized = true;
	}

    /**
     * Stores the main view's rectangle and passes its top and bottom y to the main view so it can
     * adapt to the new range.
     */
    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
        if (mainView != null) {
            mainView.onResize(viewY, viewY + viewHeight);
        }
    }

    /**
     * Lazily initialises, registers this screen as UiStyles.currentScreen, attaches and shows
     * header items, then lays out only visible widgets whose layout is invalid at the 176-pixel
     * width. Any exception is swallowed, leaving the screen shown with whatever was laid out so
     * far.
     */
    public void showNotify() {
        try {
            if (!initialized) {
                init();
            }
            UiStyles.currentScreen = this;
            Widget[] headerItems = getHeaderItems();
            for (int i = 0; i < headerItems.length; i++) {
                Widget item = headerItems[i];
                item.owner = this;
                item.onShow();
            }
            if (mainView != null) {
                mainView.onShow();
            }
            super.setFullScreenMode(true);
            int w = screenWidth;
            // Only the menu or the main view is laid out, matching the one paint will draw.
            if (menuOpen) {
                if (!menuView.layoutValid)
                    menuView.layout(w, w);
            } else if (mainView != null && !mainView.layoutValid) {
                mainView.layout(w, w);
            }
            if (popup != null && !popup.layoutValid) popup.layout(w, w);
            if (titleBar != null && !titleBar.layoutValid) titleBar.layout(w, w);
            if (ticker != null && !ticker.layoutValid) ticker.layout(w, w);
        } catch (Exception e) {
        	
        }
    }

	/**
	 * Clears currentScreen only if it still points here, so a screen that already registered
	 * itself keeps its registration.
	 */
	public void hideNotify() {
        if (UiStyles.currentScreen == this) {
            UiStyles.currentScreen = null;
        }
        Widget[] headerItems = getHeaderItems();
        for (int i = 0; i < headerItems.length; i++) {
            Widget item = headerItems[i];
            item.onHide();
        }
        if (mainView != null) {
            mainView.onHide();
        }
    }

    /**
     * Copies background and border from the style and pushes the style down to the main view.
     */
    public void setFormStyle(ItemStyle style) {
        formStyle = style;
        background = style.background;
        decoration = style.borderStyle;
        if (mainView != null) {
            mainView.setFormStyle(style, true);
        }
        // Both TOP and BOTTOM bits mean centre vertically, BOTTOM alone means bottom-align,
        // anything else keeps content at the top. Example: TOP|BOTTOM gives centerContent true and
        // bottomAlign false.
        centerContent = ((style.alignFlags & (Graphics.TOP | Graphics.BOTTOM)) == (Graphics.TOP | Graphics.BOTTOM));
        bottomAlign = !centerContent && ((style.alignFlags & Graphics.BOTTOM) == Graphics.BOTTOM);

        // Key 2 holds an optional title style; when present it is re-applied to an existing title
        // bar and the title height measured again.
        titleStyle = (ItemStyle)style.getObject(2);

        if (titleStyle != null && titleBar != null) {
            titleBar.applyStyle(titleStyle);
            titleHeight = titleBar.getPrefHeight(176, 176);
        }
    }

	/**
	 * Returns true when a repaint is needed: the background's tick, or a busy menu or main view
	 * (whichever is showing), popup, title or ticker. Returns false before init and when any of
	 * those calls throws.
	 */
	public boolean tick() {
        if (!initialized) {
            return false;
        } else {
            try {
                boolean repaintStatus = false;
                if (background != null) {
                    repaintStatus = background.tick();
                }
                if (menuOpen) {
                    repaintStatus |= menuView.isBusy();
                } else {
                    if (mainView != null) repaintStatus |= mainView.isBusy();
                }
                if (popup != null) repaintStatus |= popup.isBusy();
                if (titleBar != null) repaintStatus |= titleBar.isBusy();
                if (ticker != null) repaintStatus |= ticker.isBusy();
                return repaintStatus;
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Draws in fixed layers so later ones overlay earlier ones: background, title (only while
     * fullScreen), header, subtitle, main view, ticker, border, menu, soft-key bar, then scroll
     * arrows.
     */
    public final void paint(Graphics g) {
        if (background != null) {
            background.draw(0, 0, fullWidth, fullHeight, g);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, fullWidth, fullHeight);
        }
        int ystart = 0;
        if (titleBar != null && fullScreen) {
            titleBar.paint(0, 0, 0, screenWidth, g);
            ystart = titleHeight;
        }

        if (header != null) {
            header.paint(0, ystart, 0, screenWidth, g);
            ystart += headerHeight;
        }
        if (hasSubTitle) {
            subTitle.paint(0, ystart, 0, screenWidth, g);
            ystart += subTitleHeight;
        }

        // Clips the main view to the band between the title stack and contentBottom, less a
        // 2-pixel gap, so scrolled content cannot draw over the header or ticker.
        g.setClip(0, ystart + 2, screenWidth, contentBottom - ystart - 2);

        paintMainView(g);

        // The clip is reset before the ticker and overlays, which lie outside the content band.
        g.setClip(0, 0, fullWidth, fullHeight);

        if (ticker != null) ticker.paint(0, contentBottom, 0, screenWidth, g);

        if (decoration != null) {
            decoration.draw(0, 0, screenWidth, contentBottom, g);
        }
        if (menuOpen) {
            // The menu may cover the subtitle but not the title or header, and its bottom rests on
            // the soft-key bar.
            int menuTop = ystart - subTitleHeight;
            int mh = menuView.getPrefHeight(menuHeight, menuHeight);
            int menuY = softKeyY - mh;
            // A menu taller than the space is pinned to menuTop and resized to scroll, with
            // arrows. Example: softKeyY 202, menuTop 30 and preferred height 200 give menuY 2, so
            // menuY becomes 30; the down arrow shows while scrollOffset + 200 exceeds 172.
            if (menuY < menuTop) {
                showArrows = true;
                showUpArrow = menuView.scrollOffset != 0;
                showDownArrow = (menuView.scrollOffset + mh) > (softKeyY - menuTop);
                menuY = menuTop;
                menuView.onResize(menuY, softKeyY);
            } else {
                showArrows = false;
            }
            g.setClip(0, menuTop, screenWidth, softKeyY - menuTop);
            menuView.paint(0, menuY, 0, menuHeight, g);
            g.setClip(0, 0, fullWidth, fullHeight);
        }
        // The soft-key bar is drawn in full-screen mode or whenever the menu is open.
        if (fullScreen || menuOpen) {
            if (fillColor != -1) {
                g.setColor(fillColor);
                g.fillRect(0, softKeyY, screenWidth, softKeyHeight);
            }
            // The left label appears only when the menu has commands: a fixed select label while
            // open, the primary command's label if set, otherwise the fixed label that opens the
            // menu; while open, a fixed cancel label goes on the right.
            if (menuView != null && menuView.getItemCount() > 0) {
                String s;
                if (menuOpen) {
                    s = "Valitse";
                } else if (primaryCommand != null) {
                    s = primaryCommand.getLabel();
                } else {
                    s = "Valinnat";
                }
                g.setColor(textColor);
                g.setFont(font);
                int padding = 2;
                g.drawString(s, padding, softKeyY + padding, Graphics.TOP | Graphics.LEFT);
                if (menuOpen) {
                    g.drawString("Peruuta", screenWidth - padding, softKeyY + padding, Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (secondaryCommand != null && !menuOpen) {
                g.setColor(textColor);
                g.setFont(font);
                g.drawString(secondaryCommand.getLabel(), screenWidth - 2, softKeyY + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // The arrows are two triangles on either side of the arrow box's middle row. Example:
        // arrowY 202 and size 18 give ys 9, an up triangle from y 210 to its tip at 202 and a down
        // triangle from y 212 to its tip at 220.
        if (showArrows) {
            g.setColor(arrowColor);
            int x1 = arrowX;
            int y1 = arrowY;
            int size = arrowSize;
            int ys = size / 2;
            if (showUpArrow) {
                g.fillTriangle(x1, y1 + ys - 1, x1 + size, y1 + ys - 1, x1 + ys, y1);
            }
            if (showDownArrow) {
                g.fillTriangle(x1, y1 + ys + 1, x1 + size, y1 + ys + 1, x1 + ys, y1 + size);
            }
        }
    }

    /**
     * Content taller than viewHeight is drawn from the top with scroll arrows; shorter content is
     * centred or bottom-aligned per the form style. Example: viewHeight 150 and preferred height
     * 100 move startY down 25 when centred, or 50 when bottom-aligned.
     */
    public void paintMainView(Graphics g) {
        if (mainView == null) return;
        int startY = viewY;
        int startX = viewX;
        int maxHeight = viewHeight;
        int mainPrefHeight = mainView.getPrefHeight(viewWidth, viewWidth);
        // Reset on each paint so arrows left over from earlier, taller content disappear.
        showArrows = false;
        if (mainPrefHeight > maxHeight) {
            showArrows = true;
            showUpArrow = mainView.scrollOffset != 0;
            showDownArrow = (mainView.scrollOffset + mainPrefHeight) > maxHeight;
        } else if (centerContent) {
            startY = startY + ((maxHeight - mainPrefHeight) / 2);
        } else if (bottomAlign) {
            startY += maxHeight - mainPrefHeight;
        }
        mainView.paint(startX, startY, startX, startX + viewWidth, g);
    }

	/**
	 * Subclasses override this to supply widgets that showNotify and hideNotify notify; the loops
	 * there expect an array, not null.
	 */
	public Widget[] getHeaderItems() {
        return new Widget[0];
    }

    public String getTitle() {
        if (titleBar == null) return null;
        else return titleBar.getString();
    }

    public void setTitle(String title) {
        setTitleAndStyle(title, null);
    }

    /**
     * Builds a new title bar from the global title style, then applies the given style or else the
     * form's title style; null removes the title. The viewport follows the new title height either
     * way, and a repaint is requested only once the screen is initialised and shown.
     */
    public void setTitleAndStyle(String title, ItemStyle style) {
        if (title != null) {
            titleBar = new TextItem(null, title, UiStyles.titleStyle);
            if (style != null)
                titleBar.applyStyle(style);
            else if (titleStyle != null)
                titleBar.applyStyle(titleStyle);
            titleHeight = titleBar.getPrefHeight(176, 176);
        } else {
            titleBar = null;
            titleHeight = 0;
        }
        int contentTop = titleHeight + headerHeight + subTitleHeight;
        setViewport(0, contentTop, screenWidth, contentBottom -  contentTop);
        if (initialized && isShown()) {
            repaint();
        }
    }

    /**
     * Reserves the ticker's preferred height directly above the soft-key bar by moving
     * contentBottom, then resizes the viewport. Example: softKeyY 202 and a 14-pixel ticker give
     * contentBottom 188.
     */
    public void setTicker(TickerItem ticker) {
        this.ticker = ticker;
        if (ticker == null) {
            contentBottom = softKeyY;
        } else {
            int w = screenWidth;
            int height = ticker.getPrefHeight(w, w);
            contentBottom = softKeyY - height;
        }
        int contentTop = titleHeight + headerHeight + subTitleHeight;
        setViewport(0, contentTop, screenWidth, contentBottom - contentTop);
        if (isShown()) repaint();
    }

	/**
	 * Synchronized so key presses are handled one at a time. Soft keys are resolved first: the
	 * left key runs the primary command, opens the menu or acts as FIRE, and the right key runs
	 * the secondary command while the menu is closed.
	 */
	public synchronized void keyPressed(int keyCode) {
        try {
            boolean processKey = true;
            int gameAction = -1;
            // -6 is the left soft key, -7 the right one
            if (keyCode == -6) {
                if (primaryCommand != null) {
                    dispatchCommand(primaryCommand);
                    return;
                } else {
                    // FIRE set here only matters while the menu is open; otherwise the soft key
                    // stops at the processKey check below.
                    if (menuOpen || menuView == null || menuView.getItemCount() == 0) {
                        gameAction = Canvas.FIRE;
                    } else {
                        menuOpen = true;
                        repaint();
                        return;
                    }
                }
            } else if (keyCode == -7) {
                if (!menuOpen && secondaryCommand != null) {
                    dispatchCommand(secondaryCommand);
                    return;
                }
            }
            // Soft keys never reach dispatchKey; every other key is mapped to a game action.
            if (keyCode == -6 || keyCode == -7) {
                processKey = false;
            } else {
                gameAction = getGameAction(keyCode);
            }
            // While the menu is open it takes all keys: the right soft key closes it, FIRE
            // (including the left soft key) runs the command at the selected row through the
            // shared index with commandList, and other keys move the selection.
            if (menuOpen) {
                if (keyCode == -7) {
                    menuOpen = false;
                } else if (gameAction == Canvas.FIRE) {
                    int selectedItem = menuView.getSelectedIndex();
                    Command command = (Command)commandList.get(selectedItem);
                    menuOpen = false;
                    dispatchCommand(command);
                } else {
                    menuView.handleKey(keyCode, gameAction);
                }
                repaint();
                return;
            }
            if (!processKey) return;

            if (gameAction == -1) {
                gameAction = getGameAction(keyCode);
            }

            // Repaints only when the main view reports a change.
            boolean changed = dispatchKey(keyCode, gameAction);
            if (changed) repaint();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    /**
     * Repeats act as presses, except while the main view's current item is an InputField, which
     * receives no repeats here.
     */
    public void keyRepeated(int keyCode) {
        if (this.mainView == null || this.mainView.getCurrentItem() == null
                || !(this.mainView.getCurrentItem() instanceof InputField)) {
            this.keyPressed(keyCode);
        }
    }

    /**
     * Releases go only to the main view; the menu and soft keys ignore them.
     */
    public void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        boolean changed = mainView != null && mainView.onKeyRelease(keyCode, action);
        if (changed) repaint();
    }

    public abstract String getFormName();

    /**
     * Hook for routing non-soft keys; by default the main view handles them, and the result says
     * whether to repaint.
     */
    public boolean dispatchKey(int keyCode, int gameAction) {
        return mainView != null && mainView.handleKey(keyCode, gameAction);
    }

    public void setCommandListener(CommandListener commandListener) {
        listener = commandListener;
    }

    /**
     * The first call creates the menu and its parallel command list. A BACK or CANCEL command
     * becomes secondaryCommand when none is set or its priority value is lower, and the one it
     * replaces moves into the menu; other commands are appended to the menu. Example: OK (SCREEN)
     * then Back (BACK) leaves OK as primary and Back on the right key; adding Exit (EXIT) makes
     * two menu entries and clears primary.
     */
    public void addCommand(Command command) {
        int type = command.getCommandType();
        if (commandList == null) {
            commandList = new ObjectList(6, 50);
            menuView = new BaseItem(true, UiStyles.menu);
        }
        if (type == Command.BACK || type == Command.CANCEL) {
            if (secondaryCommand == null || command.getPriority() < secondaryCommand.getPriority()) {
                if (secondaryCommand != null) {
                    TextItem item = new TextItem(null, secondaryCommand.getLabel(), 1, UiStyles.menuItem);
                    menuView.addItem(item);
                    if (menuView.getItemCount() == 1) {
                        primaryCommand = secondaryCommand;
                    } else {
                        primaryCommand = null;
                    }
                    commandList.add(secondaryCommand);
                }
                secondaryCommand = command;
                // Returns early so the new secondary command is not also appended to the menu.
                if (isShown()) repaint();
                return;
            }
        }
        TextItem item = new TextItem(null, command.getLabel(), 1, UiStyles.menuItem);
        menuView.addItem(item);
        if (menuView.getItemCount() == 1) {
            primaryCommand = command;
        } else {
            primaryCommand = null;
        }
        commandList.add(command);
        if (isShown()) repaint();
    }

    /**
     * Removing the secondary command promotes the first BACK or CANCEL command in the menu to the
     * right key, removing it from both lists at the same index; if none is found the right key
     * stays empty. Any other command is removed from both lists at its index, and unknown commands
     * are ignored.
     */
    public void removeCommand(Command command) {
        if (secondaryCommand == command) {
            secondaryCommand = null;
            if (commandList != null) {
                Command [] commands = (Command[])commandList.toArray(new Command[commandList.size()]);
                for (int i = 0; i < commands.length; i++) {
                    Command cmd = commands[i];
                    int type = cmd.getCommandType();
                    if (type == Command.BACK || type == Command.CANCEL) {
                        menuView.removeItem(i);
                        commandList.remove(i);
                        secondaryCommand = cmd;
                        if (primaryCommand == cmd) primaryCommand = null;
                        break;
                    }
                }
            }
            if (isShown()) repaint();
            return;
        }
        if (commandList == null) return;
        int index = commandList.indexOf(command);
        if (index == -1) return;
        commandList.remove(index);
        if (primaryCommand == command) {
            primaryCommand = null;
            menuView.removeItem(index);
        } else {
            menuView.removeItem(index);
        }
        if (isShown()) repaint();
    }

    /**
     * Makes the widget the first target for its own commands and adds those commands to the
     * screen's soft keys and menu; removeItemCommands undoes both.
     */
    public void setCurrentItem(Widget item) {
    	this.currentItem = item;
        if (item.commands != null) {
            Command items[] = (Command[])item.commands.toArray(new Command[item.commands.size()]);
            for (int i = 0; i < items.length; i++) {
                addCommand(items[i]);
            }
        }
    }

    public void removeItemCommands(Widget item) {
        if (item.commands != null) {
            Command items[] = (Command[])item.commands.toArray(new Command[item.commands.size()]);
            for (int i = 0; i < items.length; i++) {
                removeCommand(items[i]);
            }
        }
        currentItem = null;
    }

    /**
     * Sends the command through the shared dispatcher, which starts the handler thread; exceptions
     * raised while handing it off are swallowed.
     */
    public void dispatchCommand(Command command) {
        if (commandDispatcher != null) {
            try {
                commandDispatcher.commandAction(command, this);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Looks the widget up in the main view's element list and replaces it at that index; a widget
     * not in the list is ignored.
     */
    public void replaceItem(Widget item) {
        int index = mainView.elements.indexOf(item);
        if (index != -1) {
            mainView.replaceItem(index, item);
        }
    }

    /**
     * Header height is measured at the fixed width 176 and the viewport shifted below it; null
     * removes the header.
     */
    public void setHeader(Widget widget) {
        header = widget;
        if (header == null) {
            headerHeight = 0;
        } else {
            int height = header.getPrefHeight(176, 176);
            headerHeight = height;
        }
        int contentTop = titleHeight + headerHeight + subTitleHeight;
        setViewport(0, contentTop, screenWidth, contentBottom -  contentTop);
    }

    /**
     * Static accessor through which the dispatcher reads the private current item.
     */
    public static Widget getCurrentItem(BaseScreen screen) {
        return screen.currentItem;
    }
}
