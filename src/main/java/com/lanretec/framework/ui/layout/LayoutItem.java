/*
 * Builds UI items from XML layout descriptions and gives each built item one common API for
 * geometry, state, animation and input. Layouts are found by searching the configured layout path
 * from the deepest directory outward, preferring a binary file over plain XML, and each parsed
 * tree is cached under its full file name. createLayoutItem picks a subclass by the XML element
 * name and calls its init. Geometry, visibility and animation calls are forwarded to the
 * MainControl.Item returned by getItem(). Callbacks from that item are passed on to an optional
 * LayoutItemListener, and touches fall back to posting the configured action.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.XMLParser;
import com.lanretec.resource.ResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class LayoutItem
{
	
	static final String FALSE = "false";
	static final String TRUE = "true";

	
	/**
	 * Each literal maps to the number at the same index of the matching value array, which
	 * parseFlags relies on, so a literal and its value must be added or removed together.
	 */
	static final String[] HORIZ_LAYOUT_LITERALS = new String[] {
		"lr", "rr", "ll", "rl", "c", "ll1rr2", "lr1rr2", "ll1rl2", "lr1rl2" 
	};
	
	static final int[] HORIZ_LAYOUT_TYPES = new int[] {
		0,
		1, 2, 3, 4, 5, 6, 7, 8
	};
	

	static final String[] VERT_LAYOUT_LITERALS = new String[] {
		"tb", "bb", "tt", "bt", "c", "tt1bb2", "tb1bb2", "tt1bt2", "tb1bt2"
	};

	static final int[] VERT_LAYOUT_TYPES = new int[] {
		0,
		1, 2, 3, 4, 5, 6, 7, 8
	};

	static final String[] KEY_LITERALS = new String[] {
		"lsk", "rsk", "left", "right", "up", "down", "ok", "send", "clear", "volumeup", "volumedown", "speaker", "delete" 
	};
	
	static final int[] KEY_VALUES = new int[] {
		-1, -2, -7, -6, -3, -4, -5, -8, -9, -10, -11, -12, -13
	};
	
	
	/**
	 * Values are bits matched by index rather than in order: "disabledwheninvisible" is 64, while
	 * "excludeintouch" and "includeintouch" are 128 and 256, the bits addChildItem tests.
	 */
	static final String[] ITEMFLAG_LITERALS = new String[] {
		"touch", "focus", "firstfocus", "hidden", "drawfirst", "disabled", "excludeintouch", "includeintouch", "disabledwheninvisible"
	};
	
	static final int[] ITEMFLAG_VALUES = new int[] {
		1, 2, 4, 8, 16, 32, 128, 256, 64
	};
	
	
	/**
	 * Holds the content of one list row as arrays, and each array stays null unless a constructor
	 * taking it was used.
	 */
	public static class ListElement
	{
		public String[] images;
		public String[] texts;
		public String[] buttons;
		public ProgressValues[] progresses;
		
		public ListElement()
		{
		
		}
		
		public ListElement(String[] imgs, String[] txts)
		{
			this.images = imgs;
			this.texts = txts;
		}

		public ListElement(String[] imgs, String[] txts, String[] btns)
		{
			this.images = imgs;
			this.texts = txts;
			this.buttons = btns;
		}

		public ListElement(String[] imgs, String[] txts, String[] btns, ProgressValues[] pbrs)
		{
			this.images = imgs;
			this.texts = txts;
			this.buttons = btns;
			this.progresses = pbrs;
		}
	
	}
	
	
	/**
	 * The two-argument constructor leaves isEnabled false.
	 */
	public static class ProgressValues
	{
		public int value;
		public int total;
		public boolean isEnabled;
		
		public ProgressValues(int value, int total)
		{
			this.value = value;
			this.total = total;
			this.isEnabled = false;
		}

		public ProgressValues(int value, int total, boolean isEnabled)
		{
			this.value = value;
			this.total = total;
			this.isEnabled = isEnabled;
		}

	}

	
	public static interface ListModel
	{
		public ListElement getElementAt(int index);
		public int getElementCount();
	}
	
	
	/**
	 * Every method is empty or returns false, so a subclass overrides only the events it needs. A
	 * true result is returned unchanged by the matching LayoutItem callback.
	 */
	public static abstract class LayoutItemListener
	{
		
		public boolean onKey(int keyEvent, int keyCode)
		{
			return false;
		}
		
		public boolean onTouch(int touchEvent, int x, int y)
		{
			return false;
		}

		public boolean onAction(String action, int modifiers)
		{
			return false;
		}

		public void onSizeChanged()
		{
			
		}
		
		
		public void onChildrenLayout()
		{
			
		}


		public boolean onVisibleChanged()
		{
			return false;
		}


		public boolean onFocusedChanged()
		{
			return false;
		}


		public boolean onEnabledChanged()
		{
			return false;
		}


		public boolean onAlphaChanged()
		{
			return false;
		}


		public void onScroll()
		{
			
		}


		public void onScrollCycled(int xCycles, int yCycles)
		{

		}


		public void onRemove()
		{

		}


		public void onAnimated(boolean isAnimated)
		{
			
		}

	}
	
	
	/**
	 * Optional receiver of forwarded callbacks; when it is null, the boolean callbacks return
	 * false and the void ones do nothing.
	 */
	protected LayoutItemListener listener;


	/**
	 * Action name posted by onTouch when no listener consumes the touch; when it is null, touches
	 * are not handled here.
	 */
	protected String action;
	

	/**
	 * Set when a touch has posted the first action, so the second action is posted only for a
	 * touch that started on this item.
	 */
	protected boolean wasPressed;

	

	public static LayoutItem createLayoutItem(String type, String name, XMLParser.XMLElement xe)
	{
		LayoutItem item = null;
		
		try
		{
			// strip "Item" from this class name and append the type, e.g. "Layout" + type
			String thisName = LayoutItem.class.getName();
			// For example, type "ProgressItem" gives
			// com.lanretec.framework.ui.layout.LayoutProgressItem, so the XML element name must be
			// the class name without its leading "Layout".
			String className = thisName.substring(0, thisName.length() - 4) + type;
			Class c = Class.forName(className);
			item = (LayoutItem) c.newInstance();
			item.init(name, xe);
		}
		catch (InstantiationException ie)
		{
			FactoryLogger.getLogger().write(ie);
		}
		catch (IllegalAccessException iae)
		{
			FactoryLogger.getLogger().write(iae);
		}
		catch (ClassNotFoundException cnfe)
		{
			FactoryLogger.getLogger().write("XML layout contains invalid or not found layout item '" + type + "'");	
			FactoryLogger.getLogger().write(cnfe);
		}
		
		// Null when the class is missing or cannot be created; the failure is logged, not thrown.
		return item;
	}


	/**
	 * Errors thrown by init are logged, and the layout is still returned, so a caller may get a
	 * partly built container.
	 */
	public static LayoutContainerItem createLayout(String name, XMLParser.XMLElement xe)
	{
		LayoutContainerItem layout = new LayoutContainerItem();
		
		try
		{
			layout.init(name, xe);
		}
		catch (Exception e)
		{
			FactoryLogger.getLogger().write(1, e, "Error while building layout {0}", new Object[] { name });
		}
		
		return layout;
	}


	/**
	 * Loads the layout to test for it, so as a side effect a found layout is parsed and cached.
	 */
	public static boolean isLayoutExists(String layoutName)
	{
		boolean isExists = false;
		try
		{
			loadXmlLayout(layoutName);
			isExists = true;
		}
		catch (Exception e)
		{

		}
		return isExists;
	}
	

	
	/**
	 * Only loading errors reach the caller; errors while building are logged by the other
	 * createLayout.
	 */
	public static LayoutContainerItem createLayout(String name, String resource)
		throws IOException, XMLParser.XMLException
	{
		return createLayout(name, loadXmlLayout(resource));
	}
	

	/**
	 * Maps full file names such as "a/b/main.xml" to parsed trees, so every later load of that
	 * file returns the same tree object.
	 */
	protected static Hashtable layoutsCache = new Hashtable();
	
	protected static XMLParser.XMLElement loadXmlLayout(String resource)
		throws IOException, XMLParser.XMLException
	{
		String[] path = MainControl.getInstance().getLayoutPath();
		XMLParser.XMLElement xe = null;
		InputStream is = null;
		boolean isBinary = false;
		
		// Tries path prefixes from longest to shortest: for path {"a","b"} and resource "main" it
		// tries "a/b/main.xml", then "a/main.xml". A name without any directory is never tried,
		// and an empty path goes straight to the IOException.
		int i = path.length;
		String name = null;
		while (i > 0 && xe == null && is == null)
		{
			StringBuffer parsedPath = new StringBuffer();
			for (int j = 0; j < i; j++)
			{
				parsedPath.append(path[j]);
				parsedPath.append("/");
			}
			parsedPath.append(resource);
			parsedPath.append(".xml");
			name = parsedPath.toString();
		
			// A cache hit or an opened stream ends the loop, so the deepest match wins.
			xe = (XMLParser.XMLElement) layoutsCache.get(name);
			if (xe == null)
			{
				// prefer the binary form of the layout, fall back to plain XML
				is = UtilsOS.getResourceFileStream(name + "d"); 
				isBinary = true; 
				if (is == null)
				{
					isBinary = false; 
					is = UtilsOS.getResourceFileStream(name);
				}
			}
			i--;
		}

		if (xe == null && is == null)
		{
			throw new IOException("Can't find layout " + resource);
		}
		else if (xe == null)
		{
			XMLParser parser = new XMLParser(is);
			if (isBinary)
			{
				FactoryLogger.getLogger().write("Deserializing XML");
				xe = parser.deserializeXMLElement(true);
			}
			else 
			{
				FactoryLogger.getLogger().write("Parsing XML");
				xe = parser.parseXMLElement();
			}

			// The cache key is the .xml name even when the binary "d" file was read.
			layoutsCache.put(name, xe);

		}
		
		return xe;
	}


	/**
	 * A leading "!" makes the rest of the string a ResourceBundle key. Any other text goes through
	 * CommonUtils.replace with the two-character sequence backslash-n and a newline character.
	 */
	public static String getString(String resName)
	{
		if (resName != null && resName.startsWith("!"))
		{
			return ResourceBundle.getString(resName.substring(1));
		}
		else if (resName == null)
		{
			return null;
		}
		else
		{
			return CommonUtils.replace(resName, "\\n", '\n');
		}
	}
	

	public String getId()
	{
		return getItem().getId();
	}
	
	
	public void redraw()
	{
		getItem().redraw();
	}


	public boolean hasParent()
	{
		return getItem().parent() != null;
	}


	public boolean removeFromParent()
	{
		return getItem().removeFromParent();
	}


	protected abstract void init(String name, XMLParser.XMLElement xe);
	
	
	/**
	 * Every forwarding method below calls this, so a subclass must return its item once init has
	 * run.
	 */
	public abstract MainControl.Item getItem();
	
	
	public int getX()
	{
		return getItem().getX();
	}
	
	
	public int getY()
	{
		return getItem().getY();
	}

	
	public void setPosition(int x, int y)
	{
		getItem().setPosition(x, y);
	}


	public int getAbsoluteX()
	{
		return getItem().getAbsoluteX();
	}


	public int getAbsoluteY()
	{
		return getItem().getAbsoluteY();
	}


	public int getWidth()
	{
		return getItem().getWidth();
	}


	public int getHeight()
	{
		return getItem().getHeight();
	}


	public int getCenterX()
	{
		return getItem().getCenterX();
	}


	public int getCenterY()
	{
		return getItem().getCenterY();
	}


	public void setSize(int width, int height)
	{
		getItem().setSize(width, height);
	}
	
	
	public MainControl.Rect rect()
	{
		return getItem().rect();
	}


	public boolean contains(int x, int y)
	{
		return getItem().contains(x, y);
	}
	

	public boolean containsAbs(MainControl.Item parentFilter, int x, int y)
	{
		return getItem().containsAbs(parentFilter, x, y);
	}

	
	public boolean containsAbs(int x, int y)
	{
		return getItem().containsAbs(x, y);
	}

	
	public boolean getVisible()
	{
		return getItem().getVisible();
	}
	
	
	public void setVisible(boolean isVisible)
	{
		getItem().setVisible(isVisible);
	}


	public boolean getFocused()
	{
		return getItem().getFocused();
	}

	public void setFocused(boolean isFocused)
	{
		getItem().setFocused(isFocused);
	}
	
	
	public boolean getEnabled()
	{
		return getItem().getEnabled();
	}
	
	public void setEnabled(boolean isEnabled)
	{
		getItem().setEnabled(isEnabled);
	}


	/**
	 * Dereferences parent() without a check, like the two methods below, so the item must be in a
	 * container; hasParent tells whether it is.
	 */
	public void makeVisible()
	{
		getItem().parent().makeRectVisible(rect());
	}


	public boolean isFullyVisible()
	{
		return getItem().parent().isFullyVisible(rect());
	}


	public boolean isPartlyVisible()
	{
		return getItem().parent().isPartlyVisible(rect());
	}


	public void setAlpha(int alpha)
	{
		getItem().setAlpha(alpha);
	}


	public int getAlpha()
	{
		return getItem().getAlpha();
	}

	
	public void setUserData(Object data)
	{
		getItem().setUserData(data);
	}


	public Object getUserData()
	{
		return getItem().getUserData();
	}
	

	public void setListener(LayoutItemListener listener)
	{
		this.listener = listener;
	}
	

	public void setAction(String action)
	{
		this.action = action;
	}
	

	public String getAction()
	{
		return action;
	}
	

	public void onPositionChanged(MainControl.Item item)
	{
		
	}


	/**
	 * The callbacks from here on are forwarded to the listener without the item argument, so one
	 * listener cannot tell which item raised them.
	 */
	public void onSizeChanged(MainControl.Item item)
	{
		if (listener != null)
		{
			listener.onSizeChanged();
		}
	}


	public void onChildrenLayout(MainControl.Item item)
	{
		if (listener != null)
		{
			listener.onChildrenLayout();
		}
	}


	public boolean onVisibleChanged(MainControl.Item item)
	{
		return listener != null ? listener.onVisibleChanged() : false; 
	}


	/**
	 * Losing focus clears wasPressed, so a second touch event arriving after focus has left posts
	 * no action.
	 */
	public boolean onFocusedChanged(MainControl.Item item)
	{
		boolean handled = false;
		if (!item.getFocused())
		{
			wasPressed = false;
		}
		
		return listener != null ? listener.onFocusedChanged() : handled;
	}


	public boolean onEnabledChanged(MainControl.Item item)
	{
		return listener != null ? listener.onEnabledChanged() : false;
	}


	public boolean onAlphaChanged(MainControl.Item item)
	{
		return listener != null ? listener.onAlphaChanged() : false;
	}


	public void onChildGotFocus(MainControl.Item item, MainControl.Item child, int horizDir, int vertDir)
	{
		
	}

	
	public void onScroll(MainControl.Item item)
	{
		if (listener != null)
		{
			listener.onScroll();
		}
	}


	public void onScrollCycled(MainControl.Item item, int xCycles, int yCycles)
	{
		if (listener != null)
		{
			listener.onScrollCycled(xCycles, yCycles);
		}
	}


	public boolean onKey(MainControl.Item item, int keyEvent, int keyCode)
	{
		return listener != null ? listener.onKey(keyEvent, keyCode) : false;
	}


	public boolean onAction(MainControl.Item item, String action, int modifiers)
	{
		return listener != null ? listener.onAction(action, modifiers) : false;
	}


	public void onRemove(MainControl.Item item)
	{
		if (listener != null)
		{
			listener.onRemove();
		}
	}


	/**
	 * Returns true without drawing.
	 */
	public boolean onPaintReplica(MainControl.Item item, int absX, int absY)
	{
		return true;
	}


	public void onLayoutReplica(MainControl.Item item)
	{

	}


	public void onAnimated(MainControl.Item item, boolean isAnimated)
	{
		if (listener != null)
		{
			listener.onAnimated(isAnimated);
		}
	}


	/**
	 * The fade and move methods ask the parent container to animate this item, so they also need
	 * the item to have a parent.
	 */
	public void fadeItem(int newAlpha, int time,
			MainControl.ItemContainer.FadeFunction function)
	{
		getItem().parent.fadeItem(getItem(), newAlpha, time, function);
	}


	public void fadeItem(int newAlpha, int time)
	{
		getItem().parent.fadeItem(getItem(), newAlpha, time);
	}


	public void stopFadeItem()
	{
		getItem().parent.stopFadeItem(getItem());
	}


	public void moveItem(MainControl.Rect toRect, long time,
			MainControl.ItemContainer.MovementFunction function)
	{
		getItem().parent.moveItem(getItem(), toRect, time, function);
	}


	public void moveItem(MainControl.Rect toRect, long time)
	{
		getItem().parent.moveItem(getItem(), toRect, time);
	}


	public void stopMoveItem()
	{
		getItem().parent.stopMoveItem(getItem());
	}
	

	/**
	 * A listener that returns true consumes the touch. Otherwise the action is posted from the
	 * event codes, and with no action nothing is handled.
	 */
	public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y)
	{
		boolean handled = false;
		if (listener != null && listener.onTouch(touchEvent, x, y))
		{
			handled = true;
		}
		else if (action != null)
		{
			switch (touchEvent)
			{
				case 0:
				case 3:
				{
					// In touch mode 1, events 0 and 3 both post the action with modifier 0; in any
					// other mode only event 3 does.
					if (MainControl.getInstance().getTouchMode() == 1
					|| touchEvent == 3)
					{
						wasPressed = true;
						item.postAction(action, 0);
						handled = true;
					}
					break;
				}
				
				case 2:	
				case 4:
				{
					// Modifier 2 is posted only if an earlier event posted modifier 0. The result
					// comes from postAction, and wasPressed is then cleared so a repeated event
					// posts nothing.
					if ((MainControl.getInstance().getTouchMode() == 1
					|| touchEvent == 4) 
					&& wasPressed)
					{
						handled = item.postAction(action, 2);
						wasPressed = false;
					}
					break;
				}
				// These events post nothing and cancel the pending second action.
				case -1:
				case 5:
				{
					wasPressed = false;
					break;
				}
			}
		}
		return handled;
	}
	
	
	/**
	 * Splits on '|', compares each token with flagSource ignoring case and ORs in the flagResult
	 * value at the same index. Unknown tokens are ignored and null gives 0. For example,
	 * "Focus|hidden" gives 2 | 8 = 10.
	 */
	protected static int parseFlags(String line, String[] flagSource, int[] flagResult)
	{
		int flags = 0;
		
		if (line == null)
		{
			return flags;
		}
		
		String[] itemFlags = CommonUtils.split(line, '|');
		for (int i = 0; i < itemFlags.length; i++)
		{
			for (int j = 0; j < flagSource.length; j++)
			{
				if (itemFlags[i].equalsIgnoreCase(flagSource[j]))
				{
					flags |= flagResult[j];
					break;
				}
			}
		}
		
		return flags;
	}

	/**
	 * Only text starting with "0x" is read, as base 16 through a long. "0xFF" gives 255 and
	 * "0xFFFFFFFF" gives -1 after the cast to int. Any other text gives 0.
	 */
	protected static int parseHex(String line)
	{
		int value = 0;
		
		if (line != null && line.startsWith("0x"))
		{
			value = (int) Long.parseLong(line.substring(2), 16);
		}
		return value;
	}
	

	/**
	 * Looks up name0, name1 and so on, and stops at the first missing index: with "btn0", "btn1"
	 * and "btn3" only the first two are returned.
	 */
	protected static Vector findAllItems(String name, LayoutContainerItem container)
	{
		Vector result = new Vector();
		int i = 0;
		while (true)
		{
			LayoutItem otherItem = container.findItem(name + i);
			if (otherItem == null)
			{
				break;
			}
			result.addElement(otherItem);
			i++;
		}
		
		return result;
	}


	protected static LayoutItem addChildItem(MainControl.ItemContainer container, XMLParser.XMLElement itemXe, String nameStr)
	{
		int horiz = parseFlags(itemXe.getStringAttributeUpperCaseName("HORIZ"), HORIZ_LAYOUT_LITERALS, HORIZ_LAYOUT_TYPES);
		MainControl.ItemContainer.HorizLayout horizLayout = container.newHorizLayout(horiz, itemXe.getStringAttributeUpperCaseName("HORIZREF1"), itemXe.getStringAttributeUpperCaseName("HORIZREF2"));
		int vert = parseFlags(itemXe.getStringAttributeUpperCaseName("VERT"), VERT_LAYOUT_LITERALS, VERT_LAYOUT_TYPES);
		MainControl.ItemContainer.VertLayout vertLayout = container.newVertLayout(vert, itemXe.getStringAttributeUpperCaseName("VERTREF1"), itemXe.getStringAttributeUpperCaseName("VERTREF2"));
		int width = itemXe.getIntAttributeUpperCaseName("WIDTH");
		int height = itemXe.getIntAttributeUpperCaseName("HEIGHT");
		
		int ml = itemXe.getIntAttributeUpperCaseName("MARGINL");
		int mr = itemXe.getIntAttributeUpperCaseName("MARGINR");
		int mt = itemXe.getIntAttributeUpperCaseName("MARGINT");
		int mb = itemXe.getIntAttributeUpperCaseName("MARGINB");
		MainControl.Rect margins = null;
		// When all four margins are zero, null is passed to appendItem instead of an empty
		// rectangle.
		if (ml != 0 || mr != 0 || mt != 0 || mb != 0)
		{
			margins = new MainControl.Rect(ml, mr, mt, mb);
		}
		
		int flags = parseFlags(itemXe.getStringAttributeUpperCaseName("FLAGS"), ITEMFLAG_LITERALS, ITEMFLAG_VALUES);
		int alpha = itemXe.getIntAttributeUpperCaseName("ALPHA", 255);
		boolean excluded = false;
		// 0x80 = "excludeintouch", 0x100 = "includeintouch"
		if ((flags & (0x80 | 0x100)) != 0)
		{
			// An item is skipped when it is marked "excludeintouch" on a touch device or
			// "includeintouch" on a non-touch device.
			if ((flags & 0x80) != 0 && UtilsOS.isTouch()
			|| (flags & 0x100) != 0 && !UtilsOS.isTouch())
			{
				excluded = true;
			}
			
		}
		
		LayoutItem item = null;
		if (!excluded)
		{
			// Only the first child element is used, and its element name selects the item type, so
			// itemXe is expected to have a child.
			XMLParser.XMLElement innerXe = itemXe.enumerateChildren().nextElement();
			item = createLayoutItem(innerXe.getName(), nameStr, innerXe);
			// An item type that could not be made (logged by createLayoutItem) is left out.
			if (item != null)
			{
				item.getItem().setAlpha(alpha);
				container.appendItem(item.getItem(), horizLayout, vertLayout, width, height, margins, flags);
			}
		}
		
		// Null both for an excluded item and for a type that could not be created.
		return item;
	}
	
	
}
