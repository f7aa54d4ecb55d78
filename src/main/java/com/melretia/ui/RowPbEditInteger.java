/*
 * Shows a non-negative long for one session field and lets the user replace it through a number
 * picker dialog. bindField chooses the start value, shows it and installs a click listener that
 * opens the picker. onDialogNumberSet turns the picked number into a long and shows it. It also
 * stores the number in the bound holder when there is one and sends a session message.
 * setFieldsValues is the single place that keeps numberValue, the text view and the holder in
 * step.
 */
package com.melretia.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.codetroopers.betterpickers.numberpicker.NumberPickerBuilder;
import com.codetroopers.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.evvivio.util.ResStrings;
import com.melretia.DebugUtils;
import com.melretia.model.PbFieldRow;
import com.melretia.presenter.R;

import java.math.BigDecimal;
import java.math.BigInteger;

public class RowPbEditInteger extends RowSessionPbBase implements NumberPickerDialogFragment.NumberPickerDialogHandlerV2 {
    protected static final String logTag = RowPbEditInteger.class.getSimpleName();

    public RowPbEditInteger(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looked up in clear, which must run before bindField uses it.
     */
    public TextView numberTextView;
    /**
     * A negative value means no known row; the focus handler resets it to -200 after each focus
     * loss.
     */
    int adapterPosition = -100;
    private FieldDescriptor boundDescriptor;
    private Object fieldValue;
    private PbFieldRow boundHolder;
    private long numberValue;

    @Override
    public void clear() {
        numberTextView = (TextView) findViewById(R.id.an_integer);
        super.initViewsFromChild(this);
    }

    /**
     * bindField sets this to false, so the focus handler sends 0 once the row is bound.
     */
    private boolean pristine = true;
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(logTag, "onFocusChange: " + v + " " + hasFocus);
            if (!hasFocus) {
                // Only text that differs from the protobuf tree's value is committed and reported.
                final String originalText = sessionModel.getFieldValueFromPbTree(fieldDescriptor).toString();
                if (!((TextView) v).getText().toString().equals(originalText)) {
                    commitFieldText((TextView) v);
                    DebugUtils.assertWithMessage(adapterPosition >= 0, "onFocusChange @%d", adapterPosition);
                    com.evvivio.util.SessionUtil.sendSessionMessageDelayed(254, adapterPosition, pristine ? 1 : 0, null, -3L, null, 0L, true);
                }
                adapterPosition = -200;
            }
        }
    };

    protected void commitFieldText(TextView v) {
        sessionModel.setField(fieldDescriptor, v.getText().toString());
        com.evvivio.util.SessionUtil.hideKeyboard(v);
        v.clearFocus();
    }

    @Override
    protected void bindField(final FragmentManager fragmentManager, final FieldDescriptor fieldDescriptor, Object fieldValue, final PbFieldRow valueHolder) {
        this.boundDescriptor = fieldDescriptor;
        this.fieldValue = fieldValue;
        this.boundHolder = valueHolder;
        this.pristine = false;
        numberValue = 0;
        if (fieldValue != null) {
            // The value must read as a decimal long, or Long.valueOf throws NumberFormatException.
            numberValue = Long.valueOf(String.valueOf(fieldValue));
        } else if (valueHolder != null) {
            numberValue = Long.valueOf(String.valueOf(valueHolder.getValue()));
        } else {
            // With neither a value nor a holder, the row starts from the current epoch
            // milliseconds.
            numberValue = System.currentTimeMillis();
        }
        // setFieldsValues also writes the value into boundHolder when one is bound.
        setFieldsValues(numberValue);
        numberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog label is the holder's field number looked up as a string resource, so
                // this listener reads from the bound holder.
                final String dialogTitle = ResStrings.getString(valueHolder.getFieldNumber());
                final NumberPickerBuilder fragment = new NumberPickerBuilder()
                        .setFragmentManager(fragmentManager)
                        .setStyleResId(R.style.BetterPickersDialogFragment)
                        .setPlusMinusVisibility(8).setDecimalVisibility(8).setLabelText(dialogTitle).setMinNumber(new BigDecimal(0));
                fragment.addNumberPickerDialogHandler(RowPbEditInteger.this);
                fragment.show();
            }
        });
    }

    private void setFieldsValues(final long seconds) {
        // Kept equal to the text and the holder so all three hold the same number.
        this.numberValue = seconds;
        String textValue = Long.toString(seconds);
        numberTextView.setText(textValue);
        if (boundHolder != null) {
            boundHolder.setLongValue(seconds);
        }
    }

    @Override
    public void onDialogNumberSet(int viewId, BigInteger number, double decimal, boolean isNegative, BigDecimal fullNumber) {
        // longValue drops any fraction and keeps only the low-order bits of a number too large for
        // a long. With decimals hidden, a pick of 42 gives 42.
        final long newValue = fullNumber.longValue();
        setFieldsValues( newValue);
        // The date-time row sends the same session message after a pick.
        com.evvivio.util.SessionUtil.sendSessionMessage(267, null, 0L);
    }
}
