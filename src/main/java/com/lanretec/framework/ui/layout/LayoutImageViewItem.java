package com.lanretec.framework.ui.layout;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.XMLParser;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one page of a PDF (a fax) at a scale, scrolled by offsets (dragging, or arrows while
 * focused). Scale 1 is the page rendered at 150 dpi. Offset (0, 0) shows the top-left corner; a
 * page narrower or lower than the view is centred (negative minimum offset).
 */
public class LayoutImageViewItem extends LayoutItem {

    static final float DPI = 150f;

    protected MainControl.ItemContainer item;
    protected MainControl.ItemImage page;
    protected PDDocument document;
    protected float scaleX = 1f, scaleY = 1f;
    protected int xOffset, yOffset;
    protected boolean dragging;
    protected int lastX, lastY;

    public MainControl.Item getItem() {
        return item;
    }

    protected void init(String name, XMLParser.XMLElement xe) {
        item = MainControl.getInstance().createItemContainer(name);
        item.setLayoutItem(this);
        item.setFlags(3);
        page = MainControl.getInstance().createItemImage(name);
        item.appendItem(page, item.newHorizLayout(2), item.newVertLayout(2), 0, 0, null, 0);
    }

    /** Reads the whole PDF and closes the stream; a stream that is no PDF gives no pages. */
    public void setImage(InputStream is) {
        clean();
        if (is == null) {
            return;
        }
        try (InputStream in = is) {
            document = Loader.loadPDF(in.readAllBytes());
        } catch (IOException e) {
            FactoryLogger.getLogger().write(e);
        }
    }

    /** 0-based; renders the page. */
    public void setPage(int index) {
        page.setBitmap(null);
        if (index >= 0 && index < pagesCount()) {
            try {
                page.setBitmap(new PDFRenderer(document).renderImageWithDPI(index, DPI, ImageType.GRAY));
            } catch (IOException e) {
                FactoryLogger.getLogger().write(e);
            }
        }
        fit();
    }

    public int pagesCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    public int getViewableWidth() {
        return item.getWidth();
    }

    public int getImageWidth() {
        return page.getImageWidth();
    }

    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
        fit();
    }

    public int getXMinScrollOffset() {
        return Math.min(0, (page.getWidth() - item.getWidth()) / 2);
    }

    public int getYMinScrollOffset() {
        return Math.min(0, (page.getHeight() - item.getHeight()) / 2);
    }

    /** Clamped between the minimum offset and the one showing the far edge. */
    public void setScrollOffset(int x, int y) {
        int minX = getXMinScrollOffset(), minY = getYMinScrollOffset();
        xOffset = Math.max(minX, Math.min(x, Math.max(minX, page.getWidth() - item.getWidth())));
        yOffset = Math.max(minY, Math.min(y, Math.max(minY, page.getHeight() - item.getHeight())));
        item.setScrollOffset(-xOffset, -yOffset);
    }

    /** Sizes the page to its scale; a layout would give it the unscaled size. */
    protected void fit() {
        page.setSize((int) (page.getImageWidth() * scaleX), (int) (page.getImageHeight() * scaleY));
        setScrollOffset(xOffset, yOffset);
    }

    public void onChildrenLayout(MainControl.Item item) {
        fit();
        super.onChildrenLayout(item);
    }

    /** Closes the document and drops the page. */
    public void clean() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                FactoryLogger.getLogger().write(e);
            }
            document = null;
        }
        page.setBitmap(null);
        xOffset = yOffset = 0;
        fit();
    }

    public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y) {
        if (touchEvent == 3 || touchEvent == 0 && MainControl.getInstance().getTouchMode() == 1) {
            dragging = true;
            item.setTouchCapture(true);
        } else if (touchEvent == 1 && dragging) {
            setScrollOffset(xOffset - (x - lastX), yOffset - (y - lastY));
        } else if (touchEvent != 1) {
            dragging = false;
            item.setTouchCapture(false);
        }
        lastX = x;
        lastY = y;
        return true;
    }

    public boolean onKey(MainControl.Item item, int keyEvent, int keyCode) {
        if (getFocused() && keyEvent != 2 && keyCode <= -3 && keyCode >= -7 && keyCode != -5) {
            int ox = xOffset, oy = yOffset;
            setScrollOffset(xOffset + (keyCode == -6 ? 40 : keyCode == -7 ? -40 : 0),
                    yOffset + (keyCode == -4 ? 40 : keyCode == -3 ? -40 : 0));
            if (ox != xOffset || oy != yOffset) {
                return true;
            }
        }
        return super.onKey(item, keyEvent, keyCode);
    }
}
