/*
 * Edits one session string field inline and reports to the session when the text's edited state
 * changes or the edit is committed. bindField fills the EditText from the field value, the holder
 * or nothing, records that text as the baseline and attaches the watcher. The watcher flips dirty
 * each time the text moves between matching and differing from the baseline. It then finds the
 * row's position in its RecyclerView or ListView parent and sends a delayed session message.
 * Pressing the editor action or leaving the field writes the text to the session model through
 * commitFieldText and sends the same message with the dirty flag.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.melretia.DebugUtils;
import com.melretia.model.PbFieldRow;
import com.melretia.presenter.R;

public class RowPbEditString extends RowSessionPbBase {
    protected static final String logTag = RowPbEditString.class.getSimpleName();
    /**
     * Baseline text from the last bindField; the watcher measures dirty against it.
     */
    private String originalText;

    public RowPbEditString(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText editText;
    /**
     * A negative value means no known row: -100 before a position is found, -200 after focus loss.
     */
    int adapterPosition = -100;

    @Override
    public void clear() {
        // clear must run before bindField, which detaches and reattaches the watcher on this view.
        editText = (EditText) findViewById(R.id.string_2);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                com.melretia.DebugUtils.logMessage("onEditorAction: " + v.getText() + " actionId="
                        + actionId + " positionInAdapter="
                        + adapterPosition + " dirty=" + dirty + " event=" + event);
                // Captured before commitFieldText because clearing focus there fires the focus
                // listener, which sets adapterPosition to -200 before the message could read it.
                final int position = adapterPosition;
                commitFieldText(v);
                com.evvivio.util.SessionUtil.sendSessionMessageDelayed(254, position, dirty ? 1 : 0, null, -3L, null, 0L, true);
                // Returning true consumes the action, so the editor does no default handling.
                return true;
            }
        });
        editText.setOnFocusChangeListener(focusListener);

        super.initViewsFromChild(this);
    }

    /**
     * True while the text differs from originalText. Only a change of this flag triggers a
     * message, not every keystroke.
     */
    private boolean dirty;
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(logTag, "onFocusChange: " + v + " " + hasFocus);
            if (!hasFocus) {
                // Compared with the session protobuf's value, so focus loss with unchanged text
                // commits and sends nothing.
                final String originalText = sessionModel.getFieldValueFromSessionPb(fieldDescriptor).toString();

                if (!((TextView) v).getText().toString().equals(originalText)) {
                    commitFieldText((TextView) v);
                    com.evvivio.util.SessionUtil.sendSessionMessageDelayed(254, adapterPosition, dirty ? 1 : 0, null, -3L, null, 0L, true);
                }
                // Reset on every focus loss, so a later report must find the position again.
                adapterPosition = -200;
            }
        }
    };

    protected void commitFieldText(TextView v) {
        sessionModel.setField(fieldDescriptor, v.getText().toString());
        com.evvivio.util.SessionUtil.hideKeyboard(v);
        v.clearFocus();
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // originalText holds the text set at binding, so this compares against the bound
            // value.
            boolean localDirty = !s.toString().equals(originalText);
            // Example: with baseline "abc", typing "abcd" sends 1, typing "abcde" sends nothing,
            // and deleting back to "abc" sends 0.
            if (localDirty != dirty) {
                dirty = localDirty;
                // Under any other kind of parent, dirty still changes but no message is sent.
                ViewParent parent = getParent();
                if (parent != null) {
                    if (parent instanceof RecyclerView) {
                        final RecyclerView rv = (RecyclerView) parent;
                        // The position is read from the parent at each change, so it follows the
                        // row if the list shifts; performClick then runs this row's own click
                        // handling.
                        adapterPosition = rv.getChildAdapterPosition(RowPbEditString.this);
                        performClick();
                        DebugUtils.assertWithMessage(adapterPosition >= 0, "afterTextChanged @%d", adapterPosition);
                        com.evvivio.util.SessionUtil.sendSessionMessageDelayed(254, adapterPosition, localDirty ? 1 : 0, null, -3L, null, 0L, true);
                    } else if (parent instanceof ListView) {
                        final ListView listView = (ListView) parent;
                        adapterPosition = listView.getPositionForView(RowPbEditString.this);
                        // The ListView gets the position as both the item position and the item
                        // id.
                        listView.performItemClick(RowPbEditString.this, adapterPosition, adapterPosition);
                        DebugUtils.assertWithMessage(adapterPosition >= 0, "afterTextChanged @%d", adapterPosition);
                        com.evvivio.util.SessionUtil.sendSessionMessageDelayed(254, adapterPosition, localDirty ? 1 : 0, null, -3L, null, 0L, true);
                    }
                }
            }
        }
    };

    @Override
    protected void bindField(FragmentManager fragmentManager, FieldDescriptor fieldDescriptor, Object fieldValue, PbFieldRow valueHolder) {
        // dirty is reset before setText. The watcher is detached first so setText cannot fire
        // it and flip the state.
        editText.removeTextChangedListener(textWatcher);
        this.dirty = false;
        if (fieldValue != null) {
            editText.setText(fieldValue.toString());
        } else if (valueHolder != null) {
            editText.setText(String.valueOf(valueHolder.getValue()));
        } else {
            editText.setText(null);
        }
        // Read back from the view so a null start becomes the view's empty text, and dirty
        // compares against exactly what is shown.
        originalText = editText.getText().toString();
        editText.addTextChangedListener(textWatcher);
    }

}
