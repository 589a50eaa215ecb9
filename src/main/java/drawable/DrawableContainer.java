/*
 * Draws as whichever child drawable is selected, with the children kept in a state object that can
 * be copied. selectDrawable hides the old child and gives the new one the container's visibility,
 * bounds, alpha and state. Size, opacity and drawing then come from that child. Each child has
 * this container as its callback, and only the selected child's invalidate and schedule requests
 * are passed on.
 */
package drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Holds child drawables in a DrawableContainerState and draws and sizes as the selected one.
 */
abstract class DrawableContainer extends Drawable implements Drawable.Callback
{
	/**
	 * Set by setConstantState; selectDrawable and setColorFilter read it, so it must be set before
	 * either is called.
	 */
	private DrawableContainerState	containerState;

	private Drawable	current;

	/**
	 * Kept so that a child selected later gets the alpha last set on the container.
	 */
	private int		alpha = 255;

	void setConstantState(DrawableContainerState state)
	{
		containerState = state;
		// The selected child may belong to the old state, so it is dropped; nothing is drawn until
		// selectDrawable runs again.
		current = null;
	}

	/** Makes the child at index current; returns whether that changed which child is shown. */
	public boolean selectDrawable(int index)
	{
		// An index outside 0..childCount-1 selects no child, so the container draws nothing and
		// reports its size as -1.
		Drawable next = index >= 0 && index < containerState.getChildCount() ? containerState.children[index] : null;
		// Selecting the same child again, or no child twice, returns false without invalidating.
		if (next == current)
			return false;
		if (current != null)
			current.setVisible(false, false);
		current = next;
		if (next != null)
		{
			// The second argument asks the child to restart as it is shown.
			next.setVisible(isVisible(), true);
			next.setBounds(getBounds());
			next.setAlpha(alpha);
			next.setState(getState());
		}
		invalidateSelf();
		return true;
	}

	@Override
	public Drawable getCurrent()
	{
		// Falls back to the container itself when no child is selected.
		return current != null ? current : this;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (current != null)
			current.draw(canvas);
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		if (current != null)
			current.setBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth()
	{
		// -1 is the Drawable convention for having no intrinsic size.
		return current != null ? current.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return current != null ? current.getIntrinsicHeight() : -1;
	}

	@Override
	public boolean isStateful()
	{
		// Reported stateful whatever the children are; getState is copied into each newly selected
		// child.
		return true;
	}

	@Override
	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
		if (current != null)
			current.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter filter)
	{
		// The filter goes to every child present now, not only the selected one, so a later
		// selection is filtered too.
		for (int i = 0; i < containerState.getChildCount(); i++)
			containerState.children[i].setColorFilter(filter);
	}

	@Override
	public int getOpacity()
	{
		return current != null ? current.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	public void invalidateDrawable(Drawable who)
	{
		// Only the selected child's requests pass through; requests from hidden children are
		// dropped.
		if (who == current)
			invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when)
	{
		if (who == current)
			scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what)
	{
		if (who == current)
			unscheduleSelf(what);
	}

	//
	// The children of a container.
	//
	abstract static class DrawableContainerState
	{
		final DrawableContainer	owner;

		/**
		 * Slots from childCount up are empty; the array grows ten slots at a time.
		 */
		Drawable[]	children;

		int		childCount;

		DrawableContainerState(DrawableContainerState orig, DrawableContainer owner, Resources res)
		{
			this.owner = owner;
			if (orig != null)
			{
				// Cloning copies the array only: both states then hold the same drawable objects.
				children = orig.children.clone();
				childCount = orig.childCount;
			}
			else
				children = new Drawable[10];
		}

		final int getChildCount()
		{
			return childCount;
		}

		final int capacity()
		{
			return children.length;
		}

		public void growArray(int oldSize, int newSize)
		{
			Drawable[] grown = new Drawable[newSize];
			// oldSize must not exceed the current length, or arraycopy throws; addChild passes the
			// full count.
			System.arraycopy(children, 0, grown, 0, oldSize);
			children = grown;
		}

		final int addChild(Drawable drawable)
		{
			// When the array is full it grows first, e.g. with 10 children in 10 slots it grows to
			// 20 before the 11th is stored.
			if (childCount == children.length)
				growArray(childCount, childCount + 10);
			// A new child starts hidden and reports to the owner; selectDrawable makes it visible.
			drawable.setVisible(false, true);
			drawable.setCallback(owner);
			children[childCount] = drawable;
			// Returns the new child's index, then counts it.
			return childCount++;
		}

		/** Makes the children the owner's own before it changes them. */
		abstract void prepareMutate();
	}

} //end class DrawableContainer
