/*
 * Shows a server-rendered map on a full-screen canvas with a movable cursor and panning. Each
 * constructor stores its view parameters and asks for the first view through fetchTile. onSelect
 * receives each reply, and applyTileResponse installs the image as the main tile or as a neighbour
 * tile. Key presses and a fixed-rate timer task feed moveCursor, which calls scrollStep to
 * prefetch a neighbour near an edge and to pan, swapping or stitching tiles as the view crosses
 * them. paint draws the tile, the neighbour or a white gap, then the cursor. pendingTile allows
 * one request at a time, and tileLock guards the images and offsets shared with the timer thread.
 */
package unnamed;

import com.eltavio.service.midlet.EltavioMidlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Map viewer. Shows a map image with a cursor that starts in the center. Pan the
 * view by pressing a directional key with the cursor near that edge.
 */
public final class MapCanvas extends Canvas implements Callback, CommandListener {
    /**
     * Six option commands shared by all instances. setCommands removes and re-adds these same
     * objects, and commandAction compares against them by identity. The list labels used by
     * showMenu and commandAction are the same texts, so the two must stay in step.
     */
    private static final Command zoomInCommand = new Command("Lähennä", Command.ITEM, 1);
    private static final Command zoomOutCommand = new Command("Loitonna", Command.ITEM, 2);
    private static final Command originCommand = new Command("Näytä alkupiste", Command.ITEM, 3);
    private static final Command nearbyServicesCommand = new Command("Hae lähimmät palvelut", Command.ITEM, 4);
    private static final Command saveMapCommand = new Command("Tallenna kartta", Command.ITEM, 5);
    private static final Command weeklyOfferCommand = new Command("Viikon etu", Command.ITEM, 6);

    private EltavioMidlet midlet;
    private List menu;
    /**
     * Screen size in pixels, read in init after full-screen mode is set. height keeps a nonzero
     * canvasHeight passed by a constructor.
     */
    private int width;
    private int height = 0;
    /**
     * Runs every 45 ms on timer and repeats the held key.
     */
    private KeyRepeatTask pollTask;
    /** Currently displayed tile; a neighbouring tile is kept in nextTileImage. */
    private Image tileImage;
    /**
     * Neighbour tile image; tileId records which neighbour it is.
     */
    private Image nextTileImage;
    /**
     * Id of the neighbour held in nextTileImage, or -1 when none is held. scrollStep requests 2
     * for left, 5 for right, 1 for up and 6 for down. A swap or a new whole view sets it back to
     * -1.
     */
    private int tileId = -1;
    /**
     * Id passed to showScreen, showMemoryError and ServiceListScreen.
     */
    private String sessionKey;

    /**
     * Pixel shift of tileImage: paint draws it at (-offsetX, -offsetY), so a positive offsetX
     * moves the image left and opens a gap on the right. scrollStep keeps it within one screen
     * width or height, either by swapping in the neighbour or by undoing the pan.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /** Total shift of the image from the very first tile (in pixels) since the start. */
    private int totalDx = 0;
    private int totalDy = 0;

    /**
     * Cursor position on screen. moveCursor keeps it within 0..width-1 and 0..height-1. Panning
     * pushes it back by the same amount, so it stays put while the map moves.
     */
    private int centerX;
    private int centerY;

    /**
     * Last game action given to moveCursor; scrollStep reads it to pick the edge to test.
     */
    private int direction;

    /**
     * Request state: -1 none, -2 nearby-services lookup, 0 whole view, and any other value is the
     * neighbour id being fetched. fetchTile sends nothing while it is not -1, and the reply
     * handlers set it back to -1.
     */
    private int pendingTile = -1;

    /**
     * View parameters sent back unchanged with each tile request; scale is replaced by each image
     * reply.
     */
    private String posX;
    private String posY;
    private String mapMx;
    private String mapMy;
    private String scale;
    private String city;
    private String street;

    /**
     * Route endpoints, sent only in mode 2.
     */
    private String routeStartX;
    private String routeStartY;
    private String routeEndX;
    private String routeEndY;

    /**
     * Sent as outfile and wspace with route image requests.
     */
    private String outputFile;
    private String workspace;
    /**
     * Set by close. Once it is set, paint, the key handlers and the reply handlers return at once.
     */
    private boolean closed = false;

    /** Viewer mode: 1 = plain map, 2 = route. */
    private int mode;

    /** Cursor steps per keypress (grows when the key is held). */
    private int step = 1;
    /** Cycle counter - slowdown of the hold acceleration. */
    private int stepTicks = 0;
    /**
     * Cancelled in close. The repeat task runs on this timer's thread, so moveCursor is reached
     * both from it and from the key handler.
     */
    private Timer timer;
    /**
     * Guards tileImage / nextTileImage and the offsets between painting, panning (scrollStep and
     * stitchTiles, run from the key handler and the timer thread) and response handling.
     */
    private Object tileLock = new Object();

    /**
     * Plain map built from a result map. height stays 0, so init uses the canvas height. The
     * constructor ends by requesting the whole view.
     */
    public MapCanvas(EltavioMidlet midlet, String id, DataMap m) {
        init(midlet, id);

        mode = 1;

        posX = (String) m.get("x");
        posY = (String) m.get("y");
        mapMx = (String) m.get("mx");
        mapMy = (String) m.get("my");
        scale = (String) m.get("scale");
        city = (String) m.get("city");
        street = (String) m.get("street");

        fetchTile(0, 0);
    }

    /**
     * Plain map from separate values. canvasHeight is stored before init so init keeps it; a value
     * of 0 falls back to getHeight.
     */
    public MapCanvas(EltavioMidlet midlet, String id, String posX, String posY, String mapMx, String mapMy, String scale, String city, String street, int canvasHeight) {
        this.height = canvasHeight;
        init(midlet, id);

        mode = 1;

        this.posX = posX;
        this.posY = posY;
        this.mapMx = mapMx;
        this.mapMy = mapMy;
        this.scale = scale;
        this.city = city;
        this.street = street;

        fetchTile(0, 0);
    }

    /**
     * Route map (mode 2); like the others, it ends by requesting the whole view with id 0.
     */
    public MapCanvas(EltavioMidlet midlet, String id, String posX, String posY, String mapMx, String mapMy, String startX, String startY, String endX, String endY, String scale, String startName, String endName, String outputFile, String workSpace, int canvasHeight) {
        this.height = canvasHeight;
        init(midlet, id);

        mode = 2;

        this.posX = posX;
        this.posY = posY;
        this.mapMx = mapMx;
        this.mapMy = mapMy;
        this.scale = scale;
        this.routeStartX = startX;
        this.routeStartY = startY;
        this.routeEndX = endX;
        this.routeEndY = endY;
        this.workspace = workSpace;
        this.outputFile = outputFile;

        fetchTile(0, 0);
    }

    /**
     * Common setup, run by every constructor before any tile request. Full-screen mode is set
     * first so getWidth and getHeight report the full-screen size. The cursor starts in the
     * centre, e.g. 120,160 on a 240x320 screen. The 45 ms fixed-rate timer starts at once and runs
     * until close; its task does nothing while no key is held.
     */
    private void init(EltavioMidlet midlet, String id) {
        setFullScreenMode(true);
        this.width = getWidth();
        if (height == 0) {
            height = getHeight();
        }
        this.midlet = midlet;
        Display.getDisplay(midlet);
        centerX = width / 2;
        centerY = height / 2;
        this.sessionKey = id;
        pollTask = new KeyRepeatTask();
        timer = new Timer();
        timer.scheduleAtFixedRate(pollTask, 0, 45);

        // With startingUp the options are canvas commands; otherwise they go into a List that the
        // select keys open.
        if (midlet.startingUp) {
            Command[] commands = new Command[]{zoomInCommand, zoomOutCommand, originCommand, nearbyServicesCommand, saveMapCommand, weeklyOfferCommand};
            setCommands(commands);
        } else {
            showMenu(new String[]{"Lähennä", "Loitonna", "Näytä alkupiste", "Hae lähimmät palvelut", "Tallenna kartta", "Viikon etu"});
        }
    }

    /**
     * Repeats the held key's cursor movement on each timer tick.
     */
    private final class KeyRepeatTask extends TimerTask {
        /**
         * Set only by release; once it is set, run never moves the cursor again.
         */
        private boolean released = false;
        /**
         * Key code of the held key, 0 when none; all access is synchronized on the task.
         */
        private int key;

        public final synchronized void release() {
            released = true;
        }

        /**
         * Resets acceleration, so every new press starts with 1-pixel steps. keyPressed also moves
         * the cursor once itself, and the ticks add to that.
         */
        public final synchronized void press(int key) {
            this.key = key;
            setStep(MapCanvas.this, 1);
            setStepTicks(MapCanvas.this, 5);
        }

        /**
         * Clears only when the released key is the one held, so releasing an earlier key while a
         * newer one is held keeps the newer one repeating.
         */
        public final synchronized void releaseKey(int key) {
            if (this.key == key) {
                this.key = 0;
            }
        }

        public final synchronized void clearKey() {
            key = 0;
        }

        /**
         * Each tick moves the cursor by step and counts stepTicks down from 5. At 0, step grows by
         * one, capped at 5, and the count restarts. So ticks 1-5 move 1 pixel each, ticks 6-10
         * move 2 pixels each, and from tick 21 on every tick moves 5 pixels. moveCursor runs
         * inside the task's monitor, so press and release wait for a tick to finish.
         */
        public final void run() {
            synchronized (this) {
                if (key != 0 && !released) {
                    scrollBy(MapCanvas.this, getGameAction(key), getStep(MapCanvas.this));

                    decrementTicks(MapCanvas.this);
                    if (getTicks(MapCanvas.this) == 0) {
                        if (getStep(MapCanvas.this) < 5) {
                            bumpStep(MapCanvas.this);
                        }
                        setStepTicks(MapCanvas.this, 5);
                    }
                }
            }
        }
    }

    /**
     * Handles command events (i.e. menu selections and soft key clicks).
     */
    public final void commandAction(Command c, Displayable d) {
        // The startingUp branch matches Command objects, and the other branch matches the selected
        // List label. Both end by showing the canvas again, unless the choice opened another
        // screen.
        if (midlet.startingUp) {
            if (c == nearbyServicesCommand) {
                DataMap nearbyRequest = new DataMap();
                nearbyRequest.setService("map");
                nearbyRequest.setAction("getclosest");
                nearbyRequest.put("x", String.valueOf(posX));
                nearbyRequest.put("y", String.valueOf(posY));
                // -2 marks the nearby lookup as pending. That blocks tile requests and shows the
                // loading indicator until onSelect handles the reply.
                pendingTile = -2;
                midlet.sendRequest(nearbyRequest, this);
            } else if (c == zoomInCommand) {
                // Zoom changes the whole view; its reply replaces the tile and resets the offsets.
                fetchTile(0, 1);
            } else if (c == EltavioMidlet.backCommand) {
                // close stops the timer and drops the images before the map is left; the return
                // skips the repaint.
                close();
                EltavioMidlet.showScreen(sessionKey, midlet);
                return;
            } else if (c == zoomOutCommand) {
                fetchTile(0, -1);
            } else if (c == weeklyOfferCommand) {
                midlet.showCurrentAdvert(this);
                midlet.reportAdvertShown();
            } else if (c == originCommand && pendingTile == -1) {
                // Zeroing the totals makes the next request ask for the starting view. While a
                // request is pending the command does nothing, as fetchTile would drop the request.
                totalDx = 0;
                totalDy = 0;
                offsetX = 0;
                offsetY = 0;
                centerX = width / 2;
                centerY = height / 2;
                fetchTile(0, 0);
            } else if (c == saveMapCommand) {
                // Current view parameters handed to SaveSearchForm.
                DataMap props = new DataMap();
                props.put("x", String.valueOf(posX));
                props.put("y", String.valueOf(posY));
                props.put("mx", String.valueOf(mapMx));
                props.put("my", String.valueOf(mapMy));
                props.put("scale", String.valueOf(scale));
                props.put("city", String.valueOf(city));
                props.put("street", String.valueOf(street));

                // Display name. With neither session string set, it is "street, city", or just
                // city when street is empty. With a non-empty destName, it is "destName,
                // fromName". Otherwise it is fromName alone, and a null result becomes an empty
                // string. E.g. street "A" and city "B" with no session strings give "A, B".
                String fromName = midlet.getSessionString("map.place");
                String destName = midlet.getSessionString("map.street");
                String smallName = null;

                if (fromName == null && destName == null) {
                    smallName = (street != null && street.length() > 0 ? street + ", " : "") + city;
                } else if (destName != null && destName.length() > 0) {
                    smallName = destName + ", " + fromName;
                } else {
                    smallName = fromName;
                }

                // The return skips showing the canvas again and skips the repaint, so the form
                // stays current.
                Display.getDisplay(midlet).setCurrent(new SaveSearchForm(midlet, this, props, 4, smallName != null ? smallName : "").getScreen());
                return;
            }
            // The weekly offer choice is left out, so the display stays as showCurrentAdvert left
            // it.
            if (c != weeklyOfferCommand) {
                Display.getDisplay(midlet).setCurrent(this);
            }
        } else {
            // Only a select action reads the chosen label. Any other list command, such as back,
            // just returns to the map.
            if (c == EltavioMidlet.selectCommand || c == List.SELECT_COMMAND) {
                String selectedItem = menu.getString(menu.getSelectedIndex());

                // This test stands outside the else-if chain below, but no label there equals this
                // one, so at most one action runs.
                if ("Hae lähimmät palvelut".equals(selectedItem)) {
                    DataMap nearbyRequest = new DataMap();
                    nearbyRequest.setService("map");
                    nearbyRequest.setAction("getclosest");
                    nearbyRequest.put("x", String.valueOf(posX));
                    nearbyRequest.put("y", String.valueOf(posY));
                    pendingTile = -2;
                    midlet.sendRequest(nearbyRequest, this);
                }
                if ("Lähennä".equals(selectedItem)) {
                    fetchTile(0, 1);
                } else if ("Loitonna".equals(selectedItem)) {
                    fetchTile(0, -1);
                } else if ("Viikon etu".equals(selectedItem)) {
                    midlet.showCurrentAdvert(this);
                    midlet.reportAdvertShown();
                } else if ("Näytä alkupiste".equals(selectedItem)) {
                    // Only the totals are reset here. applyTileResponse zeroes the offsets when
                    // the whole view arrives, and the cursor stays where it is.
                    totalDx = 0;
                    totalDy = 0;
                    fetchTile(0, 0);
                } else if ("Tallenna kartta".equals(selectedItem)) {
                    DataMap props = new DataMap();
                    props.put("x", String.valueOf(posX));
                    props.put("y", String.valueOf(posY));
                    props.put("mx", String.valueOf(mapMx));
                    props.put("my", String.valueOf(mapMy));
                    props.put("scale", String.valueOf(scale));
                    props.put("city", String.valueOf(city));
                    props.put("street", String.valueOf(street));
                    
                    String fromName = midlet.getSessionString("map.place");
                    String destName = midlet.getSessionString("map.street");
                    String smallName = null;
                    
                    if(fromName == null && destName == null) {
                        smallName = (street != null && street.length() > 0 ? street + ", " : "") + city;
                    } else if(destName != null && destName.length() > 0) {
                        smallName = destName + ", " + fromName;
                    } else {
                        smallName = fromName;
                    }
                    
                    Display.getDisplay(midlet).setCurrent(new SaveSearchForm(midlet, this, props, 4, smallName != null ? smallName : "").getScreen());
                    return;
                }
                // Same rule as the command branch: the weekly offer choice leaves the display
                // alone.
                if (!"Viikon etu".equals(selectedItem)) {
                    Display.getDisplay(midlet).setCurrent(this);
                }
            } else {
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
        // Redraw for state changed above, such as the loading indicator after a new request.
        repaint();
    }

    /**
     * Repaints this screen.
     */
    public final void paint(Graphics g) {
        // After close the images are gone, so nothing is drawn.
        if (closed) return;
        // White fills any area that no image covers.
        g.setColor(255, 255, 255);

        // The lock keeps the images and offsets consistent with scrollStep and applyTileResponse
        // while drawing.
        synchronized (tileLock) {
            if (tileImage != null) {
                g.drawImage(tileImage, -offsetX, -offsetY, Graphics.LEFT | Graphics.TOP);

                // The checks form one chain with offsetX first, so one side's gap is filled per
                // frame.
                if (offsetX != 0 || offsetY != 0) {
                    int xPos = 0;
                    int yPos = 0;
                    int wd = width;
                    int hg = height;

                    boolean haveNextTile = false;

                    // Example with width 240 and offsetX 60: the tile shows its columns 60..239 at
                    // x 0..179. The gap from x 180 gets the right neighbour (id 5) or a 60-pixel
                    // white strip. The neighbour is used only when it is held and a request for
                    // the same id is not pending.
                    if (offsetX > 0) {
                        xPos = width - offsetX;

                        if (nextTileImage != null && tileId == 5 && pendingTile != 5) {
                            haveNextTile = true;
                        } else {
                            wd = offsetX;
                        }
                    } else if (offsetX < 0) {
                        // With offsetX -60 the tile starts at x 60. The left neighbour (id 2),
                        // drawn at -180, puts its last 60 columns into the gap.
                        if (nextTileImage != null && tileId == 2 && pendingTile != 2) {
                            haveNextTile = true;
                            xPos = -width - offsetX;
                        } else {
                            wd = -offsetX;
                        }
                    } else if (offsetY > 0) {
                        // Same scheme vertically: id 6 fills below the tile, drawn at height -
                        // offsetY, and id 1 fills above it, drawn at -height - offsetY.
                        if (nextTileImage != null && tileId == 6 && pendingTile != 6) {
                            haveNextTile = true;
                            yPos = height - offsetY;
                        } else {
                            yPos = height - offsetY;
                            hg = offsetY;
                        }
                    } else if (offsetY < 0) {
                        if (nextTileImage != null && tileId == 1 && pendingTile != 1) {
                            haveNextTile = true;
                            yPos = -height - offsetY;
                        } else {
                            hg = -offsetY;
                        }
                    }

                    if (haveNextTile) {
                        g.drawImage(nextTileImage, xPos, yPos, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.fillRect(xPos, yPos, wd, hg);
                    }
                }
            } else {
                // No tile yet: a blank screen under the footer and cursor.
                g.fillRect(0, 0, width, height);
            }
        }

        // Drawn after the map, so the footer and cursor sit on top.
        EltavioMidlet.drawFooter(g, this, "Valitse", "Takaisin", true);

        g.setColor(0, 0, 0);
        // Cursor cross of 9 by 9 pixels centred on centerX, centerY.
        g.drawLine(centerX - 4, centerY, centerX + 4, centerY);
        g.drawLine(centerX, centerY - 4, centerX, centerY + 4);

        // Shown while any request is pending, including the nearby lookup.
        if (pendingTile != -1) {
            EltavioMidlet.drawLoadingIndicator(g, this);
        }
    }

    /**
     * Handles user key actions.
     */
    public final void keyPressed(int keyCode) {
        if (closed) return;
        // In list mode some keys are handled here. While the menu is shown nothing moves. Key code
        // -7 leaves the map. -6, -5 and KEY_NUM5 open the menu, but only while no request is
        // pending. Clearing the held key stops the repeat task from moving the cursor behind the
        // menu.
        if (!midlet.startingUp) {
            if (menu.isShown()) {
                pollTask.clearKey();
                return;
            } else if (keyCode == -7) {
                close();
                EltavioMidlet.showScreen(sessionKey, midlet);
                return;
            } else if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
                pollTask.clearKey();
                if (pendingTile == -1 && menu != null) {
                    Display.getDisplay(midlet).setCurrent(menu);
                }
                return;
            }
        }
        // Any other key starts repeating and moves the cursor one pixel at once. A key with no
        // direction game action matches no case in moveCursor or scrollStep, so nothing moves.
        pollTask.press(keyCode);
        moveCursor(getGameAction(keyCode), 1);
    }

    /**
     * Stops a held key from repeating while the canvas is hidden, for example behind the menu or
     * an alert.
     */
    public final void hideNotify() {
        pollTask.clearKey();
    }

    /**
     * Stops the map for good. The closed flag ends all handlers, and the task and timer are
     * stopped. The images are dropped under the lock, so paint never sees them half-cleared.
     */
    public final void close() {
        closed = true;
        midlet.setCallback(this);
        pollTask.release();
        timer.cancel();

        synchronized (tileLock) {
            tileImage = null;
            nextTileImage = null;
        }
    }

    /**
     * Handles user key releases.
     */
    public final void keyReleased(int keyCode) {
        if (closed) return;
        // Ends repeating only if this key is the one held.
        pollTask.releaseKey(keyCode);
    }

    /**
     * Shared by keyPressed (amt 1) and the repeat task (amt 1 to 5). The cursor moves only if it
     * stays on screen; otherwise the whole move is undone, so at centerX 2 a left step of 3 leaves
     * it at 2 rather than 0. direction is stored for scrollStep, which runs under tileLock because
     * it may swap or stitch images.
     */
    private void moveCursor(int direction, int amt) {
        this.direction = direction;
        switch (this.direction) {
            case Canvas.UP:
                centerY -= amt;
                if (centerY < 0) {
                    centerY += amt;
                }
                break;
            case Canvas.DOWN:
                centerY += amt;
                if (centerY >= height) {
                    centerY -= amt;
                }
                break;
            case Canvas.LEFT:
                centerX -= amt;
                if (centerX < 0) {
                    centerX += amt;
                }
                break;
            case Canvas.RIGHT:
                centerX += amt;
                if (centerX >= width) {
                    centerX -= amt;
                }
                break;
        }
        synchronized (tileLock) {
            scrollStep(amt);
        }
        repaint();
    }

    /**
     * Requests neighbouring tiles and pans the image when the cursor is near an edge.
     *
     * @param amt number of pixels to move
     */
    public final void scrollStep(int amt) {
        // Prefetch stage, run only when no request is pending. With width 240 the left check fires
        // once centerX is below 48 (a fifth), no left neighbour is held and offsetX is below 48.
        // Before a horizontal neighbour is fetched, the vertical offset is stitched flat, and the
        // reverse happens for vertical moves. stitchTiles returns unchanged if that offset is zero
        // or no neighbour is held.
        if (pendingTile == -1) {
            if (direction == Canvas.LEFT && centerX < width / 5 && tileId != 2 && offsetX < width / 5) {
                fetchTile(2, 0);
                if (offsetY != 0 || offsetX != 0) {
                    stitchTiles(1);
                }
            } else if (direction == Canvas.RIGHT && centerX > width - width / 5 && tileId != 5 && offsetX > -width / 5) {
                fetchTile(5, 0);
                if (offsetY != 0 || offsetX != 0) {
                    stitchTiles(1);
                }
            } else if (direction == Canvas.UP && centerY < height / 5 && tileId != 1 && offsetY < height / 5) {
                fetchTile(1, 0);
                if (offsetX != 0 || offsetY != 0) {
                    stitchTiles(0);
                }
            } else if (direction == Canvas.DOWN && centerY > height - height / 5 && tileId != 6 && offsetY > -height / 5) {
                fetchTile(6, 0);
                if (offsetX != 0 || offsetY != 0) {
                    stitchTiles(0);
                }
            }
        }

        // Horizontal pan stage, skipped while a vertical neighbour is being fetched. It starts
        // when the cursor enters the outer twelfth, which is 20 pixels at width 240. The map
        // shifts by amt and the cursor is pushed back by amt, so on screen the cursor stays still.
        // totalDx records the move for later requests.
        if (pendingTile != 1 && pendingTile != 6) {
            if (direction == Canvas.LEFT && centerX < width / 12) {

                totalDx -= amt;
                offsetX -= amt;
                centerX += amt;

                // Beyond a full width, the left neighbour becomes the main tile if it is loaded
                // and nothing is pending, and offsetX wraps, e.g. -242 becomes -2 at width 240.
                // Otherwise the pan is undone, so the view stops at the tile's edge.
                if (offsetX < -width) {
                    if (pendingTile == -1 && tileId == 2) {
                        tileImage = nextTileImage;
                        tileId = -1;
                        nextTileImage = null;
                        offsetX += width;
                    } else {
                        totalDx += amt;
                        offsetX += amt;
                        centerX -= amt;
                    }
                }

                // While the right neighbour is being fetched, panning left of the tile's origin is
                // undone.
                if (pendingTile == 5 && offsetX < 0) {
                    totalDx += amt;
                    offsetX += amt;
                    centerX -= amt;
                }
            } else if (direction == Canvas.RIGHT && centerX > width - width / 12) {

                totalDx += amt;
                offsetX += amt;
                centerX -= amt;

                // Mirror of the left case: beyond +width the right neighbour is swapped in
                // (offsetX 242 becomes 2), otherwise the pan is undone.
                if (offsetX > width) {
                    if (pendingTile == -1 && tileId == 5) {
                        tileImage = nextTileImage;
                        tileId = -1;
                        nextTileImage = null;
                        offsetX -= width;
                    } else {
                        totalDx -= amt;
                        offsetX -= amt;
                        centerX += amt;
                    }
                }

                // While the left neighbour is being fetched, offsetX may not pass 0 to the right.
                if (pendingTile == 2 && offsetX > 0) {
                    totalDx -= amt;
                    offsetX -= amt;
                    centerX += amt;
                }
            }
        }

        // Vertical pan, with the same rules using height and neighbours 1 and 6; it is skipped
        // while a horizontal neighbour is pending.
        if (pendingTile != 2 && pendingTile != 5) {
            if (direction == Canvas.UP && centerY < height / 12) {

                totalDy -= amt;
                offsetY -= amt;
                centerY += amt;

                // With height 320, offsetY -322 and the upper neighbour loaded, that neighbour
                // becomes the main tile at offsetY -2.
                if (offsetY < -height) {
                    if (pendingTile == -1 && tileId == 1) {
                        tileImage = nextTileImage;
                        tileId = -1;
                        nextTileImage = null;
                        offsetY += height;
                    } else {
                        totalDy += amt;
                        offsetY += amt;
                        centerY -= amt;
                    }
                }

                if (pendingTile == 6 && offsetY < 0) {
                    totalDy += amt;
                    offsetY += amt;
                    centerY -= amt;
                }
            } else if (direction == Canvas.DOWN && centerY > height - height / 12) {

                totalDy += amt;
                offsetY += amt;
                centerY -= amt;

                if (offsetY > height) {
                    if (pendingTile == -1 && tileId == 6) {
                        tileImage = nextTileImage;
                        tileId = -1;
                        nextTileImage = null;
                        offsetY -= height;
                    } else {
                        totalDy -= amt;
                        offsetY -= amt;
                        centerY += amt;
                    }
                }

                if (pendingTile == 1 && offsetY > 0) {
                    totalDy -= amt;
                    offsetY -= amt;
                    centerY += amt;
                }
            }
        }
    }

    /**
     * Stitches two tiles together (center view has split over both).
     *
     * @param side 0 = horizontal offset (left/right), 1 = vertical offset (top/bottom)
     */
    public final void stitchTiles(int side) {
        // Merges tileImage and nextTileImage into one screen-sized image of the current view, so
        // the offsets can return to 0 and the neighbour slot is freed. It copies the smaller part
        // into a strip and drops that source, then draws the strip and the other image into the
        // new tile. Every completed path leaves nextTileImage null. Out of memory leaves the
        // offsets unchanged and reports the error.
        try {
            switch (side) {
                case 0:
                    // Runs only for a partial horizontal shift with a neighbour held; otherwise it
                    // returns before the offsets are reset.
                    if (offsetX != 0 && offsetX < width && offsetX > -width && nextTileImage != null) {
                        boolean top = false;
                        Image img, work;
                        int stripWidth = offsetX < 0 ? -offsetX : offsetX;

                        // Second example, with width 240 and offsetX 60: stripWidth stays 60, the first 60
                        // columns of nextTileImage become the strip and nextTileImage is dropped.
                        // The result draws tileImage shifted 60 pixels left and the strip at x
                        // 180.
                        if (stripWidth > width / 2) {
                            // Example with width 240 and offsetX 200: the strip becomes 40 wide
                            // and holds tileImage's last 40 columns. The new tile gets the strip
                            // at x 0 and the right neighbour from x 40, as paint showed them.
                            stripWidth = width - stripWidth;
                            work = Image.createImage(stripWidth, height);
                            Graphics g = work.getGraphics();
                            if (offsetX > 0) {
                                top = true;
                                g.drawImage(tileImage, -offsetX, 0, Graphics.LEFT | Graphics.TOP);
                            } else {
                                // With offsetX -200 the strip keeps tileImage's first 40 columns.
                                // It is later placed at x 200, after the neighbour's columns
                                // 40..239.
                                g.drawImage(tileImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                            }
                            tileImage = null;
                        } else {
                            work = Image.createImage(stripWidth, height);
                            Graphics g = work.getGraphics();
                            if (offsetX > 0) {
                                g.drawImage(nextTileImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                            } else {
                                // With offsetX -60 the strip takes the left neighbour's last 60
                                // columns, drawn at -180. The strip goes at x 0, with tileImage
                                // after it at x 60.
                                top = true;
                                g.drawImage(nextTileImage, -width - offsetX, 0, Graphics.LEFT | Graphics.TOP);
                            }
                            nextTileImage = null;
                        }
                        // Full-size result; the strip's source is no longer referenced at this
                        // point.
                        img = Image.createImage(width, height);
                        Graphics g = img.getGraphics();

                        // top means the strip belongs at the left edge; otherwise it belongs at
                        // the right edge.
                        if (top) {
                            g.drawImage(work, 0, 0, Graphics.LEFT | Graphics.TOP);

                            if (offsetX > 0) {
                                g.drawImage(nextTileImage, stripWidth, 0, Graphics.LEFT | Graphics.TOP);
                                nextTileImage = null;
                                tileImage = img;
                            } else {
                                g.drawImage(tileImage, stripWidth, 0, Graphics.LEFT | Graphics.TOP);
                                tileImage = img;
                            }
                        } else {
                            g.drawImage(work, width - stripWidth, 0, Graphics.LEFT | Graphics.TOP);
                            if (offsetX > 0) {
                                g.drawImage(tileImage, -stripWidth, 0, Graphics.LEFT | Graphics.TOP);
                                tileImage = img;
                            } else {
                                g.drawImage(nextTileImage, -stripWidth, 0, Graphics.LEFT | Graphics.TOP);
                                nextTileImage = null;
                                tileImage = img;
                            }
                        }
                    } else {
                        return;
                    }
                    break;

                case 1:
                    // Same steps on the vertical axis, with y as the strip height. E.g. height 320
                    // and offsetY 260 give a 60-row strip of tileImage's bottom rows, placed at y
                    // 0 above the lower neighbour.
                    if (offsetY != 0 && offsetY < height && offsetY > -height && nextTileImage != null) {
                        boolean top = false;
                        Image img, work;
                        int y = offsetY < 0 ? -offsetY : offsetY;

                        if (y > height / 2) {
                            y = height - y;
                            work = Image.createImage(width, y);
                            Graphics g = work.getGraphics();
                            if (offsetY > 0) {
                                top = true;
                                g.drawImage(tileImage, 0, -offsetY, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawImage(tileImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                            }
                            tileImage = null;
                        } else {
                            work = Image.createImage(width, y);
                            Graphics g = work.getGraphics();
                            if (offsetY > 0) {
                                g.drawImage(nextTileImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                            } else {
                                top = true;
                                g.drawImage(nextTileImage, 0, -height - offsetY, Graphics.LEFT | Graphics.TOP);
                            }
                            nextTileImage = null;
                        }

                        img = Image.createImage(width, height);
                        Graphics g = img.getGraphics();

                        if (top) {
                            g.drawImage(work, 0, 0, Graphics.LEFT | Graphics.TOP);

                            if (offsetY > 0) {
                                g.drawImage(nextTileImage, 0, y, Graphics.LEFT | Graphics.TOP);
                                nextTileImage = null;
                                tileImage = img;
                            } else {
                                g.drawImage(tileImage, 0, y, Graphics.LEFT | Graphics.TOP);
                                tileImage = img;
                            }
                        } else {
                            g.drawImage(work, 0, height - y, Graphics.LEFT | Graphics.TOP);
                            if (offsetY > 0) {
                                g.drawImage(tileImage, 0, -y, Graphics.LEFT | Graphics.TOP);
                                tileImage = img;
                            } else {
                                g.drawImage(nextTileImage, 0, -y, Graphics.LEFT | Graphics.TOP);
                                nextTileImage = null;
                                tileImage = img;
                            }
                        }
                    } else {
                        return;
                    }
                    break;
            }
            // Both offsets are cleared, whichever axis was stitched.
            offsetX = 0;
            offsetY = 0;
        } catch (OutOfMemoryError oome) {
            // Reached before the offsets are reset, so they keep their values.
            midlet.showMemoryError(sessionKey);
        }
    }

    /**
     * Requests a map tile from the server.
     *
     * @param tileId tile id (0 = current view, other = neighbor tile)
     * @param zoom 0 = no zoom, 1 = zoom in, -1 = zoom out
     */
    private void fetchTile(int tileId, int zoom) {
        // One request at a time: while any request is pending, including a nearby lookup, the call
        // is dropped, so callers cannot count on it being sent.
        if (pendingTile != -1) {
            return;
        }
        // Set before sending, so paint shows the loading indicator; the reply carries the id back
        // as imageid.
        this.pendingTile = tileId;
        DataMap request = new DataMap();
        request.setService("map");
        // Mode 2 asks for a route image and adds the route endpoints and output settings.
        if (mode == 1) {
            request.setAction("getimage");
        } else if (mode == 2) {
            request.setAction("getrouteimage");
            request.put("sx", routeStartX);
            request.put("sy", routeStartY);
            request.put("ex", routeEndX);
            request.put("ey", routeEndY);
            request.put("outfile", outputFile);
            request.put("wspace", workspace);
        }
        request.put("x", posX);
        request.put("y", posY);
        request.put("mx", mapMx);
        request.put("my", mapMy);
        request.put("scale", scale);
        // Cumulative pan from the starting view, e.g. after panning 30 pixels left and 10 down, dx
        // is -30 and dy is 10.
        request.put("dx", "" + totalDx);
        request.put("dy", "" + totalDy);
        request.put("imageid", "" + tileId);
        request.put("imw", "" + width);
        request.put("imh", "" + height);

        // zoom is sent only when nonzero.
        if (zoom != 0) {
            request.put("zoom", "" + zoom);
        }
        midlet.sendRequest(request, this);
    }

    /**
     * Result handler for server requests.
     */
    public final void onSelect(DataMap m) {
        if (closed) return;
        // Lost session: ask for a login and free the request slot, so later tile requests can be
        // sent.
        if (m.get("nosession") != null) {
            midlet.ensureLoggedIn(null, this, false, true);
            pendingTile = -1;
            return;
        } else if ("getclosest".equals(m.getAction())) {
            if (m.get("nohits") == null) {
                close();
                Display.getDisplay(midlet).setCurrent(new ServiceListScreen(midlet, sessionKey, m));
            } else {
                midlet.showAlert(midlet.createInfoAlert("Ei osumia", "Palveluita ei löytynyt."), this);
                pendingTile = -1;
            }
            return;
        } else {
            // Any other reply is treated as a tile, and the options are rebuilt each time. With
            // minscale present, zoomInCommand is left out; with maxscale present, zoomOutCommand
            // is left out. Mode 2 never offers origin or save. E.g. a plain map with minscale gets
            // five commands, and a route map with maxscale gets three.
            if (midlet.startingUp) {
                Command[] commands = null;
                if (m.get("minscale") != null) {
                    if (mode == 1) {
                        commands = new Command[]{zoomOutCommand, originCommand, nearbyServicesCommand, saveMapCommand, weeklyOfferCommand};
                    } else {
                        commands = new Command[]{zoomOutCommand, nearbyServicesCommand, weeklyOfferCommand};
                    }
                } else if (m.get("maxscale") != null) {
                    if (mode == 1) {
                        commands = new Command[]{zoomInCommand, originCommand, nearbyServicesCommand, saveMapCommand, weeklyOfferCommand};
                    } else {
                        commands = new Command[]{zoomInCommand, nearbyServicesCommand, weeklyOfferCommand};
                    }
                } else {
                    if (mode == 1) {
                        commands = new Command[]{zoomInCommand, zoomOutCommand, originCommand, nearbyServicesCommand, saveMapCommand, weeklyOfferCommand};
                    } else {
                        commands = new Command[]{zoomInCommand, zoomOutCommand, nearbyServicesCommand, weeklyOfferCommand};
                    }
                }
                setCommands(commands);
            } else {
                String[] labels = null;
                if (m.get("minscale") != null) {
                    if (mode == 1) {
                        labels = new String[]{"Loitonna", "Näytä alkupiste", "Hae lähimmät palvelut", "Tallenna kartta", "Viikon etu"};
                    } else {
                        labels = new String[]{"Loitonna", "Hae lähimmät palvelut", "Viikon etu"};
                    }
                } else if (m.get("maxscale") != null) {
                    if (mode == 1) {
                        labels = new String[]{"Lähennä", "Näytä alkupiste", "Hae lähimmät palvelut", "Tallenna kartta", "Viikon etu"};
                    } else {
                        labels = new String[]{"Lähennä", "Hae lähimmät palvelut", "Viikon etu"};
                    }
                } else {
                    if (mode == 1) {
                        labels = new String[]{"Lähennä", "Loitonna", "Näytä alkupiste", "Hae lähimmät palvelut", "Tallenna kartta", "Viikon etu"};
                    } else {
                        labels = new String[]{"Lähennä", "Loitonna", "Hae lähimmät palvelut", "Viikon etu"};
                    }
                }
                showMenu(labels);
            }
            // Decoding a large image may run out of memory; that error is reported instead of
            // thrown.
            try {
                applyTileResponse(m);
            } catch (OutOfMemoryError e) {
                midlet.showMemoryError(sessionKey);
            }
            repaint();
        }
    }

    /**
     * Builds a new list each time, so the list opened by the select keys matches the latest
     * reply's options. The list sends its commands back to commandAction.
     */
    private void showMenu(String[] items) {
        menu = new List("Valitse", List.IMPLICIT, items, null);
        menu.addCommand(EltavioMidlet.backCommand);
        menu.addCommand(EltavioMidlet.selectCommand);
        menu.setCommandListener(this);
    }

    /**
     * All six commands are removed first, so the shown set always matches the array, whatever was
     * added before. The back command is always there, so the map can be left.
     */
    private void setCommands(Command[] commands) {
        this.removeCommand(zoomInCommand);
        this.removeCommand(zoomOutCommand);
        this.removeCommand(originCommand);
        this.removeCommand(nearbyServicesCommand);
        this.removeCommand(saveMapCommand);
        this.removeCommand(weeklyOfferCommand);

        for (int i = 0; i < commands.length; i++) {
            this.addCommand(commands[i]);
        }
        this.addCommand(EltavioMidlet.backCommand);

        this.setCommandListener(this);
    }

    /**
     * Error reply: frees the request slot and shows the search error, leaving the map as it was.
     */
    public final void onStringSelect(String msg) {
        if (closed) return;
        pendingTile = -1;
        midlet.showSearchError();
    }

    private void applyTileResponse(DataMap m) {
        String action = m.getAction();
        // Other actions skip the image handling and only clear pendingTile.
        if (action.equals("getimage") || action.equals("getrouteimage")) {
            // Scale is taken from the reply so later requests use it, e.g. after a zoom.
            scale = (String) m.get("scale");

            int imageId = Integer.parseInt((String) m.get("imageid"));
            byte[] image = (byte[]) m.get("image");

            synchronized (tileLock) {

                // Id 0 is the whole view: it replaces the main tile, drops any neighbour and
                // clears the offsets. Any other id becomes the neighbour, which scrollStep and
                // paint match against tileId. Old images are unreferenced before the new bytes are
                // decoded.
                switch (imageId) {
                    case 0:
                        nextTileImage = null;
                        tileImage = null;
                        tileImage = Image.createImage(image, 0, image.length);
                        tileId = -1;
                        offsetX = 0;
                        offsetY = 0;
                        break;
                    default:
                        nextTileImage = null;
                        nextTileImage = Image.createImage(image, 0, image.length);
                        tileId = imageId;
                        break;
                }
            }
        }
        // Cleared for every reply that reaches this method, whatever its action.
        pendingTile = -1;
    }

    /**
     * Accessors for KeyRepeatTask: step is the step size in pixels, and stepTicks counts ticks down
     * to the next increase.
     */
    public static final int setStep(MapCanvas whose, int value) {
        return whose.step = value;
    }

    public static final int setStepTicks(MapCanvas whose, int value) {
        return whose.stepTicks = value;
    }

    public static final int getStep(MapCanvas whose) {
        return whose.step;
    }

    /**
     * Lets the repeat task move the cursor from the timer thread.
     */
    public static final void scrollBy(MapCanvas whose, int direction, int amt) {
        whose.moveCursor(direction, amt);
    }

    /**
     * Post-decrement: returns the count before it drops, e.g. 1 while setting it to 0; run reads
     * the new value through getTicks.
     */
    public static final int decrementTicks(MapCanvas whose) {
        return whose.stepTicks--;
    }

    public static final int getTicks(MapCanvas whose) {
        return whose.stepTicks;
    }

    /**
     * Returns the old step; run checks the cap first, so step never passes 5.
     */
    public static final int bumpStep(MapCanvas whose) {
        return whose.step++;
    }
}
