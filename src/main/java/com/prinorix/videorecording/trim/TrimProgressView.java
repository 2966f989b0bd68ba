/*
 * Builds a video trim bar: an inflated layout holds a strip of frame images with left, middle and
 * right overlay layers, and three thumbs drawn on the canvas sit on top of it, a min and a max
 * range thumb plus a playhead. The thumbs are created once, in the first global layout callback,
 * and dispatchDraw, the setters and touch handling rely on them. A drag or setter moves a thumb
 * through translateXTo, which enforces order and a minimum gap, and an accepted range move runs
 * invalidateLocalStatements to resize the overlays, recompute minValue and maxValue and notify the
 * listener. Values are in units of maxTotalValue; thumb positions are pixels measured from the
 * left padding edge.
 */
package com.prinorix.videorecording.trim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prinorix.R;

import java.util.List;

public class TrimProgressView extends FrameLayout
{
  public static final int DEFAULT_MAX = 100;
  public static final int DEFAULT_MIN = 0;
  /**
   * Thumb grabbed on ACTION_DOWN, or null when no drag is in progress; cleared on ACTION_UP and
   * ACTION_CANCEL.
   */
  private Thumb touchedThumb;
  private Thumb minThumb, maxThumb;
  private View rootView;
  /**
   * Scale for all values; every value-to-pixel conversion divides by it, so it must not be zero.
   */
  private int maxTotalValue = DEFAULT_MAX;
  private OnTrimSeekListener seekListener;
  /**
   * Last values in maxTotalValue units; invalidateLocalStatements overwrites both after any
   * accepted min or max move.
   */
  private int maxValue = DEFAULT_MIN, minValue = DEFAULT_MIN;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Pixel thickness of the cut lines above and below the frames, and how far the thumbs reach past
   * the root view.
   */
  private static final int LINE_HEIGHT = 15;
  /**
   * Applied on all four sides by init; thumb positions are offset by it when drawing and when
   * handling touches.
   */
  private int padding = 32;
  private int minAllowedValue = 0;
  /**
   * minAllowedValue in pixels: the min and max thumbs must stay more than this many pixels apart.
   */
  private int minAllowedValueInView = 0;
  private Thumb middleThumb;
  private View leftView, rightView, bottomView, middleView;
  private LinearLayout weightLayout;
  private View trimLayoutView;

  public TrimProgressView(final Context context)
  {
    super(context);
    init();
  }

  public TrimProgressView(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }

  public TrimProgressView(final Context context, final AttributeSet attrs, final int defStyle)
  {
    super(context, attrs, defStyle);
    init();
  }

  private void init()
  {
    setWillNotDraw(false);
    final LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    rootView = layoutInflater.inflate(R.layout.view_trim_progress, null);
    addView(rootView);
    bottomView = rootView.findViewById(R.id.bottom_layer);
    rightView = rootView.findViewById(R.id.right_layer);
    leftView = rootView.findViewById(R.id.left_layer);
    middleView = rootView.findViewById(R.id.middle_layer);
    weightLayout = rootView.findViewById(R.id.weight_layout);
    trimLayoutView = rootView.findViewById(R.id.trim_layout);

    setPadding(padding, padding, padding, padding);
    // The max thumb starts at bottomView's width, which is only known after layout; removing the
    // listener first makes this run once.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout()
      {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        minThumb = new Thumb(ThumbType.MIN, 0, R.drawable.trim_min_normal, R.drawable.trim_min_pressed, R.drawable.trim_min_normal);
        middleThumb = new Thumb(ThumbType.MIDDLE, 0, R.drawable.play_trim, R.drawable.play_trim, R.drawable.play_trim);
        maxThumb = new Thumb(ThumbType.MAX, bottomView.getWidth(), R.drawable.trim_max_normal, R.drawable.trim_max_pressed, R.drawable.trim_max_normal);

        middleThumb.setState(ThumbState.HIDDEN);
      }
    });
  }

  /**
   * Recomputes the pixel gap for the new scale, then setMaxValue(0) puts the max thumb at the end
   * of the range. Example: total 1000, minAllowedValue 100, width 600 gives a 60 px gap. Throws if
   * the view has no width yet.
   */
  public void setTotalMaxValue(final int totalMaxValue)
  {
    this.maxTotalValue = totalMaxValue;
    float ratio = (float) minAllowedValue / maxTotalValue;
    minAllowedValueInView = (int) (getWidth() * ratio);
    setMaxValue(0);
  }

  /**
   * Set the listening of the thumbs movement
   *
   * @param listener receives the thumb movements and touch state
   */
  public void setTrimSeekListener(final OnTrimSeekListener listener)
  {
    this.seekListener = listener;
  }

  /**
   * Set the seek bar maximum value
   *
   * @param maxValue distance of the maximum thumb from the total maximum value
   */
  public void setMaxValue(int maxValue)
  {
    if (getWidth() == 0)
      throw new IllegalStateException("view does not have size yet");
    // The argument counts back from the end. Example: total 100, argument 20, width 664, padding
    // 32 gives maxValue 80 and newX 600 * 0.8 = 480. If the move is accepted,
    // invalidateLocalStatements then recomputes maxValue from the overlay weights.
    this.maxValue = maxTotalValue - maxValue;
    float ratio = (float) this.maxValue / maxTotalValue;
    // This uses getWidth() - 2 * padding, the same MAX bound as in translateXTo.
    int newX = (int) ((getWidth() - (padding * 2)) * ratio);
    maxThumb.translateXTo(newX, false);
  }

  /**
   * Set the seek bar minimum value
   *
   * @param minValue value between 0 and the total maximum value
   */
  public void setMinValue(int minValue)
  {
    if (getWidth() == 0)
      throw new IllegalStateException("view does not have size yet");
    this.minValue = minValue;
    float ratio = (float) this.minValue / maxTotalValue;

    // Scales into bottomView's width: total 100, minValue 25 and a 600 px bottom view give x 150.
    // If translateXTo rejects the position, the thumb stays where it was while minValue keeps the
    // passed value.
    int newX = (int) (bottomView.getWidth() * ratio);
    minThumb.translateXTo(newX, false);
  }

  /**
   * Get current value which the minimum thumb represents
   *
   * @return the current value
   */
  public int getMinValue()
  {
    return minValue;
  }

  /**
   * Get current value which the maximum thumb represents
   *
   * @return the current value
   */
  public int getMaxValue()
  {
    return maxValue;
  }

  /**
   * Converts to pixels with the current total and width but moves no thumb; the gap only
   * constrains later moves. setTotalMaxValue recomputes it, so calling order does not lose the
   * setting.
   */
  public void setMinAllowedValue(int minAllowedValue)
  {
    this.minAllowedValue = minAllowedValue;
    float ratio = (float) minAllowedValue / maxTotalValue;
    minAllowedValueInView = (int) (getWidth() * ratio);
  }

  /**
   * Each frame gets weight 1 against a weight sum equal to the list size, so the frames split the
   * width equally; earlier frames are removed first, and an empty list leaves the strip blank.
   */
  public void addVideoFrames(final List<Bitmap> videoFrames)
  {
    weightLayout.removeAllViews();
    weightLayout.setWeightSum((float) videoFrames.size());
    for (Bitmap bitmap : videoFrames)
    {
      ImageView imageView = new ImageView(getContext());
      imageView.setImageBitmap(bitmap);
      imageView.setScaleType(ImageView.ScaleType.FIT_XY);
      imageView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
      weightLayout.addView(imageView);
    }
    trimLayoutView.setBackground(getResources().getDrawable(R.drawable.trim_bg_normal));
  }

  @Override
  protected void dispatchDraw(final Canvas canvas)
  {
    // Children are drawn first so the playhead, cut lines and range thumbs all appear over the
    // frames; the range thumbs are drawn last so they cover the ends of the lines.
    super.dispatchDraw(canvas);
    if (isInEditMode())
      return;
    linePaint.setColor(getResources().getColor(R.color.trim_cut_line_normal));
    linePaint.setStyle(Paint.Style.FILL);

    middleThumb.draw(canvas, paint);

    int paddingBottom = trimLayoutView.getPaddingBottom();
    // Both lines span from the min thumb to the max thumb, shifted by padding into view
    // coordinates and moved by the trim layout's bottom padding.
    Rect topLine = new Rect(minThumb.getX() + padding, rootView.getTop() - LINE_HEIGHT + paddingBottom, maxThumb.getX() + padding, rootView.getTop() + paddingBottom);
    Rect bottomLine = new Rect(minThumb.getX() + padding, rootView.getBottom() - paddingBottom, maxThumb.getX() + padding, rootView.getBottom() + LINE_HEIGHT - paddingBottom);

    canvas.drawRect(topLine, linePaint);
    canvas.drawRect(bottomLine, linePaint);

    minThumb.draw(canvas, paint);
    maxThumb.draw(canvas, paint);
  }

  /**
   * While playing, the range thumbs use their disabled drawable and cannot be grabbed, since
   * isTouched rejects DISABLED, and the playhead becomes visible; leaving play mode reverses this.
   */
  public void playMode(boolean playing)
  {
    if (playing)
    {
      middleThumb.setState(ThumbState.NORMAL);
      minThumb.setState(ThumbState.DISABLED);
      maxThumb.setState(ThumbState.DISABLED);
      trimLayoutView.setBackground(getResources().getDrawable(R.drawable.trim_bg_play));
      rightView.setBackground(new ColorDrawable(getResources().getColor(R.color.trim_overlay_play)));
      leftView.setBackground(new ColorDrawable(getResources().getColor(R.color.trim_overlay_play)));

    }
    else
    {
      middleThumb.setState(ThumbState.HIDDEN);
      minThumb.setState(ThumbState.NORMAL);
      maxThumb.setState(ThumbState.NORMAL);
      trimLayoutView.setBackground(getResources().getDrawable(R.drawable.trim_bg_normal));
      rightView.setBackground(new ColorDrawable(getResources().getColor(R.color.trim_overlay_normal)));
      leftView.setBackground(new ColorDrawable(getResources().getColor(R.color.trim_overlay_normal)));
    }
    invalidate();

  }

  public void setMiddle(int value)
  {
    // The playhead never reaches invalidateLocalStatements, so moving it changes no trim value and
    // calls no listener.
    float ratio = (float) value / maxTotalValue;
    // The playhead scales into the padded width. translateXTo only accepts positions between the
    // min and max thumbs.
    int newX = (int) ((getWidth() - (padding * 2)) * ratio);

    middleThumb.translateXTo(newX, false);
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    int action = event.getAction();
    // Actions outside the four cases, such as pointer actions, fall through to return true.
    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
        int downX = (int) event.getX();
        int downY = (int) event.getY();
        // Only the min and max thumbs can be grabbed, and the min thumb wins when both hit areas
        // overlap. Touches that miss both are passed to the superclass. The hit areas are in
        // thumb coordinates, so the padding is subtracted from the touch x.
        touchedThumb = getTouchedThumb(downX - padding, downY);
        if (touchedThumb == null)
        {
          return super.onTouchEvent(event);
        }

        touchedThumb.setState(ThumbState.PRESSED);
        invalidate();
        if (seekListener != null)
          seekListener.onIsTouched(true);
        // Returning true from ACTION_DOWN claims the gesture so that the following moves and the
        // release reach this view.
        break;

      case MotionEvent.ACTION_MOVE:

        if (touchedThumb == null)
          return super.onTouchEvent(event);
        else
        {
          // The padding is subtracted from the touch x to convert it to thumb coordinates.
          touchedThumb.translateXTo((int) event.getX() - padding, true);
        }
        invalidate();
        break;
      case MotionEvent.ACTION_UP:
        if (touchedThumb == null)
        {
          return super.onTouchEvent(event);
        }

        touchedThumb.setState(ThumbState.NORMAL);
        touchedThumb = null;
        invalidate();
        if (seekListener != null)
          seekListener.onIsTouched(false);
        break;
      // Unlike ACTION_UP, no invalidate is requested here, so the pressed drawable can stay on
      // screen until the next redraw.
      case MotionEvent.ACTION_CANCEL:
        if (touchedThumb != null)
          touchedThumb.setState(ThumbState.NORMAL);
        touchedThumb = null;
        if (seekListener != null)
          seekListener.onIsTouched(false);
        break;
    }
    return true;
  }

  private Thumb getTouchedThumb(int x, int y)
  {
    if (minThumb.isTouched(x, y))
      return minThumb;
    else if (maxThumb.isTouched(x, y))
      return maxThumb;
    else
      return null;
  }

  /**
   * Recomputes the overlay weights from the thumb positions, reports the moved thumb
   * and updates the current min and max values.
   */
  private void invalidateLocalStatements(ThumbType thumbType, final boolean fromUser)
  {
    // Weights are fractions of bottomView's width. Example: width 600, min x 150, max x 480 gives
    // left 0.25, right 0.2, middle 0.55, and with total 100, newMin 25 and newMax 80.
    float leftWeight, rightWeight, midWeight;
    if (minThumb.getX() == 0)
    {
      leftWeight = 0;
    }
    else
    {
      leftWeight = (float) minThumb.getX() / bottomView.getWidth();
    }

    if (maxThumb.getX() == 0)
    {
      rightWeight = 0;
    }
    else
    {
      rightWeight = (float) (bottomView.getWidth() - maxThumb.getX()) / bottomView.getWidth();
    }
    midWeight = 1 - leftWeight - rightWeight;

    // The max thumb may sit past bottomView's width. At x 620 on a width of 600, right is about
    // -0.033, middle has already absorbed the negative part, and the clamp makes the layout weight
    // and newMax use 0, so newMax equals the total.
    rightWeight = rightWeight < 0 ? 0 : rightWeight;

    leftView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, leftWeight));
    middleView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, midWeight));
    rightView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, rightWeight));

    int newMin = (int) (maxTotalValue * leftWeight);
    int newMax = maxTotalValue - (int) (maxTotalValue * rightWeight);
    // Only the moved thumb's value is reported, but both fields are refreshed below.
    if (seekListener != null)
    {
      if (thumbType == ThumbType.MIN)
      {
        seekListener.onMinThumbMove(newMin, fromUser);
      }
      else if (thumbType == ThumbType.MAX)
      {
        seekListener.onMaxThumbMove(newMax, fromUser);
      }
    }
    minValue = newMin;
    maxValue = newMax;

  }

  enum ThumbState
  {
    NORMAL,
    PRESSED,
    DISABLED,
    HIDDEN
  }

  enum ThumbType
  {
    MIN,
    MIDDLE,
    MAX
  }

  /**
   * One draggable marker: a pixel position in padded coordinates, a state that picks one of three
   * drawables, and a type that selects its movement and drawing rules.
   */
  private class Thumb
  {
    private int xPos;

    private NinePatchDrawable thumbBitmapNormal,
      thumbBitmapPressed,
      thumbBitmapDisabled;

    private int paddingX;
    private ThumbState state;
    private final ThumbType type;

    Thumb(final ThumbType type, final int xPosition, int normalThumbBitmap, int pressedThumbBitmap, int disabledThumbBitmap)
    {
      this.xPos = xPosition;
      this.thumbBitmapNormal = (NinePatchDrawable) getResources().getDrawable(normalThumbBitmap);
      this.thumbBitmapPressed = (NinePatchDrawable) getResources().getDrawable(pressedThumbBitmap);
      this.thumbBitmapDisabled = (NinePatchDrawable) getResources().getDrawable(disabledThumbBitmap);
      if (type != ThumbType.MIDDLE)
        this.paddingX = padding;
      else
        this.paddingX = padding;

      state = ThumbState.NORMAL;
      this.type = type;
    }

    /**
     * Moves that break the rules are ignored and the thumb stays put. MIN needs 0 <= x < max x;
     * MAX needs min x < x <= width - 2 * padding; both also need a gap strictly greater than
     * minAllowedValueInView. With a 60 px gap and min at 100, max must be above 160.
     */
    void translateXTo(int x, boolean fromUser)
    {
      boolean valid = false;

      if (type == ThumbType.MIN)
      {
        int maxDiff = maxThumb.getX() - x;
        if (x >= 0 && x < maxThumb.getX() && maxDiff > minAllowedValueInView)
        {
          this.xPos = x;
          valid = true;
        }

      }
      else if (type == ThumbType.MIDDLE)
      {
        // the middle thumb only moves, it never updates the trim values
        if (x >= minThumb.getX() && x <= maxThumb.getX())
        {
          this.xPos = x;
          valid = false;
        }
      }
      else if (type == ThumbType.MAX)
      {
        int minDiff = x - minThumb.getX();
        if (x <= (getWidth() - (padding * 2)) && x > minThumb.getX() && minDiff > minAllowedValueInView)
        {
          this.xPos = x;
          valid = true;
        }
      }
      if (valid)
        invalidateLocalStatements(type, fromUser);
    }

    public void draw(Canvas canvas, final Paint paint)
    {
      if (state == ThumbState.HIDDEN)
        return;

      // getThumbBitmap has no drawable for HIDDEN, so this also covers any state without one.
      final NinePatchDrawable currentBitmap = getThumbBitmap();
      if (currentBitmap == null)
        return;
      if (type == ThumbType.MIDDLE)
      {
        currentBitmap.setBounds(getThumbRect());
        currentBitmap.draw(canvas);
      }

      else
      {
        currentBitmap.setBounds(getThumbRect());
        currentBitmap.draw(canvas);
      }
    }

    /**
     * The hit box is the thumb x plus or minus paddingX + 20 across the full view height: with
     * padding 32 and x 100 it spans 48 to 152. x is in thumb coordinates and y in view
     * coordinates.
     */
    boolean isTouched(int x, int y)
    {
      if (state == ThumbState.HIDDEN || state == ThumbState.DISABLED)
        return false;
      Rect touchRect = new Rect(xPos - paddingX - 20, 0, xPos + paddingX + 20, getHeight());
      return touchRect.contains(x, y);
    }

    /**
     * Each drawable is 2 * paddingX wide around xPos + padding. MIN shifts right and MAX shifts
     * left by the trim layout's bottom padding. With padding 32, xPos 0 and bottom padding 4, MIN
     * spans 4 to 68.
     */
    private Rect getThumbRect()
    {
      int paddingBottom = trimLayoutView.getPaddingBottom();
      if (type == ThumbType.MIN)
        return new Rect(xPos - paddingX + padding + paddingBottom, rootView.getTop() - LINE_HEIGHT + paddingBottom, xPos + paddingX + padding + paddingBottom, rootView.getBottom() + LINE_HEIGHT - paddingBottom);
      else if (type == ThumbType.MAX)
        return new Rect(xPos - paddingX + padding - paddingBottom, rootView.getTop() - LINE_HEIGHT + paddingBottom, xPos + paddingX + padding - paddingBottom, rootView.getBottom() + LINE_HEIGHT - paddingBottom);
      else
        return new Rect(xPos - paddingX + padding, rootView.getTop() - LINE_HEIGHT + paddingBottom, xPos + paddingX + padding, rootView.getBottom() + LINE_HEIGHT - paddingBottom);
    }

    private NinePatchDrawable getThumbBitmap()
    {
      switch (state)
      {
        case NORMAL:
          return thumbBitmapNormal;
        case PRESSED:
          return thumbBitmapPressed;
        case DISABLED:
          return thumbBitmapDisabled;
        default:
          return null;
      }
    }

    public void setState(ThumbState state)
    {
      this.state = state;
    }

    public int getX()
    {
      return xPos;
    }
  }

  /**
   * This interface is a listener to the movements of {@link #minThumb} and the {@link #maxThumb}
   */
  public interface OnTrimSeekListener
  {
    /**
     * Values are in maxTotalValue units, not pixels; fromUser is true only for drags and false for
     * setter-driven moves.
     */
    void onMinThumbMove(final int newMinPos, boolean fromUser);

    void onMaxThumbMove(final int newMaxPos, boolean fromUser);

    /**
     * True when a range thumb is grabbed, false on release or cancel.
     */
    void onIsTouched(boolean isTouched);
  }
}
