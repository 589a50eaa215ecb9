/*
 * Base for a drawable container that shows one child chosen by the current state, where each child
 * is stored with the state set it applies to. The per-child state sets live in a StateListState,
 * which is also the container's constant state. Subclasses implement onStateChange to pick the
 * child. Applying a theme reruns that choice with the current state. The first successful mutate
 * lets the state detach its shared data.
 */
package drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

abstract class ThemedStateDrawable extends DrawableContainer
{
	/**
	 * Set after the first successful mutate, so prepareMutate runs at most once per instance.
	 */
	private boolean		mutated;

	private StateListState	state;

	ThemedStateDrawable(StateListState state)
	{
		// Adopt the given constant state, if any.
		if (state != null)
			setConstantState(state);
	}

	@Override
	public void applyTheme(Resources.Theme t)
	{
		super.applyTheme(t);

		// Theme values can change which child should show, so the selection is recomputed for the
		// state the drawable already has.
		onStateChange(getState());
	}

	@Override
	void setConstantState(DrawableContainerState state)
	{
		super.setConstantState(state);

		if (state instanceof StateListState)
			this.state = (StateListState) state;
	}

	/**
	 * Each attribute with a resource id adds that id, positive when its boolean value is true and
	 * negated when false. The id and drawable attributes are skipped. For example,
	 * state_pressed=true plus state_enabled=false gives {pressed, -enabled}.
	 */
	int[] getStateFromAttributes(AttributeSet attrs)
	{
		int n = attrs.getAttributeCount();
		int[] states = new int[n];
		int nonDefaultStates = 0;

		for (int i = 0; i < n; i++)
		{
			final int attrResId = attrs.getAttributeNameResource(i);
			if (attrResId == 0 || attrResId == android.R.attr.id || attrResId == android.R.attr.drawable)
				continue;
			else
			{
				states[nonDefaultStates++] = attrs.getAttributeBooleanValue(i, false) ? attrResId : -attrResId;
			}
		}

		// The array was sized for every attribute, so it is cut down to the entries actually
		// filled.
		states = StateSet.trimStateSet(states, nonDefaultStates);
		return states;
	}

	@Override
	protected abstract boolean onStateChange(int[] stateSet);

	@Override
	public Drawable mutate()
	{
		// Only a mutate where the base class returns this triggers prepareMutate.
		if (!mutated && super.mutate() == this)
		{
			state.prepareMutate();
			mutated = true;
		}
		return this;
	}

	//
	// ThemedStateDrawable data type.
	//
	abstract static class StateListState extends DrawableContainerState
	{
		/**
		 * Parallel to the children: stateSets[i] holds the state set for child i.
		 */
		int[][]	stateSets;

		StateListState(StateListState orig, ThemedStateDrawable owner, Resources res)
		{
			super(orig, owner, res);

			// A copy starts out sharing the original's array rather than copying it.
			if (orig != null)
				stateSets = orig.stateSets;
			else
				stateSets = new int[capacity()][];
		}

		/**
		 * Returns the first child, in the order added, whose set matches; -1 if none does. Adding
		 * order therefore sets priority, and an empty set matches any state.
		 */
		int indexOfStateSet(int[] stateSet)
		{
			final int[][] stateSets = this.stateSets;
			final int N = getChildCount();
			for (int i = 0; i < N; i++)
			{
				if (StateSet.stateSetMatches(stateSets[i], stateSet))
					return i;
			}
			return -1;
		}

		@Override
		public void growArray(int oldSize, int newSize)
		{
			super.growArray(oldSize, newSize);
			// Keeps stateSets as long as the child arrays, so addStateSet can index it by the new
			// child's slot.
			final int[][] append = new int[newSize][];
			System.arraycopy(stateSets, 0, append, 0, oldSize);
			stateSets = append;
		}

		int addStateSet(int[] stateSet, Drawable drawable)
		{
			// The index addChild gives the drawable is reused as the slot for its state set.
			final int index = addChild(drawable);
			stateSets[index] = stateSet;
			return index;
		}

		@Override
		abstract void prepareMutate();

	} //end SubClass StateListState

} //end class ThemedStateDrawable
