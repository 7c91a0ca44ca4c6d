package android.support.v7.d.a;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RestrictTo;
import android.support.v4.content.res.TypedArrayUtils;
import android.util.AttributeSet;
import android.util.StateSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Selects among child drawables by matching the current state against the state set stored for
 * each child.
 */
@RestrictTo
class d
  extends b
{
  private d.a a_4;
  private boolean b;
  
  @Override
  b.b_2 c()
  {
    return b();
  }
  
  d()
  {
    this(null, null);
  }
  
  @Override
  protected boolean onStateChange(int[] stateSet)
  {
    boolean changed = super.onStateChange(stateSet);
    int index = a_4.b(stateSet);
    int selected = index;
    // fall back to the wildcard item when no state set matches
    if (index < 0) {
      selected = a_4.b(StateSet.WILD_CARD);
    }
    // a(selected) is called before the || so it runs even when the superclass already reported a
    // change; swapping the operands would skip it.
    return (a(selected)) || (changed);
  }
  
  public void b(Context context, Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    TypedArray array = TypedArrayUtils.obtainAttributes(resources, theme, attrs, android.support.v7.a.a.j.StateListDrawable);
    setVisible(array.getBoolean(android.support.v7.a.a.j.StateListDrawable_android_visible, true), true);
    a(array);
    a(resources);
    // Recycled before the child parse, which obtains its own arrays.
    array.recycle();
    a(context, resources, parser, attrs, theme);
    // Selects a child now that the items are in place.
    onStateChange(getState());
  }
  
  private void a(TypedArray array)
  {
    d.a state = this.a_4;
    // Changing configurations are only read on API 21 and later.
    if (Build.VERSION.SDK_INT >= 21) {
      state.f |= array.getChangingConfigurations();
    }
    // Each attribute falls back to the current state value when absent.
    state.k = array.getBoolean(android.support.v7.a.a.j.StateListDrawable_android_variablePadding, state.k);
    state.n = array.getBoolean(android.support.v7.a.a.j.StateListDrawable_android_constantSize, state.n);
    state.C = array.getInt(android.support.v7.a.a.j.StateListDrawable_android_enterFadeDuration, state.C);
    state.D = array.getInt(android.support.v7.a.a.j.StateListDrawable_android_exitFadeDuration, state.D);
    state.z = array.getBoolean(android.support.v7.a.a.j.StateListDrawable_android_dither, state.z);
  }
  
  private void a(Context context, Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    d.a state = this.a_4;
    // Direct children of the root sit one level below it; deeper tags are skipped.
    int innerDepth = parser.getDepth() + 1;
    for (;;)
    {
      int type = parser.next();
      // 1 is END_DOCUMENT, 3 END_TAG, 2 START_TAG and 4 TEXT.
      if (type == 1) {
        return;
      }
      int depth = parser.getDepth();
      if ((depth < innerDepth) && (type == 3)) {
        break;
      }
      if ((type != 2) || (depth > innerDepth) || (!parser.getName().equals("item"))) {
        continue;
      }
      TypedArray array = TypedArrayUtils.obtainAttributes(resources, theme, attrs, android.support.v7.a.a.j.StateListDrawableItem);
      Drawable drawable = null;
      int resourceId = array.getResourceId(android.support.v7.a.a.j.StateListDrawableItem_android_drawable, -1);
      // The -1 default means the attribute is absent, so no drawable is loaded.
      if (resourceId > 0) {
        drawable = android.support.v7.c.a.a.b(context, resourceId);
      }
      array.recycle();
      int[] stateSet = a(attrs);
      if (drawable == null)
      {
        // without a drawable attribute the item must contain a drawable child tag
        int childType;
        do
        {
          // Skips text between the item tag and its child.
          childType = parser.next();
        } while (childType == 4);
        if (childType != 2) {
          throw new XmlPullParserException(parser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or child tag defining a drawable");
        }
        if (Build.VERSION.SDK_INT >= 21) {
          drawable = Drawable.createFromXmlInner(resources, parser, attrs, theme);
        } else {
          drawable = Drawable.createFromXmlInner(resources, parser, attrs);
        }
      }
      state.a(stateSet, drawable);
    }
  }
  
  /**
   * Builds an item's state set from its attributes, skipping id, drawable and attributes without a
   * resource id. For state_pressed="true" state_enabled="false" it yields {pressed, -enabled},
   * trimmed to the two used slots.
   */
  int[] a(AttributeSet attrs)
  {
    int count = attrs.getAttributeCount();
    int[] states = new int[count];
    int size = 0;
    for (int index = 0; index < count; index++)
    {
      int stateId = attrs.getAttributeNameResource(index);
      if ((stateId != 0) && (stateId != android.R.attr.id) && (stateId != android.R.attr.drawable))
      {
        int nextSize = size + 1;
        // states set to false are stored negated
        if (!attrs.getAttributeBooleanValue(index, false)) {
          stateId = -stateId;
        }
        states[size] = stateId;
        size = nextSize;
      }
    }
    return StateSet.trimStateSet(states, size);
  }
  
  @Override
  public Drawable mutate()
  {
    // Mutates at most once, and only when the superclass mutate returns this; the state sets are
    // then deep-copied so later edits stay out of the shared state.
    if ((!b) && (super.mutate() == this))
    {
      a_4.a();
      b = true;
    }
    return this;
  }
  
  d.a b()
  {
    return new d.a(a_4, this, null);
  }
  
  @Override
  public void applyTheme(Resources.Theme theme)
  {
    super.applyTheme(theme);
    onStateChange(getState());
  }
  
  @Override
  protected void a(b.b_2 state)
  {
    super.a(state);
    // Only a d.a state updates a_4; any other state leaves the previous one in place.
    if ((state instanceof d.a)) {
      a_4 = ((d.a)state);
    }
  }
  
  d(d.a state, Resources resources)
  {
    a(new d.a(state, this, resources));
    onStateChange(getState());
  }
  
  d(d.a state)
  {
    if (state != null) {
      a(state);
    }
  }
  
  @Override
  public boolean isStateful()
  {
    return true;
  }
  
  static class a
    extends b.b_2
  {
    int[][] L;
    
    a(d.a original, d owner, Resources resources)
    {
      super(original, owner, resources);
      // A copy shares the original's L array until a() clones it.
      if (original != null) {
        L = original.L;
      } else {
        L = new int[c()][];
      }
    }
    
    @Override
    void a()
    {
      // Clones each inner array too, since sharing them would let one drawable's edits reach the
      // other.
      int[][] copy = new int[L.length][];
      for (int i = L.length - 1; i >= 0; i--) {
        copy[i] = L[i] != null ? (int[])L[i].clone() : null;
      }
      L = copy;
    }
    
    int a(int[] stateSet, Drawable drawable)
    {
      // The state set is stored at the index returned for the drawable, keeping L aligned with the
      // children.
      int index = a(drawable);
      L[index] = stateSet;
      return index;
    }
    
    /**
     * Returns the first matching index, so item order decides priority, and -1 when nothing
     * matches. An empty state set matches any state, so such an item shadows every item after it.
     */
    int b(int[] stateSet)
    {
      int[][] stateSets = L;
      int count = d();
      for (int i = 0; i < count; i++) {
        if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
          return i;
        }
      }
      return -1;
    }
    
    @Override
    public Drawable newDrawable()
    {
      return new d(this, null);
    }
    
    @Override
    public Drawable newDrawable(Resources resources)
    {
      return new d(this, resources);
    }
    
    /**
     * Keeps the first oldSize entries; oldSize must not exceed L.length.
     */
    @Override
    public void e(int oldSize, int newSize)
    {
      super.e(oldSize, newSize);
      int[][] grown = new int[newSize][];
      System.arraycopy(L, 0, grown, 0, oldSize);
      L = grown;
    }
  }
}
