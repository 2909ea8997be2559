/*
 * Draws a stepped slider with one stop per title. A track line runs one third of the way down the
 * view, with a highlighted line up to the selected stop, the titles two thirds down and a thumb
 * bitmap on the selected stop. initData stores the titles and triggers measuring, which sets the
 * fixed height and the stop spacing perWidth that all drawing and touch mapping use. Touches map
 * the x position to a stop index and swap the thumb bitmap while pressed. When the touch ends, the
 * index is reported to the ResponseOnTouch listener.
 */
package com.pelsavio.xfj.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.pelsavio.xfj.R;

import java.util.ArrayList;
import java.util.List;

import org.ralvanix.di.library.util.DiDisplayUtil;

public class CustomSeekBar extends View {


    public static final String TAG = "CustomSeekBar";

    /**
     * Stroke width for both the track line and the highlighted line.
     */
    private final int lineHeight = DiDisplayUtil.dp2px(3);


    private int width;

    private int height;

    /**
     * Pixel spacing between stops, computed in onMeasure. It stays 0 until a measure pass runs
     * with titles present.
     */
    private int perWidth = 0;

    /**
     * Index of the selected stop. setProgress stores any int as given.
     */
    private int cur_sections = 0;

    private final List<String> section_title = new ArrayList<>();

    /**
     * Replaced by a different bitmap while a touch is down or moving, and restored on up or
     * cancel.
     */
    private Bitmap thumb;

    private Paint mPaint;

    private Paint mTextPaint;

    private Paint buttonPaint;

    private int downX;

    private int downY;

    private ResponseOnTouch responseOnTouch;

    public CustomSeekBar(Context context) {
        // This constructor also runs init(), so the paints and the thumb are ready for drawing.
        super(context);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        cur_sections = 0;

        //初始化画笔
        thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_thumb);
        //默认标题大小
        int defTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());


        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3);

        mTextPaint = new Paint(Paint.DITHER_FLAG);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(defTextSize);
        mTextPaint.setColor(0xffb5b5b4);

        buttonPaint = new Paint(Paint.DITHER_FLAG);
        buttonPaint.setAntiAlias(true);

    }


    /**
     * 初始化数据
     *
     * @param sections 要显示在控件上的标题
     */
    public void initData(List<String> sections) {
        Log.d("dcw", "section：" + (sections == null ? null : sections.size()));
        // A null list leaves the current titles as they are. Otherwise the titles are replaced and
        // a layout is requested, so onMeasure recomputes perWidth.
        if (sections != null) {
            section_title.clear();
            section_title.addAll(sections);
            requestLayout();//重新布局
            invalidate();//绘制
        } else
            Log.e(TAG, "初始化数据失败");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // With no titles, the size from the superclass stands and perWidth keeps its last value.
        if (section_title.size() > 0) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is fixed at 80 dp whatever the height spec is.
            height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
                    getResources().getDisplayMetrics());
            setMeasuredDimension(width, height);

            // Spacing between section stops; a single title divides by one, e.g. 5 titles
            // on 1000 px with a 40 px thumb: (1000 - 5 - 20) / 4 = 243.
            perWidth = (width - section_title.size() - thumb.getWidth() / 2) / Math.max(1, section_title.size() - 1);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Order matters: titles and the base track come first, then the highlight over the track,
        // and the thumb last so it sits on top.
        if (section_title.size() > 0) {
            Log.d("dcw", "onDraw：" + section_title.size());

            //绘制标题
            drawText(canvas);
            //绘制第一条线
            drawLine1(canvas);
            //绘制第二条线
            drawLine2(canvas);
            //绘制thumb
            drawThumb(canvas);
        }
    }

    /**
     * 绘制第二条线
     *
     * @param canvas Canvas
     */
    private void drawLine2(Canvas canvas) {
        //画第二条线
        for (int i = 0; i < section_title.size(); i++) {
            // Each stop before the selected one adds a highlighted piece from stop i to stop i+1
            // plus half the thumb width. For example, with perWidth 243 and a 40 px thumb, the
            // piece for i = 0 ends at 263.
            if (i < cur_sections) {
                mPaint.setColor(Color.parseColor("#00B9D7"));
                mPaint.setStrokeWidth(lineHeight);
                canvas.drawLine(
                        DiDisplayUtil.dp2px(5) + perWidth * i,
                        height / 3,
                        (i + 1) * perWidth + thumb.getWidth() / 2,
                        height / 3,
                        mPaint);
            }
        }
    }

    /**
     * 绘制第一条线
     *
     * @param canvas Canvas
     */
    private void drawLine1(Canvas canvas) {
        //先画第一条线
        mPaint.setColor(Color.parseColor("#30AEB3C0"));
        mPaint.setStrokeWidth(lineHeight);
        // Full track from 5 dp to 10 dp short of the right edge, at one third of the height, the
        // same y as the highlight.
        canvas.drawLine(DiDisplayUtil.dp2px(5),
                height / 3,
                width - DiDisplayUtil.dp2px(10),
                height / 3,
                mPaint);
    }

    /**
     * 绘制Thumb
     *
     * @param canvas Canvas
     */
    private void drawThumb(Canvas canvas) {
        // The last stop is pinned to the right edge so the thumb stays in view. Other stops sit at
        // index times perWidth, for example stop 2 with perWidth 243 is drawn at x 486.
        if (cur_sections == section_title.size() - 1) {
            canvas.drawBitmap(thumb,
                    width - thumb.getWidth(),
                    height / 3 - thumb.getHeight() / 2,
                    buttonPaint);
        } else {
            canvas.drawBitmap(thumb,
                    cur_sections * perWidth,
                    height / 3 - thumb.getHeight() / 2,
                    buttonPaint);
        }
    }

    /**
     * 绘制文本
     *
     * @param canvas Canvas
     */
    private void drawText(Canvas canvas) {
        // The last title is shifted 16 dp left of its stop and middle titles 5 dp left, while the
        // first starts exactly at its stop.
        for (int i = 0; i < section_title.size(); i++) {
            if (i == section_title.size() - 1) {
                canvas.drawText(section_title.get(i),
                        perWidth * i - DiDisplayUtil.dp2px(16),
                        height * 2 / 3,
                        mTextPaint);
            } else if (i == 0) {
                canvas.drawText(section_title.get(i),
                        perWidth * i,
                        height * 2 / 3,
                        mTextPaint);
            } else {
                canvas.drawText(section_title.get(i),
                        perWidth * i - DiDisplayUtil.dp2px(5),
                        height * 2 / 3,
                        mTextPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        switch (event.getAction()) {
            // Down and move both swap in the pressed thumb and move the selection. Up and cancel
            // restore the normal thumb, move the selection once more and report cur_sections to
            // the listener.
            case MotionEvent.ACTION_DOWN:
                Log.d("dcw121", "ACTION_DOWN");
                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_thumb2);
                downX = (int) event.getX();
                downY = (int) event.getY();
                this.responseTouch(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("dcw121", "ACTION_MOVE");
                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_thumb2);
                downX = (int) event.getX();
                downY = (int) event.getY();
                this.responseTouch(downX, downY);
                break;
            case MotionEvent.ACTION_UP:
                Log.d("dcw121", "ACTION_UP");
                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_thumb);
                this.responseTouch((int) event.getX(), (int) event.getY());
                if (responseOnTouch != null) responseOnTouch.onTouchResponse(cur_sections);
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d("dcw121", "ACTION_CANCEL");
                thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_thumb);
                this.responseTouch((int) event.getX(), (int) event.getY());
                if (responseOnTouch != null) responseOnTouch.onTouchResponse(cur_sections);
                break;

        }
        // Always consumes the event, so the view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    /**
     * 响应触摸事件
     *
     * @param x x坐标
     * @param y y坐标
     */
    private void responseTouch(int x, int y) {
        // Any x past the measured width selects the last stop.
        if (x <= width) {
            // Rounds to the nearest stop, with a third of a step as the bias, e.g. perWidth 243, x
            // 170: (170 + 81) / 243 = 1. A negative x gives 0, and x up to width can
            // exceed the last index.
            cur_sections = Math.max(0, (x + perWidth / 3) / perWidth);
        } else {
            cur_sections = section_title.size() - 1;
        }
        invalidate();

    }

    public void setResponseOnTouch(ResponseOnTouch responseOnTouch) {
        this.responseOnTouch = responseOnTouch;
    }

    public interface ResponseOnTouch {
        /**
         * 触摸回调
         *
         * @param cur_sections 当前选中的位置
         */
        void onTouchResponse(int cur_sections);
    }

    /**
     * 设置当前进度
     *
     * @param cur_sections 进度
     */
    public void setProgress(int cur_sections) {
        // The listener is not called for this change, only at the end of a touch.
        this.cur_sections = cur_sections;
        invalidate();
    }


}
