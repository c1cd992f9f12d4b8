/*
 * Android view that keeps a list of whiteboard shapes, draws them every frame, and passes touch
 * input to a drawer object chosen by an integer draw type. Touches go to the current drawer
 * together with the shape list and undo lists, which it may change, and a true result triggers a
 * redraw. Each onDraw pushes the three scale ratios into every shape before drawing it. It then
 * compares undo and redo list sizes with those seen on the previous draw to tell a registered
 * listener which shape changed. Text is added through addText rather than touches, and clear
 * empties all lists and reports a null change.
 */
package com.zalrerex.sdk.whiteboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalrerex.sdk.whiteboard.drawer.DrawTool;
import com.zalrerex.sdk.whiteboard.drawer.EraseDrawer;
import com.zalrerex.sdk.whiteboard.drawer.LineDrawer;
import com.zalrerex.sdk.whiteboard.drawer.PenDrawer;
import com.zalrerex.sdk.whiteboard.drawer.SelectDrawer;
import com.zalrerex.sdk.whiteboard.drawer.ShapeDrawer;
import com.zalrerex.sdk.whiteboard.shape.BaseShape;
import com.zalrerex.sdk.whiteboard.shape.TextShape;
import com.zalrerex.sdk.whiteboard.transform.IdGenerator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 画笔视图
 */
public final class WhiteboardView extends View {
    /**
     * Shared Paint given to every drawer built in setDrawType and to each TextShape; the color,
     * style and width setters change this object in place.
     */
    private Paint paint;
    private int strokeWidth = 5;
    private int color = Color.BLACK;
    private int textSize = 15;
    /**
     * Set by clear so that the next onDraw, which sees no growth in either list, still notifies
     * the listener with a null shape.
     */
    private boolean clearPending = false;
    private float scaleRatio = 1.0F;
    /**
     * Defaults to 0.625. Like scaleRatio, these are only read in onDraw, so a new value takes
     * effect at the next redraw.
     */
    private float cmdScaleRatio = 1 / 1.6F;
    private float cmdPPTRatio = 1 / 1.6F;

    private DrawTool drawer;
    /**
     * Sizes seen at the end of the last onDraw that had a listener set; growth past them decides
     * which shape is reported.
     */
    private int lastUndoSize = 0;
    private int lastRedoSize = 0;
    private int lastSize = 0;

    private Paint.Style strokeStyle = Paint.Style.STROKE;
    /**
     * 0 select, 1 line, 2 and 15 pen, 3 shape, 4 erase, 5 text, as mapped in setDrawType.
     */
    private int drawType = 0;
    /**
     * Copy-on-write lists let onDraw iterate a snapshot while other code adds or removes shapes,
     * without a ConcurrentModificationException.
     */
    private List<BaseShape> allItems;
    private List<BaseShape> undoList;
    private List<List<BaseShape>> undoLists;
    private List<List<BaseShape>> redoLists;
    private List<BaseShape> redoList;

    public WhiteboardView(Context context) {
        this(context, null);
    }

    private WhiteboardView(Context context, AttributeSet attrs) {
        this(context, null, 0);
    }

    private WhiteboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, 0);
        allItems = new CopyOnWriteArrayList<BaseShape>();
        undoList = new CopyOnWriteArrayList<BaseShape>();

        undoLists = new CopyOnWriteArrayList<List<BaseShape>>();
        redoLists = new CopyOnWriteArrayList<List<BaseShape>>();

        redoList = new CopyOnWriteArrayList<BaseShape>();

        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.TRANSPARENT);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(strokeStyle);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);

        // Static field, so every SelectDrawer uses the slop of the most recently constructed view.
        SelectDrawer.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The default type 0 gets its drawer here, so a touch before setDrawType has one.
        setDrawType(drawType);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        for (BaseShape item : allItems) {
            item.setScaleRatio(scaleRatio);
            item.setCmdScaleRatio(cmdScaleRatio);
            item.setCmdPPTRatio(cmdPPTRatio);

            item.draw(canvas);
        }

        if(drawListener != null){
            // Example: undoList held three shapes at the last draw and a stroke adds a fourth, so
            // 4 - 3 > 0 and the fourth is reported. Undo growth is checked first, so if both lists
            // grew only the newest undo entry is reported.
            if(undoList.size() - lastUndoSize > 0){
                drawListener.onDrawChanged(allItems, undoList, redoList, undoLists, undoList.get(undoList.size() - 1));
            }else if(redoList.size() - lastRedoSize > 0){
                drawListener.onDrawChanged(allItems, undoList, redoList, undoLists, redoList.get(redoList.size() - 1));
            }else if(clearPending){
                drawListener.onDrawChanged(allItems, undoList, redoList, undoLists, null);
                clearPending = false;
            }

            // Updated only while a listener is set, so the first draw after registering compares
            // against sizes from before it.
            lastUndoSize = undoList.size();
            lastRedoSize = redoList.size();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The text tool consumes touches without a drawer. Other types use the drawer that
        // setDrawType assigned, or the constructor's for the default type.
        if(drawType == 5) return true;

        // The drawer may add shapes to allItems, undoList and undoLists; it returns true when a
        // redraw is needed.
        boolean isPaint = drawer.handleTouchEvent(allItems, undoList, undoLists, event);
        if (isPaint) {
            invalidate();
        }
        // Returning true for every event keeps the gesture's later MOVE and UP events coming to
        // this view.
        return true;
    }

    /**
     * 添加文字
     * @param context
     * @param text
     * @param x
     * @param y
     */
    public BaseShape addText(Context context, String text, int x, int y){
        TextShape textShape = new TextShape(context, text, x, y, paint);
        textShape.setTextSize(textSize);
        // Ids come from a shared counter, and replaceItem later finds shapes by this id.
        textShape.setId(String.valueOf(IdGenerator.nextId ++));
        textShape.setDrawType(5);

        allItems.add(textShape);
        // Growing undoList makes the next onDraw report this text shape to the listener.
        undoList.add(textShape);

        invalidate();
        return textShape;
    }


    /**
     * 当前画笔颜色
     * @return int
     */
    public int getColor() {
        return color;
    }


    /**
     * 设置颜色
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }

    /**
     * set Paint
     * @param paint
     */
    public void setPaint(Paint paint) {
        if (paint != null) {
            // Only drawers and text shapes created after this call receive the new object; a null
            // argument keeps the current one.
            this.paint = paint;
        }
    }

    /**
     * 画笔风格
     */
    public Paint.Style getStyle() {
        return strokeStyle;
    }

    /**
     * 设置画笔风格
     * @param style as STROKE
     */
    public void setStyle(Paint.Style style) {
        strokeStyle = style;
        paint.setStyle(style);
    }

    /**
     * 获取当前画笔的笔触大小
     * @return
     */
    public int getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * 画笔宽度
     * @param width 默认为5
     */
    public void setStrokeWidth(int width) {
        strokeWidth = width;
        paint.setStrokeWidth(width);
    }

    /**
     * 修改字号
     * @param size
     */
    public void setTextSize(int size){
        textSize = size;
    }

    public int getTextSize(){
        return textSize;
    }

    /**
     * 设置缩放比例
     * @param ratio
     */
    public void setScaleRatio(float ratio){
        if(scaleRatio == ratio) return;
        scaleRatio = ratio;
    }

    /**
     * 设置服务器数据宽度和画布实际宽度的比值
     * @param scaleRatio
     */
    public void setCmdScaleRatio(float scaleRatio){
        this.cmdScaleRatio = scaleRatio;
    }

    /**
     * 设置服务器与PPT尺寸宽度比值
     * @param ratio
     */
    public void setCmdPPTRatio(float ratio){
        this.cmdPPTRatio = ratio;
    }

    /**
     * 设置绘图类型
     *
     * @param drawType
     */
    public void setDrawType(int drawType) {
        // A value outside the listed cases keeps the previous drawer. Case 5 also keeps it, but
        // onTouchEvent returns before using it then.
        this.drawType = drawType;
        switch (this.drawType) {
            case 0:
                // Each call builds a new drawer, so any state the old one held is dropped.
                drawer = new SelectDrawer(paint);
                break;
            case 1:
                drawer = new LineDrawer(paint);
                break;
            case 2:
                drawer = new PenDrawer(paint, false);
                break;
            case 3:
                drawer = new ShapeDrawer(paint);
                break;
            case 4:
                drawer = new EraseDrawer(paint);
                break;
            case 5:
                //text tool
                break;
            case 15:
                drawer = new PenDrawer(paint, true);
                break;
        }
    }

    public int getDrawType() {
        return drawType;
    }

    /**
     * 获取画布所有图形数据
     *
     * @return List<BaseShape> | null
     */
    public List<BaseShape> getAllPointList() {
        // Returns null rather than an empty list when there are no shapes; otherwise it returns
        // the live list itself.
        return allItems.size() > 0 ? allItems : null;
    }

    /**
     * 获取图形缓存数据。用于undo操作
     *
     * @return undoList
     */
    public List<BaseShape> getUndoDrawableLists() {
        return undoList;
    }

    /**
     * 获取回退的图数据缓存。用于redo操作
     *
     * @return List<BaseShape>
     */
    public List<BaseShape> getRedoDrawableList() {
        return redoList;
    }

    /**
     * 设置画布图形数据集
     *
     * @param baseShapes
     */
    public void setFabricViewData(CopyOnWriteArrayList<BaseShape> baseShapes) {
        // Only allItems is replaced. Undo and redo lists are left as they are, so onDraw sends the
        // listener nothing for this change.
        if (baseShapes != null && allItems != null) {
            allItems.clear();
            allItems.addAll(baseShapes);
            invalidate();
        }
    }

    /**
     * 替换现有Item对象的数据
     *
     * @param baseShape 替换的新对象
     */
    public void replaceItem(BaseShape baseShape) {
        if (allItems != null) {
            // Iterating a copy-on-write list walks a snapshot, so removing inside the loop is
            // allowed; only the first shape with the same id is removed.
            for (BaseShape shape : allItems) {
                if (shape.getId().equals(baseShape.getId())) {
                    allItems.remove(shape);
                    break;
                }
            }
            //判断是否showing
            if (baseShape.getIsShow()) {
                allItems.add(baseShape);
            }
            invalidate();
        }
    }

    /**
     * 清屏
     */
    public void clear() {
        // The flag is set before the lists are emptied so that the redraw below reports the clear.
        clearPending = true;
        undoList.clear();
        allItems.clear();
        redoLists.clear();
        redoList.clear();
        undoLists.clear();
        invalidate();
    }

    /**
     * Notified only from onDraw, never directly from touch handling or addText.
     */
    private DrawListener drawListener;

    public void setOnDrawListener(DrawListener drawListener){
        this.drawListener = drawListener;
    }
}
