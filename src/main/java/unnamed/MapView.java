/*
 * Shows a scrollable map built from screen-sized images that a server returns, with a crosshair
 * cursor that the user moves with the arrow keys. Constructors and commands send requests through
 * the midlet, and the responses come back in onSelect, which loads either a full replacement image
 * or the neighbouring image for one direction. Key presses and a 45 ms timer task drive moveView,
 * which moves the cursor and, through advance, shifts the map once the cursor nears an edge.
 * Advance also prefetches the next image and swaps it in when the shift reaches a full screen. The
 * paint, timer and response paths share the image and offset fields under one lock, and
 * pendingRequest keeps map requests to one at a time.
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
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView extends OffscreenCanvas implements Callback, CommandListener {
	/**
	 * Menu commands for the map; after each image response onSelect installs a subset of them,
	 * hiding zoom in at the minimum scale and zoom out at the maximum.
	 */
	private static final Command ZOOM_IN = new Command("Lähennä", Command.OK, 1);
	private static final Command ZOOM_OUT = new Command("Loitonna", Command.OK, 2);
	private static final Command SHOW_ORIGIN = new Command("Näytä alkupiste", Command.OK, 3);
	private static final Command FIND_NEAREST = new Command("Hae lähimmät palvelut", Command.OK, 4);
	private static final Command SAVE_MAP = new Command("Tallenna kartta", Command.OK, 5);
	private static final Command WEEKLY_OFFER = new Command("Viikon etu", Command.OK, 6);
	public Display display;
	private EltavioMidlet midlet;
	private int canvasWidth;
	private int canvasHeight = 0;
	/**
	 * Repeats the scroll of a held key; it runs every 45 ms from construction until close cancels
	 * the timer.
	 */
	private ScrollTask scrollTask;
	/**
	 * Image now on screen, drawn shifted left and up by offsetX and offsetY.
	 */
	private Image mapImage;
	/**
	 * Neighbouring image fetched for the direction in imageId; it is shown beside mapImage while
	 * scrolling and becomes mapImage once the shift reaches a full screen.
	 */
	private Image pendingImage;
	/**
	 * Canvas direction of pendingImage, or -1 when there is none.
	 */
	private int imageId = -1;
	/**
	 * Screen name handed back to the midlet when leaving with Back or after a memory error.
	 */
	private String returnTarget;
	/**
	 * Pixel shift of mapImage within the screen; advance keeps each value within one screen width
	 * or height.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Total shift since the last reset, sent to the server as dx and dy with each request.
	 */
	private int totalDx = 0;
	private int totalDy = 0;
	/**
	 * Map point returned with the latest image (cx, cy), used as the base of the nearest-services
	 * query; until the first image arrives it is the origin.
	 */
	private String startX;
	private String startY;
	/**
	 * Crosshair position in canvas pixels.
	 */
	private int centerX;
	private int centerY;
	/**
	 * Direction of the most recent move, read by advance.
	 */
	private int lastKeyAction;
	/**
	 * -1 when no request is outstanding; otherwise the imageid of the map request in flight (0 for
	 * a full image, or a Canvas direction), or -2 for a nearest-services query. Paint shows the
	 * loading box whenever it is not -1.
	 */
	private int pendingRequest = -1;
	private String originX;
	private String originY;
	private String mapX;
	private String mapY;
	private String routeStartX;
	private String routeStartY;
	private String routeEndX;
	private String routeEndY;
	private String city;
	private String street;
	private String workspace;
	private String outFile;
	private String scale;
	private boolean closed = false;
	/**
	 * 1 for a plain map, 2 for a route map; it decides the request action and which commands are
	 * offered.
	 */
	private int mapKind;
	/**
	 * Pixels moved per timer tick while a key is held; ScrollTask raises it from 1 up to 5.
	 */
	private int scrollStep = 1;
	private int stepsToSpeedUp = 0;
	private Timer timer;
	/**
	 * Guards mapImage, pendingImage and the offsets across painting, key handling, the timer
	 * thread and loadImage.
	 */
	private Object lock = new Object();

	/**
	 * Builds a plain map from a response map holding x, y, mx, my, scale, city and street, then
	 * asks at once for the first full image (imageid 0).
	 */
	public MapView(EltavioMidlet midlet, String returnTarget, DataMap map) {
		super(false);
		init(midlet, returnTarget);
		mapKind = 1;
		originX = (String) map.get("x");
		originY = (String) map.get("y");
		mapX = (String) map.get("mx");
		mapY = (String) map.get("my");
		scale = (String) map.get("scale");
		city = (String) map.get("city");
		street = (String) map.get("street");
		startX = originX;
		startY = originY;
		requestMap(0, 0, true);
	}

	/**
	 * Same as the DataMap constructor, with the values passed one by one.
	 */
	public MapView(EltavioMidlet midlet, String returnTarget, String x, String y, String mx, String my, String scale,
			String city, String street) {
		super(false);
		init(midlet, returnTarget);
		mapKind = 1;
		originX = x;
		originY = y;
		mapX = mx;
		mapY = my;
		this.scale = scale;
		this.city = city;
		this.street = street;
		startX = originX;
		startY = originY;
		requestMap(0, 0, true);
	}

	/**
	 * Builds a route map; the route endpoints, output file and workspace go with every image
	 * request as sx, sy, ex, ey, outfile and wspace.
	 */
	public MapView(EltavioMidlet midlet, String returnTarget, String x, String y, String mx, String my, String sx,
			String sy, String ex, String ey, String scale, String city, String street, String outFile,
			String wSpace) {
		super(false);
		init(midlet, returnTarget);
		mapKind = 2;
		originX = x;
		originY = y;
		mapX = mx;
		mapY = my;
		this.scale = scale;
		routeStartX = sx;
		routeStartY = sy;
		routeEndX = ex;
		routeEndY = ey;
		workspace = wSpace;
		this.outFile = outFile;
		this.city = city;
		this.street = street;
		startX = originX;
		startY = originY;
		requestMap(0, 0, true);
	}

	/**
	 * Sets up the geometry shared by all constructors: the map area is the screen minus the
	 * soft-key bar, and the cursor starts at its centre. It also starts the scroll timer, which
	 * only close cancels.
	 */
	private void init(EltavioMidlet midlet, String returnTarget) {
		canvasWidth = EltavioMidlet.screenWidth;
		canvasHeight = EltavioMidlet.screenHeight - EltavioMidlet.softKeyHeight;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		centerX = canvasWidth / 2;
		centerY = canvasHeight / 2;
		this.returnTarget = returnTarget;
		scrollTask = new ScrollTask();
		timer = new Timer();
		timer.scheduleAtFixedRate(scrollTask, 0, 45);

		setCommands(new Command[] {ZOOM_IN, ZOOM_OUT, SHOW_ORIGIN, FIND_NEAREST, SAVE_MAP, WEEKLY_OFFER});
	}

	/**
	 * Handles menu commands. Every branch that does not return, except the weekly offer, ends by
	 * making this canvas current again, so the weekly offer leaves the advert on screen.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == FIND_NEAREST) {
			DataMap dic = new DataMap();
			dic.setService("map");
			dic.setAction("getclosest");
			// Falls back to the origin when no image response has set the start point yet.
			dic.put("x", startX != null ? startX : String.valueOf(originX));
			dic.put("y", startY != null ? startY : String.valueOf(originY));
			// pdx and pdy give the cursor's distance from the screen centre; on a 240-wide screen
			// a cursor at x 130 sends 10.
			dic.put("pdx", "" + (centerX - canvasWidth / 2));
			dic.put("pdy", "" + (centerY - canvasHeight / 2));
			dic.put("scale", this.scale);
			dic.put("dx", "" + offsetX);
			dic.put("dy", "" + offsetY);
			// -2 marks a nearest-services query; it shows the loading box and keeps requestMap
			// from sending until onSelect or onStringSelect resets it.
			this.pendingRequest = -2;
			this.midlet.sendRequest(dic, this);
		} else if (c == ZOOM_IN) {
			// Zoom is dropped while another request is pending, because requestMap sends only when
			// pendingRequest is -1; the cursor position goes along as the zoom point.
			requestMap(0, 1, false);
		} else if (c == EltavioMidlet.backCommand) {
			close();
			EltavioMidlet.showScreen(returnTarget, midlet);
			return;
		} else if (c == ZOOM_OUT) {
			requestMap(0, -1, false);
		} else if (c == WEEKLY_OFFER) {
			midlet.showCurrentAdvert(this);
			midlet.reportAdvertShown();
		} else if (c == SHOW_ORIGIN) {
			// Drops all scrolling and recentres the cursor before fetching a fresh full image
			// around the origin.
			totalDx = 0;
			totalDy = 0;
			offsetX = 0;
			offsetY = 0;
			centerX = canvasWidth / 2;
			centerY = canvasHeight / 2;
			requestMap(0, 0, true);
		} else if (c == SAVE_MAP) {
			DataMap dic = new DataMap();
			dic.put("x", String.valueOf(originX));
			dic.put("y", String.valueOf(originY));
			dic.put("mx", String.valueOf(mapX));
			dic.put("my", String.valueOf(mapY));
			dic.put("scale", String.valueOf(scale));
			dic.put("city", String.valueOf(city));
			dic.put("street", String.valueOf(street));
			// A session place or street name, when either is set, takes precedence over this map's
			// own city and street for the saved description. Otherwise street "A" with city "B"
			// gives "A, B", and an empty street gives just "B".
			String place = midlet.getSessionString("map.place");
			String streetName = midlet.getSessionString("map.street");
			String description = null;
			if (place == null && streetName == null) {
				description = (street != null && street.length() > 0 ? street + ", " : "") + city;
			} else {
				description = streetName != null && streetName.length() > 0
						? streetName + ", " + place
						: place;
			}
			Display.getDisplay(midlet)
					.setCurrent(new SaveSearchForm(midlet, this, dic, 4, description == null ? "" : description).getScreen());
			return;
		} else if (c == EltavioMidlet.homeCommand) {
			close();
			midlet.showHome();
			return;
		}
		if (c != WEEKLY_OFFER) {
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	/**
	 * mapImage is drawn shifted by the offsets. The uncovered strip is filled with pendingImage
	 * when it belongs to that side and no newer request for that side is in flight, or with white
	 * otherwise. Only one axis is filled: vertical strips are handled only when offsetX is zero.
	 */
	public void paintMainView(Graphics g) {
		if (closed)
			return;
		g.setColor(255, 255, 255);

		synchronized (lock) {
			if (mapImage != null) {
				g.drawImage(mapImage, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);

				if (offsetX != 0 || offsetY != 0) {
					int x = 0;
					int y = 0;
					int width = canvasWidth;
					int height = canvasHeight;
					boolean useScanline = false;

					if (offsetX > 0) {
						// With width 240 and offsetX 30, mapImage covers x 0 to 210, so the strip
						// starts at 210 and the right neighbour's left edge is placed there.
						x = canvasWidth - offsetX;
						if (pendingImage != null && imageId == Canvas.RIGHT && pendingRequest != Canvas.RIGHT) {
							useScanline = true;
						} else {
							width = offsetX;
						}
					} else if (offsetX < 0) {
						if (pendingImage != null && imageId == Canvas.LEFT && pendingRequest != Canvas.LEFT) {
							useScanline = true;
							// Places the left neighbour so that its right edge meets mapImage's
							// left edge; with width 240 and offsetX -30 it is drawn at -210.
							x = -canvasWidth - offsetX;
						} else {
							width = -offsetX;
						}
					} else {
						if (offsetY > 0) {
							if (pendingImage != null && imageId == Canvas.DOWN && pendingRequest != Canvas.DOWN) {
								useScanline = true;
								y = canvasHeight - offsetY;
							} else {
								y = canvasHeight - offsetY;
								height = offsetY;
							}
						} else {
							if (offsetY < 0) {
								if (pendingImage != null && imageId == Canvas.UP && pendingRequest != Canvas.UP) {
									useScanline = true;
									y = -canvasHeight - offsetY;
								} else {
									height = -offsetY;
								}
							}
						}
					}
					if (useScanline) {
						g.drawImage(pendingImage, x, y, Graphics.TOP | Graphics.LEFT);
					} else {
						g.fillRect(x, y, width, height);
					}
				}
			} else {
				// Nothing is loaded yet, so the whole map area is blanked.
				g.fillRect(0, 0, canvasWidth, canvasHeight);
			}

		}
		g.setColor(0, 0, 0);
		// Crosshair 9 pixels across, centred on the cursor.
		g.drawLine(centerX - 4, centerY, centerX + 4, centerY);
		g.drawLine(centerX, centerY - 4, centerX, centerY + 4);
		if (pendingRequest != -1) {
			drawLoading(g, this);
		}
	}

	public void keyPressed(int keyCode) {
		// While no request is pending the key goes to the inherited keyPressed; otherwise it goes
		// straight to dispatchKey with its game action.
		if (pendingRequest == -1) {
			super.keyPressed(keyCode);
		} else {
			dispatchKey(keyCode, getGameAction(keyCode));
		}
	}

	@Override
	public boolean dispatchKey(int keyCode, int key) {
		if (this.closed) {
			return true;
		}
		if (!isShown()) {
			scrollTask.reset();
		} else if (scrollTask.press(keyCode)) {
			moveView(getGameAction(keyCode), 1);
		}
		return true;
	}

	public void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		if (closed) {
			return;
		}
		// Ends the timer's repeat only when the released key is the one being held.
		scrollTask.release(keyCode);
	}

	public void hideNotify() {
		super.hideNotify();
		// Clears the held key so scrolling does not continue while another screen is shown.
		scrollTask.reset();
	}

	/**
	 * Marks the view closed so that paint, key and response callbacks return early. It then stops
	 * the repeat task and the timer and drops both images. The timer keeps firing until this is
	 * called.
	 */
	public void close() {
		closed = true;
		midlet.setCallback(this);
		scrollTask.reset();
		scrollTask.stop();
		timer.cancel();
		mapImage = null;
		pendingImage = null;
	}

	/**
	 * Moves the cursor by scrollSteps pixels, refusing any step that would bring it within 5
	 * pixels of an edge, then lets advance turn motion near an edge into map scrolling. It runs
	 * under lock because both key events and the timer thread call it.
	 */
	private void moveView(int dir, int scrollSteps) {
		synchronized (lock) {
			lastKeyAction = dir;
			switch (lastKeyAction) {
			case Canvas.UP:
				if (centerY - scrollSteps > 5) {
					centerY = centerY - scrollSteps;
				}
				break;

			case Canvas.LEFT:
				if (centerX - scrollSteps > 5) {
					centerX = centerX - scrollSteps;
				}
				break;

			case Canvas.RIGHT:
				if (centerX + scrollSteps < canvasWidth - 5)
					centerX = centerX + scrollSteps;
				break;

			case Canvas.DOWN:
				if (centerY + scrollSteps < canvasHeight - 5)
					centerY = centerY + scrollSteps;
				break;

			}
			advance(scrollSteps);
			repaint();
		}

	}

	// Scrolls the map under the cursor near the edges and asks for the next image in the scroll direction.
	public void advance(int scrollSteps) {
		// Horizontal scrolling is skipped while a vertical image request is in flight.
		if (pendingRequest != Canvas.UP && pendingRequest != Canvas.DOWN) {
			if (lastKeyAction == Canvas.LEFT) {
				// Inside the left twelfth of the screen (20 pixels on a 240-wide screen), offset
				// and cursor shift by the same amount, which undoes the cursor step from moveView
				// and moves the map instead.
				if (centerX < this.canvasWidth / 12) {
					// Once the shift reaches a full screen and the left neighbour has arrived, the
					// neighbour becomes the current image and the offset drops back by one screen
					// width.
					if (offsetX <= -canvasWidth && pendingRequest == -1 && imageId == Canvas.LEFT) {
						mapImage = pendingImage;
						imageId = -1;
						pendingImage = null;
						offsetX = offsetX + canvasWidth;
					}

					// Scrolling stops at a shift of one screen unless the left neighbour is ready.
					// While a right-hand image is being fetched, leftward scrolling goes on only
					// while offsetX is not negative.
					if ((pendingRequest != Canvas.RIGHT || offsetX >= 0)
							&& (offsetX > -canvasWidth || imageId == Canvas.LEFT)) {
						totalDx = totalDx - scrollSteps;
						offsetX = offsetX - scrollSteps;
						centerX = centerX + scrollSteps;
					}
				}
			} else if (lastKeyAction == Canvas.RIGHT && centerX > this.canvasWidth - this.canvasWidth / 12) {
				// Mirror of the left case, for the right twelfth of the screen.
				if (offsetX >= canvasWidth && pendingRequest == -1 && imageId == Canvas.RIGHT) {
					mapImage = pendingImage;
					imageId = -1;
					pendingImage = null;
					offsetX = offsetX - canvasWidth;
				}

				if ((pendingRequest != Canvas.LEFT || offsetX <= 0) && (offsetX < canvasWidth || imageId == Canvas.RIGHT)) {
					totalDx = totalDx + scrollSteps;
					offsetX = offsetX + scrollSteps;
					centerX = centerX - scrollSteps;
				}
			}
		}

		int res = 0;

		// Trims any shift beyond one full screen and moves the cursor back by the excess; with
		// width 240 and offsetX 245, the excess of 5 gives offsetX 240 and adds 5 to centerX.
		if (offsetX > canvasWidth) {
			res = offsetX - canvasWidth;
		} else {
			if (offsetX < -canvasWidth) {
				res = offsetX + canvasWidth;
			}
		}

		totalDx = totalDx - res;
		offsetX = offsetX - res;
		centerX = centerX + res;

		res = 0;
		if (offsetY > canvasHeight) {
			res = offsetY - canvasHeight;
		} else {
			if (offsetY < -canvasHeight) {
				res = offsetY + canvasHeight;
			}
		}

		totalDy = totalDy - res;
		offsetY = offsetY - res;
		centerY = centerY + res;

		// Vertical counterpart of the horizontal scrolling, skipped while a horizontal image
		// request is in flight.
		if (pendingRequest != Canvas.LEFT && pendingRequest != Canvas.RIGHT) {
			if (lastKeyAction == Canvas.UP) {
				if (centerY < this.canvasHeight / 12) {
					if (offsetY <= -canvasHeight && pendingRequest == -1 && imageId == Canvas.UP) {
						mapImage = pendingImage;
						imageId = -1;
						pendingImage = null;
						offsetY = offsetY + canvasHeight;
					}

					if ((pendingRequest != Canvas.DOWN || offsetY >= 0) && (offsetY > -canvasHeight || imageId == Canvas.UP)) {
						totalDy = totalDy - scrollSteps;
						offsetY = offsetY - scrollSteps;
						centerY = centerY + scrollSteps;
					}
				}
			} else if (lastKeyAction == Canvas.DOWN
					&& centerY > this.canvasHeight - this.canvasHeight / 12) {
				if (offsetY >= canvasHeight && pendingRequest == -1 && imageId == Canvas.DOWN) {
					mapImage = pendingImage;
					imageId = -1;
					pendingImage = null;
					offsetY = offsetY - canvasHeight;
				}

				if ((pendingRequest != Canvas.UP || offsetY <= 0) && (offsetY < canvasHeight || imageId == Canvas.DOWN)) {
					totalDy = totalDy + scrollSteps;
					offsetY = offsetY + scrollSteps;
					centerY = centerY - scrollSteps;
				}
			}
		}
		// With no request pending and the cursor in the outer fifth on the side it is moving
		// toward, this asks for the neighbouring image on that side. It does not ask when that
		// image is already held or when the map is already shifted more than a fifth the other
		// way. Any leftover shift is first passed to commitSlide to be merged into mapImage.
		if (pendingRequest == -1) {
			if (lastKeyAction == Canvas.LEFT) {
				if (centerX < this.canvasWidth / 5) {
					if (imageId != Canvas.LEFT && offsetX < this.canvasWidth / 5) {
						if (offsetY != 0 || offsetX != 0) {
							// Direction 1 asks commitSlide to merge the vertical shift, the axis
							// across the one being fetched; commitSlide switches to the other axis
							// when that one has no shift.
							commitSlide(1);
						}
						requestMap(Canvas.LEFT, 0, false);
					}
				}
			} else if (lastKeyAction == Canvas.RIGHT) {
				if (centerX > this.canvasWidth - this.canvasWidth / 5) {
					if (imageId != Canvas.RIGHT && offsetX > -this.canvasWidth / 5) {
						if (offsetY != 0 || offsetX != 0) {
							commitSlide(1);
						}
						requestMap(Canvas.RIGHT, 0, false);
					}
				}
			} else if (lastKeyAction == Canvas.UP) {
				if (centerY < this.canvasHeight / 5) {
					if (imageId != Canvas.UP && offsetY < this.canvasHeight / 5) {
						if (offsetX != 0 || offsetY != 0) {
							commitSlide(0);
						}
						requestMap(Canvas.UP, 0, false);
					}
				}
			} else if (lastKeyAction == Canvas.DOWN) {
				if (centerY > this.canvasHeight - this.canvasHeight / 5) {
					if (imageId != Canvas.DOWN && offsetY > -this.canvasHeight / 5) {
						if (offsetX != 0 || offsetY != 0) {
							commitSlide(0);
						}
						requestMap(Canvas.DOWN, 0, false);
					}
				}
			}
		}
	}

	// Joins the visible parts of the current and the pending image into one image.
	public void commitSlide(int direction) {
		synchronized (lock) {
			// Picks the axis that actually has a shift: case 0 merges offsetX and case 1 merges
			// offsetY, and a request for an axis with zero shift falls back to the other.
			if (direction == 0 && offsetX == 0) {
				direction = 1;
			} else {
				if (direction == 1 && offsetY == 0) {
					direction = 0;
				}
			}

			try {

				switch (direction) {
				case 0:

					// Only a partial shift with a neighbour present is merged; the result is
					// exactly the visible view, built from mapImage and pendingImage.
					if (offsetX != 0 && offsetX < canvasWidth && offsetX > -canvasWidth && pendingImage != null) {
						boolean sign = false;
						Image pictureFrag = null;
						Image resultPic = null;

						int offset = offsetX < 0 ? -offsetX : offsetX;

						// Copies the smaller of the two visible parts into a fragment at most half
						// a screen wide, and releases its source image before the full-size result
						// is allocated. With width 240 and offsetX 200, offset becomes 40 and the
						// fragment is mapImage's last 40 columns, which go on the left of the
						// result.
						if (offset > canvasWidth / 2) {
							offset = canvasWidth - offset;
							pictureFrag = Image.createImage(offset, canvasHeight);
							Graphics graphics = pictureFrag.getGraphics();
							if (offsetX > 0) {
								graphics.drawImage(mapImage, -offsetX, 0, Graphics.TOP | Graphics.LEFT);
								sign = true;
							} else {
								graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
							}
							mapImage = null;
						} else {
							pictureFrag = Image.createImage(offset, canvasHeight);
							Graphics graphics = pictureFrag.getGraphics();
							if (offsetX > 0) {
								graphics.drawImage(pendingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage(pendingImage, -canvasWidth - offsetX, 0, Graphics.TOP | Graphics.LEFT);
								sign = true;
							}
							pendingImage = null;
						}

						resultPic = Image.createImage(canvasWidth, canvasHeight);
						Graphics graphics = resultPic.getGraphics();
						// When sign is true the fragment forms the left side of the result and the
						// other image follows at x = offset; otherwise the fragment goes on the
						// right and the other image is drawn shifted left by offset.
						if (sign) {
							graphics.drawImage(pictureFrag, 0, 0, Graphics.TOP | Graphics.LEFT);
							if (offsetX > 0) {
								graphics.drawImage(pendingImage, offset, 0, Graphics.TOP | Graphics.LEFT);
								pendingImage = null;
							} else {
								graphics.drawImage(mapImage, offset, 0, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							graphics.drawImage(pictureFrag, canvasWidth - offset, 0, Graphics.TOP | Graphics.LEFT);
							if (offsetX > 0) {
								graphics.drawImage(mapImage, -offset, 0, Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage(pendingImage, -offset, 0, Graphics.TOP | Graphics.LEFT);
								pendingImage = null;
							}
						}
						// After the break, both offsets are reset, because the result already
						// shows the shifted view.
						mapImage = resultPic;
						break;
					} else if (pendingImage != null && (offsetX <= -canvasWidth || offsetX >= canvasWidth)) {
						mapImage = pendingImage;
						pendingImage = null;
						imageId = -1;
						offsetX = 0;
						offsetY = 0;
					}
					// Cases that did not merge return here, and only the full-screen promotion
					// above clears the offsets.
					return;
				// Same merge along the vertical axis, with widths replaced by heights.
				case 1:
					if (offsetY != 0 && offsetY < canvasHeight && offsetY > -canvasHeight && pendingImage != null) {
						boolean sign = false;
						Image pictureFrag = null;
						Image resultPic = null;

						int offset = offsetY < 0 ? -offsetY : offsetY;

						if (offset > canvasHeight / 2) {
							offset = canvasHeight - offset;
							pictureFrag = Image.createImage(canvasWidth, offset);
							Graphics graphics = pictureFrag.getGraphics();
							if (offsetY > 0) {
								graphics.drawImage(mapImage, 0, -offsetY, Graphics.TOP | Graphics.LEFT);
								sign = true;
							} else {
								graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
							}

							mapImage = null;
						} else {
							pictureFrag = Image.createImage(canvasWidth, offset);
							Graphics graphics = pictureFrag.getGraphics();
							if (offsetY > 0) {
								graphics.drawImage(pendingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage(pendingImage, 0, -canvasHeight - offsetY, Graphics.TOP | Graphics.LEFT);
								sign = true;
							}

							pendingImage = null;
						}

						resultPic = Image.createImage(canvasWidth, canvasHeight);
						Graphics graphics = resultPic.getGraphics();
						if (sign) {
							graphics.drawImage(pictureFrag, 0, 0, Graphics.TOP | Graphics.LEFT);
							if (offsetY > 0) {
								graphics.drawImage(pendingImage, 0, offset, Graphics.TOP | Graphics.LEFT);
								pendingImage = null;
							} else {
								graphics.drawImage(mapImage, 0, offset, Graphics.TOP | Graphics.LEFT);
							}
						} else {
							graphics.drawImage(pictureFrag, 0, canvasHeight - offset, Graphics.TOP | Graphics.LEFT);
							if (offsetY > 0) {
								graphics.drawImage(mapImage, 0, -offset, Graphics.TOP | Graphics.LEFT);
							} else {
								graphics.drawImage(pendingImage, 0, -offset, Graphics.TOP | Graphics.LEFT);
								pendingImage = null;
							}
						}
						mapImage = resultPic;
						break;
					} else if (pendingImage != null && (offsetY <= -canvasHeight || offsetY >= canvasHeight)) {
						mapImage = pendingImage;
						pendingImage = null;
						imageId = -1;
						offsetX = 0;
						offsetY = 0;
					}
					return;
				}
				offsetX = 0;
				offsetY = 0;
			} catch (OutOfMemoryError ex) {
				// Image allocation can run out of memory; the midlet then shows its memory error
				// with the return screen.
				midlet.showMemoryError(returnTarget);
			}
		}

	}

	/**
	 * Sends one image request, or drops the call when another request is outstanding. imageId 0
	 * asks for a full replacement and a Canvas direction asks for the neighbour on that side. A
	 * zoomLevel of 1 or -1 adds a zoom around the cursor, and the flag goes out as c.
	 */
	private void requestMap(int imageId, int zoomLevel, boolean resetZoom) {
		if (pendingRequest == -1) {
			// Recording the request first blocks further requests and tells paint and advance
			// which side is being fetched, until onSelect or onStringSelect resets it to -1.
			pendingRequest = imageId;
			DataMap request = new DataMap();
			request.setService("map");
			if (mapKind == 1) {
				request.setAction("getimage");
			} else {
				if (mapKind == 2) {
					request.setAction("getrouteimage");
					request.put("sx", routeStartX);
					request.put("sy", routeStartY);
					request.put("ex", routeEndX);
					request.put("ey", routeEndY);
					request.put("outfile", outFile);
					request.put("wspace", workspace);
				}
			}

			request.put("x", originX);
			request.put("y", originY);
			request.put("mx", mapX);
			request.put("my", mapY);
			request.put("scale", this.scale);
			request.put("dx", "" + totalDx);
			request.put("dy", "" + totalDy);
			request.put("imageid", "" + imageId);
			request.put("imw", "" + canvasWidth);
			request.put("imh", "" + canvasHeight);
			if (zoomLevel != 0) {
				request.put("zoom", "" + zoomLevel);
				request.put("px", "" + centerX);
				request.put("py", "" + centerY);
			}

			request.put("c", "" + resetZoom);
			this.midlet.sendRequest(request, this);
		}
	}

	/**
	 * Response callback for every request this view sends; it does nothing once the view is
	 * closed.
	 */
	public void onSelect(DataMap dic) {
		if (closed) {
			return;
		}

		// A nosession reply starts the login and clears the pending request.
		if (null != dic.get("nosession")) {
			this.midlet.ensureLoggedIn(null, this, false, true);
			this.pendingRequest = -1;
		} else if ("getclosest".equals(dic.getAction())) {
			if (null != dic.get("nohits")) {
				this.pendingRequest = -1;
				this.midlet.showAlert(this.midlet.createInfoAlert("Ei osumia", "Palveluita ei löytynyt."), this);
				repaint();
			} else {
				// Closing first stops the timer before switching to the locality form; the city
				// and street found are stored in the session as "city, street", or as an empty
				// string when no city came back.
				close();
				String predef = (String) dic.get("city");
				if (predef != null) {
					String streetName = (String) dic.get("street");
					if (streetName != null) {
						predef = predef + ", " + streetName;
					}
				}
				midlet.putSession("service.locality", predef != null ? predef : "");
				Display.getDisplay(this.midlet).setCurrent(new LocalityForm(this.midlet, returnTarget, dic).getScreen());
			}
		} else {
			Command[] commands = null;
			// minscale drops zoom in and maxscale drops zoom out; the route-map command sets leave
			// out show-origin and save.
			if (dic.get("minscale") != null) {
				if (mapKind == 1) {
					commands = new Command[] {ZOOM_OUT, SHOW_ORIGIN, FIND_NEAREST, SAVE_MAP, WEEKLY_OFFER};
				} else {
					commands = new Command[] {ZOOM_OUT, FIND_NEAREST, WEEKLY_OFFER};
				}
			} else if (dic.get("maxscale") != null) {
				if (mapKind == 1) {
					commands = new Command[] {ZOOM_IN, SHOW_ORIGIN, FIND_NEAREST, SAVE_MAP, WEEKLY_OFFER};
				} else {
					commands = new Command[] {ZOOM_IN, FIND_NEAREST, WEEKLY_OFFER};
				}
			} else {
				if (mapKind == 1) {
					commands = new Command[] {ZOOM_IN, ZOOM_OUT, SHOW_ORIGIN, FIND_NEAREST, SAVE_MAP,
							WEEKLY_OFFER};
				} else {
					commands = new Command[] {ZOOM_IN, ZOOM_OUT, FIND_NEAREST, WEEKLY_OFFER};
				}
			}
			setCommands(commands);
			try {
				loadImage(dic);
			} catch (OutOfMemoryError e) {
				midlet.showMemoryError(returnTarget);
			}
			// Cleared even after a memory error, so new requests can go out.
			pendingRequest = -1;
			repaint();
		}
	}

	/**
	 * Removes every command this view uses and adds the given ones back, with home and back always
	 * added last.
	 */
	private void setCommands(Command[] commands) {
		removeCommand(ZOOM_IN);
		removeCommand(ZOOM_OUT);
		removeCommand(SHOW_ORIGIN);
		removeCommand(FIND_NEAREST);
		removeCommand(SAVE_MAP);
		removeCommand(WEEKLY_OFFER);
		removeCommand(EltavioMidlet.backCommand);
		removeCommand(EltavioMidlet.homeCommand);
		for (int i = 0; i < commands.length; i++) {
			addCommand(commands[i]);
		}
		addCommand(EltavioMidlet.homeCommand);
		addCommand(EltavioMidlet.backCommand);
		setCommandListener(this);
	}

	/**
	 * Error callback for a failed request: it clears the pending state and lets the midlet report
	 * the failure.
	 */
	public void onStringSelect(String reason) {
		if (closed) {
			return;
		}

		this.pendingRequest = -1;
		this.midlet.showSearchError();
	}

	/**
	 * Stores an image response and ignores every other action. A scale different from the current
	 * one recentres the cursor, and the returned cx and cy become the new start point.
	 */
	private void loadImage(DataMap map) {
		int newId = 0;
		byte[] imageBytes = null;

		String action = map.getAction();

		if (!action.equals("getimage") && !action.equals("getrouteimage")) {
			return;
		}

		String cx = (String) map.get("cx");
		String cy = (String) map.get("cy");

		String newScale = (String) map.get("scale");
		if (this.scale != null && newScale != null && !this.scale.equals(newScale)) {
			centerX = canvasWidth / 2;
			centerY = canvasHeight / 2;
			repaint();
		}
		this.scale = newScale;
		startX = cx;
		startY = cy;

		newId = Integer.parseInt((String) map.get("imageid"));
		imageBytes = (byte[]) map.get("image");

		synchronized (lock) {
			// imageid 0 replaces the current image and clears any neighbour and shift; any other
			// value is kept as the neighbour for that side. The old reference is cleared before
			// decoding.
			switch (newId) {
			default:
				pendingImage = null;
				pendingImage = Image.createImage(imageBytes, 0, imageBytes.length);
				imageId = newId;
				break;
			case 0:
				pendingImage = null;
				mapImage = null;
				mapImage = Image.createImage(imageBytes, 0, imageBytes.length);
				imageId = -1;

				offsetX = 0;
				offsetY = 0;
				break;
			}
		}
	}

	/**
	 * Draws the loading label in a box at the top right of any canvas, sized to the text in the
	 * small proportional font and ending 2 pixels from the right edge.
	 */
	public static void drawLoading(Graphics g, Canvas c) {
		String title = " Haetaan... ";
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		int w = font.stringWidth(title);
		int h = font.getHeight();

		g.setColor(220, 16, 67);
		g.fillRect(c.getWidth() - w - 4, 2, w + 2, h);
		g.setColor(0, 0, 0);
		g.drawRect(c.getWidth() - w - 4, 1, w + 2, h + 1);
		g.drawString(title, c.getWidth() - w - 2, 3, Graphics.TOP | Graphics.LEFT);
	}

	// Repeats the scrolling of a held key, speeding up after every five steps.
	private class ScrollTask extends TimerTask {
		/**
		 * Set by stop; after that run does nothing even if the timer fires again.
		 */
		private boolean stopped;
		/**
		 * Key code being held, or 0 when none.
		 */
		private int heldKey;

		public synchronized void stop() {
			stopped = true;
		}

		/**
		 * Returns true only when a key other than the held one is pressed, restarting the speed
		 * ramp at 1 pixel with 5 ticks until the next increase. Repeated events for the held key
		 * return false, so they add no extra moves.
		 */
		public synchronized boolean press(int keyCode) {
			if (heldKey != keyCode) {
				heldKey = keyCode;
				scrollStep = 1;
				stepsToSpeedUp = 5;
				return true;
			}
			return false;
		}

		public synchronized void release(int keyCode) {
			if (heldKey == keyCode) {
				heldKey = 0;
			}
		}

		public synchronized void reset() {
			heldKey = 0;
		}

		/**
		 * Each tick moves in the held key's direction by scrollStep pixels, and after every fifth
		 * tick the step grows by one up to 5. Ticks 1 to 5 move 1 pixel, ticks 6 to 10 move 2, and
		 * from tick 21 on each tick moves 5 pixels per 45 ms.
		 */
		public void run() {
			synchronized (this) {
				if (heldKey != 0 && !stopped) {
					int gameAction = MapView.this.getGameAction(heldKey);
					MapView.this.moveView(gameAction, scrollStep);
					stepsToSpeedUp--;
					if (stepsToSpeedUp == 0) {
						if (scrollStep < 5) {
							scrollStep++;
						}
						stepsToSpeedUp = 5;
					}
				}
			}
		}
	}

}
