/*
 * Picks one child drawable out of a list by matching the current drawable state against a state
 * set stored for each child. inflate reads the container attributes into the shared state, then
 * walks the item tags, pairing each parsed state set with a drawable and storing both at the same
 * child index in the nested state class. onStateChange looks up the first matching state set,
 * falls back to the wildcard entry, and selects that child. Copies made through the constant state
 * share the state-set arrays until mutate deep-copies them, which mutate does at most once per
 * drawable.
 */
package android.support.v7.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RestrictTo;
import android.support.v7.appcompat.R;
import android.support.v7.content.res.AppCompatResources;
import android.support.v4.content.res.TypedArrayUtils;
import android.util.AttributeSet;
import android.util.StateSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class d
  extends DrawableContainer
{
  /**
   * Holds the state set for every child; setConstantState replaces it whenever it is given a d.a.
   */
  private d.a mStateListState;
  /**
   * Set after the first successful mutate, so later calls return without copying again.
   */
  private boolean mMutated;
  
  d()
  {
    // With no original state, the new state builds a fresh state-set array sized to getCapacity().
    this(null, null);
  }
  
  @Override
  protected boolean onStateChange(int[] stateSet)
  {
    boolean changed = super.onStateChange(stateSet);
    // Returns the first matching index, so item order decides which child wins when several match;
    // -1 means no match.
    int index = mStateListState.indexOfStateSet(stateSet);
    int selected = index;
    // fall back to the wildcard item when no state set matches
    if (index < 0) {
      selected = mStateListState.indexOfStateSet(StateSet.WILD_CARD);
    }
    // selectDrawable(selected) is called before the || so it runs even when the superclass already
    // reported a change; swapping the operands would skip it.
    return (selectDrawable(selected)) || (changed);
  }
  
  public void inflate(Context context, Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    // Container attributes are read before the children, so visibility, padding, size and fade
    // settings are in place when items are added.
    TypedArray array = TypedArrayUtils.obtainAttributes(resources, theme, attrs, R.styleable.StateListDrawable);
    setVisible(array.getBoolean(R.styleable.StateListDrawable_android_visible, true), true);
    updateStateFromTypedArray(array);
    updateDensity(resources);
    // The array is recycled before the children are parsed, because each item obtains its own
    // array from the same attribute set.
    array.recycle();
    inflateChildElements(context, resources, parser, attrs, theme);
    // Selects the child for the current state now, because inflation itself triggers no state
    // change.
    onStateChange(getState());
  }
  
  /**
   * Each attribute uses the current state value as its default, so an attribute missing from the
   * XML leaves the earlier setting untouched.
   */
  private void updateStateFromTypedArray(TypedArray array)
  {
    d.a state = this.mStateListState;
    if (Build.VERSION.SDK_INT >= 21) {
      // Changing configurations are merged with |= rather than replaced, and they are read only on
      // API 21 and later.
      state.mChangingConfigurations |= array.getChangingConfigurations();
    }
    state.mVariablePadding = array.getBoolean(R.styleable.StateListDrawable_android_variablePadding, state.mVariablePadding);
    state.mConstantSize = array.getBoolean(R.styleable.StateListDrawable_android_constantSize, state.mConstantSize);
    state.mEnterFadeDuration = array.getInt(R.styleable.StateListDrawable_android_enterFadeDuration, state.mEnterFadeDuration);
    state.mExitFadeDuration = array.getInt(R.styleable.StateListDrawable_android_exitFadeDuration, state.mExitFadeDuration);
    state.mDither = array.getBoolean(R.styleable.StateListDrawable_android_dither, state.mDither);
  }
  
  private void inflateChildElements(Context context, Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
    throws IOException, XmlPullParserException
  {
    d.a state = this.mStateListState;
    // Items are expected exactly one level below the element being inflated; the loop ends at the
    // END_TAG that closes that element, or at END_DOCUMENT.
    int innerDepth = parser.getDepth() + 1;
    for (;;)
    {
      int type = parser.next();
      if (type == XmlPullParser.END_DOCUMENT) {
        return;
      }
      int depth = parser.getDepth();
      if ((depth < innerDepth) && (type == XmlPullParser.END_TAG)) {
        break;
      }
      // Text, end tags, tags nested deeper than innerDepth and any tag not named item are skipped.
      if ((type != XmlPullParser.START_TAG) || (depth > innerDepth) || (!parser.getName().equals("item"))) {
        continue;
      }
      TypedArray array = TypedArrayUtils.obtainAttributes(resources, theme, attrs, R.styleable.StateListDrawableItem);
      Drawable drawable = null;
      // -1 is the default when the attribute is missing, and only positive resource ids are
      // resolved.
      int resourceId = array.getResourceId(R.styleable.StateListDrawableItem_android_drawable, -1);
      if (resourceId > 0) {
        drawable = AppCompatResources.getDrawable(context, resourceId);
      }
      array.recycle();
      // Read before the parser advances into a child tag below.
      int[] stateSet = extractStateSet(attrs);
      if (drawable == null)
      {
        // without a drawable attribute the item must contain a drawable child tag
        int childType;
        do
        {
          // Whitespace TEXT events between the item tag and its child are skipped.
          childType = parser.next();
        } while (childType == XmlPullParser.TEXT);
        if (childType != XmlPullParser.START_TAG) {
          throw new XmlPullParserException(parser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or child tag defining a drawable");
        }
        if (Build.VERSION.SDK_INT >= 21) {
          // The themed overload exists from API 21; older versions parse without a theme.
          drawable = Drawable.createFromXmlInner(resources, parser, attrs, theme);
        } else {
          drawable = Drawable.createFromXmlInner(resources, parser, attrs);
        }
      }
      state.addStateSet(stateSet, drawable);
    }
  }
  
  /**
   * Builds a state set from the tag's attributes. Each attribute with a resource id other than id
   * and drawable becomes one entry, positive for true and negative for false. For
   * state_pressed="true", drawable and state_enabled="false", the result is {pressed, -enabled},
   * trimmed from length 3 to 2.
   */
  int[] extractStateSet(AttributeSet attrs)
  {
    int count = attrs.getAttributeCount();
    int[] states = new int[count];
    int size = 0;
    for (int index = 0; index < count; index++)
    {
      int stateId = attrs.getAttributeNameResource(index);
      // A name resource of 0 means the attribute has no resource id, so it cannot be a state.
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
    // The state is deep-copied only when super.mutate() returns this; otherwise nothing is marked
    // as mutated.
    if ((!mMutated) && (super.mutate() == this))
    {
      mStateListState.mutate();
      mMutated = true;
    }
    return this;
  }
  
  d.a cloneConstantState()
  {
    // Copies the current state with this drawable as owner and no Resources.
    return new d.a(mStateListState, this, null);
  }
  
  @Override
  public void applyTheme(Resources.Theme theme)
  {
    super.applyTheme(theme);
    // Reselects the child for the current state after the superclass has applied the theme.
    onStateChange(getState());
  }
  
  @Override
  protected void setConstantState(DrawableContainerState state)
  {
    super.setConstantState(state);
    // Only a d.a state updates mStateListState; any other state leaves the previous one in place.
    if ((state instanceof d.a)) {
      mStateListState = ((d.a)state);
    }
  }
  
  /**
   * Copies the given state with the new drawable as owner, then selects the child for the current
   * state straight away.
   */
  d(d.a state, Resources resources)
  {
    setConstantState(new d.a(state, this, resources));
    onStateChange(getState());
  }
  
  /**
   * Uses the given state object directly, with no copy, and does not select a child; a null state
   * skips setConstantState.
   */
  d(d.a state)
  {
    if (state != null) {
      setConstantState(state);
    }
  }
  
  @Override
  public boolean isStateful()
  {
    // Always true, so views pass their state changes on to this drawable.
    return true;
  }
  
  static class a
    extends DrawableContainerState
  {
    /**
     * Indexed like the children: entry i is the state set for child i, and slots past the child
     * count may be null.
     */
    int[][] mStateSets;
    
    a(d.a original, d owner, Resources resources)
    {
      super(original, owner, resources);
      // A copy shares the original's mStateSets array until mutate() clones it.
      if (original != null) {
        mStateSets = original.mStateSets;
      } else {
        mStateSets = new int[getCapacity()][];
      }
    }
    
    @Override
    void mutate()
    {
      // Each inner array is cloned and null slots stay null, so state-set edits after mutate do
      // not reach drawables that still share the old arrays.
      int[][] copy = new int[mStateSets.length][];
      for (int i = mStateSets.length - 1; i >= 0; i--) {
        copy[i] = mStateSets[i] != null ? mStateSets[i].clone() : null;
      }
      mStateSets = copy;
    }
    
    int addStateSet(int[] stateSet, Drawable drawable)
    {
      // The state set is stored at the index returned for the drawable, keeping mStateSets aligned
      // with the children.
      int index = addChild(drawable);
      mStateSets[index] = stateSet;
      return index;
    }
    
    int indexOfStateSet(int[] stateSet)
    {
      int[][] stateSets = mStateSets;
      int count = getChildCount();
      for (int i = 0; i < count; i++) {
        // Entries are checked in insertion order; the wildcard is an empty set that matches any
        // state, which is why onStateChange falls back to it.
        if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
          return i;
        }
      }
      return -1;
    }
    
    @Override
    public Drawable newDrawable()
    {
      // Each new drawable copies this state through its constructor rather than taking it as its
      // own.
      return new d(this, null);
    }
    
    @Override
    public Drawable newDrawable(Resources resources)
    {
      return new d(this, resources);
    }
    
    /**
     * Keeps the first oldSize entries; oldSize must not exceed mStateSets.length.
     */
    @Override
    public void growArray(int oldSize, int newSize)
    {
      super.growArray(oldSize, newSize);
      int[][] grown = new int[newSize][];
      // Slots from oldSize up to newSize stay null until addStateSet fills them.
      System.arraycopy(mStateSets, 0, grown, 0, oldSize);
      mStateSets = grown;
    }
  }
}
