/*
 * SetInfo stores the values, labels and size, then asks for layout and a redraw. onMeasure uses
 * that size. onDraw derives a grid step from the largest value, draws the line and rebuilds
 * points, with a hit square per value. onTouchEvent tests those squares and stores the hit in
 * selected, which the next onDraw labels, so points always reflect the last draw.
 */
package com.talmevan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.ralvelix.shop.R;
import com.talmevan.bean.PointBean;
import com.talmevan.fragment.AccountFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Line chart of the dashboard. The values are amounts as text, oldest first; they are divided by
 * AccountFragment.scale and labelled with AccountFragment.unit. Null values draw the empty axes.
 * Touching a point shows its value.
 */
public class ChartView extends View {
	private String[] values;
	private String[] xLabels;
	private int width;
	private int height;
	private float density;
	private List<PointBean> points = new ArrayList<PointBean>();
	private PointBean selected;
	private Paint axisPaint, linePaint, pointPaint, textPaint, valuePaint;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		axisPaint.setColor(Color.parseColor("#CCCCCC"));
		axisPaint.setStrokeWidth(1 * density);
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.parseColor("#FF5816"));
		linePaint.setStrokeWidth(2 * density);
		pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pointPaint.setColor(Color.parseColor("#FF5816"));
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.parseColor("#666666"));
		textPaint.setTextSize(10 * density);
		valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setColor(Color.parseColor("#FF5816"));
		valuePaint.setTextSize(12 * density);
	}

	/**
	 * The width is the display's full width, not the parent's; clearing selected drops a value
	 * label that belonged to the old data.
	 */
	public void SetInfo(String[] values, Display display, String[] xLabels) {
		this.values = values;
		this.xLabels = xLabels;
		this.width = display.getWidth();
		this.height = getResources().getDimensionPixelSize(R.dimen.chart_height);
		selected = null;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before SetInfo both sizes are 0, and the view takes its size from the specs instead.
		setMeasuredDimension(width > 0 ? width : getDefaultSize(0, widthMeasureSpec),
				height > 0 ? height : getDefaultSize(0, heightMeasureSpec));
	}

	/** The value of a point in chart units; text that is no number counts as 0. */
	private double scaled(String value) {
		// A scale of 0 or below counts as 1, so the division never divides by zero.
		int scale = AccountFragment.scale > 0 ? AccountFragment.scale : 1;
		try {
			return Double.parseDouble(value) / scale;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = 44 * density, right = getWidth() - 16 * density;
		float top = 24 * density, bottom = getHeight() - 24 * density;
		String unit = AccountFragment.unit == null ? "" : AccountFragment.unit;
		canvas.drawText(unit, 4 * density, 14 * density, textPaint);

		double max = 0;
		int n = values == null ? 0 : values.length;
		for (int i = 0; i < n; i++) {
			max = Math.max(max, scaled(values[i]));
		}
		// Four grid steps of a round size (1, 2, 5, 10, 20 ...) that cover the largest value.
		double step = 1;
		// For a largest value of 37 the loop goes 1, 2, 5, 10 and stops, since 40 is not below 37,
		// so the labels read 0, 10, 20, 30, 40; when no value is above 0, the step stays 1.
		while (step * 4 < max) {
			step *= String.valueOf((long) step).startsWith("2") ? 2.5 : 2;
		}
		for (int i = 0; i <= 4; i++) {
			float y = bottom - (bottom - top) * i / 4;
			canvas.drawLine(left, y, right, y, axisPaint);
			canvas.drawText(String.valueOf((long) (step * i)), 2 * density, y + 4 * density, textPaint);
		}
		canvas.drawLine(left, top, left, bottom, axisPaint);

		points.clear();
		float lastX = 0, lastY = 0;
		float labelWidth = textPaint.measureText("0000-00") + 4 * density;
		// Labels only every few points so that labels of seven characters' width do not overlap:
		// 30 points, 60-pixel labels and a 300-pixel plot give ceil(1800/300) = 6, labelling
		// points 0, 6, 12 and so on.
		int every = n == 0 ? 1 : Math.max(1, (int) Math.ceil(n * labelWidth / (right - left)));
		for (int i = 0; i < n; i++) {
			// A single point sits in the middle; otherwise the first sits at left and the last at
			// right, evenly spaced between.
			float x = n == 1 ? (left + right) / 2 : left + (right - left) * i / (n - 1);
			// The value's share of the top grid value, four steps, sets the height, so with step
			// 10 a value of 20 lands halfway up.
			float y = (float) (bottom - (bottom - top) * scaled(values[i]) / (step * 4));
			if (i > 0) {
				canvas.drawLine(lastX, lastY, x, y, linePaint);
			}
			canvas.drawCircle(x, y, 3 * density, pointPaint);
			PointBean point = new PointBean();
			point.x = x;
			point.dushu = values[i];
			// A 24 dp square around the point is the touch target.
			point.rectF = new RectF(x - 12 * density, y - 12 * density, x + 12 * density, y + 12 * density);
			points.add(point);
			lastX = x;
			lastY = y;
			String label = xLabels != null && i < xLabels.length && xLabels[i] != null ? xLabels[i] : "";
			// Labels longer than seven characters keep their last five, so a yyyy-MM-dd label
			// shows MM-dd.
			if (label.length() > 7) {
				label = label.substring(label.length() - 5);
			}
			if (i % every == 0 && label.length() > 0) {
				float w = textPaint.measureText(label);
				canvas.drawText(label, x - w / 2, bottom + 14 * density, textPaint);
			}
		}
		if (selected != null) {
			float w = valuePaint.measureText(selected.dushu);
			// The value label is centred on the point but clamped between the plot's left edge and
			// right minus its width.
			float x = Math.min(Math.max(selected.x - w / 2, left), right - w);
			canvas.drawText(selected.dushu, x, selected.rectF.top, valuePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			selected = null;
			// The loop does not stop at the first hit, so where squares overlap the later point
			// wins; a tap away from every point clears the label.
			for (PointBean point : points) {
				if (point.rectF.contains(event.getX(), event.getY())) {
					selected = point;
				}
			}
			invalidate();
			// Consuming the down event keeps the rest of the gesture coming to this view.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
