/*
 * Adds five formatting items to the selection menu of a SellarelEditText and, when one is tapped,
 * has the field's formatter toggle the matching span class over the current selection.
 */
package com.sellarel.android.richtext.textinput.sellarel;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.sellarel.android.R;
import com.sellarel.android.richtext.sellarel.spans.BoldSpan;
import com.sellarel.android.richtext.sellarel.spans.ItalicSpan;
import com.sellarel.android.richtext.sellarel.spans.MsrcUnderlineSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSubscriptSpan;
import com.sellarel.android.richtext.sellarel.spans.SmallSuperscriptSpan;
import com.sellarel.android.richtext.textinput.SellarelEditText;

/**
 * Selection menu of the rich-text input. Beside the system's items it offers one item a style, which
 * toggles that style on the selection. The label's resource id is the item's id.
 */
public class RichTextActionMenu implements ActionMode.Callback {
    /**
     * LABELS and STYLES run in parallel: the item at index i toggles STYLES[i], so both arrays
     * must change together and keep the same order.
     */
    private static final int[] LABELS = {
            R.string.bold, R.string.italic, R.string.underline, R.string.superscript, R.string.subscript};
    private static final Class[] STYLES = {
            BoldSpan.class, ItalicSpan.class, MsrcUnderlineSpan.class, SmallSuperscriptSpan.class, SmallSubscriptSpan.class};

    private final SellarelEditText editText;

    public RichTextActionMenu(SellarelEditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        for (int label : LABELS) {
            // The label resource id serves both as item id and as title, which is how the click
            // handler finds it again.
            menu.add(Menu.NONE, label, Menu.NONE, label);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the system the menu was not changed on prepare.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        for (int i = 0; i < LABELS.length; i++) {
            if (item.getItemId() == LABELS[i]) {
                editText.getRichTextFormatter().toggleStyleInCurrentSelection(STYLES[i]);
                return true;
            }
        }
        // Items not in LABELS, such as the system's own, fall through with false so the system
        // handles them.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
