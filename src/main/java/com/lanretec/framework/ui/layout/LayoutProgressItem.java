/*
 * Turns the scroll item into a progress bar or slider whose value is stored as the scroll position
 * through setScroll(0, value, total). An optional knob image named "knob" is moved in proportion
 * to the value along the bar's axis. Touch drags turn the pointer coordinate into a value, clamp
 * it with setProgress and post the action. After each layout of the item, the back and fore bars
 * are resized and centered on the knob, and the progress is applied again so the knob matches the
 * new size.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

public class LayoutProgressItem extends LayoutScrollItem
{
	
	protected MainControl.ItemImage knob;
	protected int knobRatio;
	
	
	public LayoutProgressItem()
	{
		super();
	}
	

	protected void init(String name, XMLParser.XMLElement xe)
	{
		super.init(name, xe);
		
		String knobSrc = xe.getStringAttributeUpperCaseName("KNOB");
		if (knobSrc != null)
		{
			knob = MainControl.getInstance().createItemImage("knob");
			knob.setImage(knobSrc);
			MainControl.Rect margins = new MainControl.Rect(xe.getIntAttributeUpperCaseName("MARGINL"), xe.getIntAttributeUpperCaseName("MARGINR"), xe.getIntAttributeUpperCaseName("MARGINT"), xe.getIntAttributeUpperCaseName("MARGINB"));
			// Non-empty margins make back and fore be removed and appended again, then the knob is
			// appended after them.
			if (!margins.isEmpty())
			{
				back.removeFromParent();
				fore.removeFromParent();
				item.appendItem(back, 
					item.newHorizLayout(5), 
					item.newVertLayout(5), 
					0, 0, null,
					1);			
				item.appendItem(fore, 
					item.newHorizLayout(5), 
					item.newVertLayout(5), 
					0, 0, null,	
					1);
			}
			item.appendItem(knob, 
				item.newHorizLayout(2),
				item.newVertLayout(2), 
				0, 0, margins,
				0);
			// Percent used in onChildrenLayout: bar thickness is knob size * 100 / knobRatio.
			knobRatio = xe.getIntAttributeUpperCaseName("KNOBRATIO", 100);
		}
	}

	
	public int getProgressValue()
	{
		return getScrollTo();
	}

	
	public int getProgressTotal()
	{
		return getScrollTotal();
	}
	

	/**
	 * Clamps before storing: total 0 becomes value 0 of 1, and setProgress(150, 100) stores 100 of
	 * 100.
	 */
	public void setProgress(int value, int total)
	{
		if (total == 0)
		{
			total = 1;
			value = 0;
		}
		else if (value > total)
		{
			value = total;
		}
		else if (value < 0)
		{
			value = 0;
		}
		setScroll(0, value, total);
	}
	
	
	/**
	 * Half the knob along the bar's axis is kept free at each end, so the knob never sticks out
	 * past the bar.
	 */
	protected int getEdgeSpacing()
	{
		// 0x200: vertical progress
		return knob != null 
			? (flags & SCROLLFLAG_VERTICAL) != 0 ? knob.getImageHeight() / 2 : knob.getImageWidth() / 2
			: super.getEdgeSpacing();
	}
	
	
	/**
	 * Overridden with no body, so any span adjustment the superclass makes through this call is
	 * not made.
	 */
	protected void fixScrollSpan(MainControl.Rect sourceRect)
	{
		
	}
	
	
	public void setScroll(int from, int to, int total)
	{
		super.setScroll(from, to, total);
		if (total > 0 && knob != null)
		{
			int value = to;
			// 0x1000: inverted direction
			if ((flags & SCROLLFLAG_INVERT) != 0)
			{
				value = total - to;
			}
			if ((flags & SCROLLFLAG_VERTICAL) != 0)
			{
				// The knob moves across the free length in proportion to value. For example, a
				// height of 200, a knob of 20 and 30 of 100 put it at 180 * 30 / 100 = 54, and it
				// is centered on the other axis.
				MainControl.Rect rect = MainControl.Rect.newRect((item.getWidth() - knob.getWidth()) / 2, (item.getHeight() - knob.getHeight()) * value / total, knob.getWidth(), knob.getHeight());
				item.moveItem("knob", rect, 0L);		
			}
			else
			{
				MainControl.Rect rect = MainControl.Rect.newRect((item.getWidth() - knob.getWidth()) * value / total, (item.getHeight() - knob.getHeight()) / 2, knob.getWidth(), knob.getHeight());
				item.moveItem("knob", rect, 0L);		
			}
		}
	}


	public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y)
	{
		// Starts as true, so every touch counts as handled unless the no-touch flag is set.
		boolean handled = true;

		if (listener != null && listener.onTouch(touchEvent, x, y))
		{

		}
		else if ((flags & SCROLLFLAG_NO_TOUCH) != 0)
		{
			handled = false;
		}
		else
		{
			switch (touchEvent)
			{
				case -1:
				case 2:
				case 4:
				case 5:
				{
					if (MainControl.getInstance().getTouchMode() == 1
					|| touchEvent == 4) 
					{
						item.setTouchCapture(false);
						isDragged = false;
					}
					break;
				}
				case 0:
				case 3:
				{
					if (MainControl.getInstance().getTouchMode() == 1
					|| touchEvent == 3)
					{
						item.setTouchCapture(true);
						isDragged = true;
					}
					break;
				}
			}
			
			// Release events clear isDragged first, so the value is not changed on release.
			if (isDragged)
			{
				if ((flags & SCROLLFLAG_VERTICAL) != 0)
				{
					float progress = (float) ((y - item.top() - getEdgeSpacing()) * total) / (item.getHeight() - getEdgeSpacing() * 2);
					if ((flags & 0x800) != 0)
					{
						progress = (float) Math.ceil(progress);
					}
					if ((flags & SCROLLFLAG_INVERT) != 0)
					{
						progress = total - progress;
					}
					setProgress((int) progress, total);
				}
				else
				{
					// For example, with width 220, edge spacing 10, left 0, x 110 and total 100,
					// the value is (110 - 10) * 100 / 200 = 50. A drag past either end gives a
					// value that setProgress clamps.
					float progress = (float) ((x - item.left() - getEdgeSpacing()) * total) / (item.getWidth() - getEdgeSpacing() * 2);
					if ((flags & 0x800) != 0)
					{
						progress = (float) Math.ceil(progress);
					}
					if ((flags & SCROLLFLAG_INVERT) != 0)
					{
						progress = total - progress;
					}
					setProgress((int) progress, total);
				}
				if (action != null)
				{
					item.postAction(action, 3);
				}
			}
		}
		
		return handled;
	}
	
	
	public void onChildrenLayout(MainControl.Item item)
	{
		if (item == this.item && knob != null)
		{
			int sx = (int) (this.fore.getWidth() / this.fore.getScaleX());
			int sy = (int) (this.fore.getHeight() / this.fore.getScaleY());

			if ((flags & SCROLLFLAG_VERTICAL) != 0)
			{
				// For example, a knob 30 wide with knobRatio 50 makes the bars 60 wide; knobRatio
				// 100 makes them as wide as the knob.
				int sxr = knob.getImageWidth() * 100 / knobRatio;
				if (sx != sxr)
				{
					this.fore.setSize(sxr, sy);
					this.back.setSize(sxr, sy);
				}
				
				// Centers the bars on the knob across the axis, with the scroll offset added.
				int foreX = knob.x + (knob.getImageWidth() - sxr) / 2 + this.item.getXScrollOffset();
				if (this.back.x != foreX)
				{
					fore.setPosition(foreX, fore.y);
					back.setPosition(foreX, back.y);		
				}
			}
			else
			{
				int syr = knob.getImageHeight() * 100 / knobRatio;
				if (sy != syr)
				{
					this.fore.setSize(sx, syr);
					this.back.setSize(sx, syr);
				}
				
				int foreY = knob.y + (knob.getImageHeight() - syr) / 2 + this.item.getYScrollOffset();
				if (this.back.y != foreY)
				{
					fore.setPosition(fore.x, foreY);
					back.setPosition(back.x, foreY);		
				}
			}		
			
			// Applies the progress again so the knob position matches the new sizes.
			setProgress(to, total);
		}
		
		super.onChildrenLayout(item);
	}
	
	
}
