/*
 * Image view that tints its drawable with a color list chosen by the view's current drawable
 * state. The list comes from the styleable attributes or from setColorFilter(ColorStateList).
 * drawableStateChanged reapplies it whenever the state changes, for example on press.
 */
package com.free.vpn.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.free.vpn.R;

public class TintableImageView extends AppCompatImageView {

  private ColorStateList tint;

  public TintableImageView(Context context) {
    // This constructor reads no attributes, so tint stays null and no state tint applies until
    // setColorFilter(ColorStateList) is called.
    super(context);
  }

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs, defStyleAttr);
  }

  private void init(Context context, AttributeSet attrs, int defStyleAttr) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);
    // Index 0 is the first attribute of the TintableImageView styleable; if that attribute is
    // unset, tint is null.
    tint = a.getColorStateList(0);
    a.recycle();
  }

  private void applyTint() {
    // 0 is the fallback color used when no entry in the list matches the current state.
    setColorFilter(tint.getColorForState(getDrawableState(), 0));
  }

  @Override protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only a stateful list is reapplied here, since a stateless one gives the same color in every
    // state.
    if (tint != null && tint.isStateful()) {
      applyTint();
    }
  }

  public void setColorFilter(ColorStateList tint) {
    this.tint = tint;
    super.setColorFilter(tint.getColorForState(getDrawableState(), 0));

  }
}
