/*
 * Auto-complete field that shows suggestions before anything is typed: enoughToFilter always
 * returns true, so the typed-character threshold never blocks filtering, and gaining focus starts
 * filtering on the current text.
 */
package com.evtator;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

public class InstantAutoComplete extends AppCompatAutoCompleteTextView {
	// ---------------------------------------------------------------------------------------
    // Constructors
	// ---------------------------------------------------------------------------------------

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public InstantAutoComplete(Context context) {
        super(context);
    }

	// ---------------------------------------------------------------------------------------
    // Public
	// ---------------------------------------------------------------------------------------

    @Override
    public boolean enoughToFilter() {
        return true;
    }

	// ---------------------------------------------------------------------------------------
    // Protected
	// ---------------------------------------------------------------------------------------

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        
        CharSequence str = getText();
        // Filtering is started only on focus gain and only with an adapter, since the filter comes
        // from that adapter.
        if (focused && getAdapter() != null) {
        	if (str == null) {
        		str = "";
        	}
            // A null text is replaced with an empty string, so an empty field still brings up the
            // full suggestion list.
            performFiltering(str, 0);
        }
    }
}
