/*
 * Checks two drawables in the drawable package. A minimal ThemedStateDrawable subclass must
 * select, size, show and draw the child that matches its state. WrappedDrawable must pass bounds,
 * state, alpha and visibility on to the drawable it wraps. The drawn colour is read by a Canvas
 * subclass that records the Paint of the last drawRect.
 */
package drawable;

import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.StateSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DrawablesTest {
    private static final int[] PRESSED = {android.R.attr.state_pressed};

    /** A state list as ThemedStateDrawable's design means it: the first child whose state set matches is shown. */
    static class PressDrawable extends ThemedStateDrawable {
        /**
         * The constant state that holds the child drawables and their state sets.
         */
        final PressState children;

        PressDrawable() {
            super(null);
            // The state needs the owner, so it is built after super and then installed with
            // setConstantState.
            children = new PressState(this);
            setConstantState(children);
        }

        @Override
        protected boolean onStateChange(int[] stateSet) {
            // indexOfStateSet finds the first child whose state set matches. selectDrawable's
            // result becomes setState's answer on whether anything changed.
            return selectDrawable(children.indexOfStateSet(stateSet));
        }

        static class PressState extends StateListState {
            PressState(PressDrawable owner) {
                super(null, owner, null);
            }

            @Override
            void prepareMutate() {
                // Replaces every child with its mutated version in place.
                for (int i = 0; i < getChildCount(); i++)
                    this.children[i] = this.children[i].mutate();
            }
        }
    }

    @Test
    public void stateDrawablePicksAndDrawsTheChildForTheState() {
        ColorDrawable pressed = new ColorDrawable(Color.RED);
        ColorDrawable plain = new ColorDrawable(Color.BLUE);
        PressDrawable drawable = new PressDrawable();
        drawable.children.addStateSet(PRESSED, pressed);
        // WILD_CARD matches any state and the first match wins, so it has to come after the
        // pressed entry.
        drawable.children.addStateSet(StateSet.WILD_CARD, plain);
        drawable.setBounds(0, 0, 8, 4);

        // True, because the pressed child becomes selected.
        assertTrue(drawable.setState(PRESSED));
        assertSame(pressed, drawable.getCurrent());
        // The selected child takes the parent's bounds and is made visible.
        assertEquals(new Rect(0, 0, 8, 4), pressed.getBounds());
        assertTrue(pressed.isVisible());
        // ColorDrawable fills its bounds with drawRect, so the recorded paint colour is the
        // child's colour.
        assertEquals(Color.RED, drawnColor(drawable));

        drawable.setState(new int[] {android.R.attr.state_enabled});
        assertSame(plain, drawable.getCurrent());
        // Switching children hides the child that was shown before.
        assertFalse(pressed.isVisible());
        assertEquals(Color.BLUE, drawnColor(drawable));
    }

    @Test
    public void wrappedDrawablePassesBoundsStateAlphaAndVisibility() {
        GradientDrawable inner = new GradientDrawable();
        WrappedDrawable wrapped = new WrappedDrawable(inner) {
        };
        wrapped.setBounds(1, 2, 30, 40);
        wrapped.setState(PRESSED);
        wrapped.setAlpha(100);
        assertEquals(new Rect(1, 2, 30, 40), inner.getBounds());
        assertArrayEquals(PRESSED, inner.getState());
        assertEquals(100, inner.getAlpha());
        // True because the visibility changed, and the change reaches the inner drawable.
        assertTrue(wrapped.setVisible(false, false));
        assertFalse(inner.isVisible());
    }

    private static int drawnColor(android.graphics.drawable.Drawable drawable) {
        // A one-element array lets the anonymous Canvas write the colour back.
        final int[] color = {0};
        drawable.draw(new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                color[0] = paint.getColor();
            }
        });
        return color[0];
    }
}
