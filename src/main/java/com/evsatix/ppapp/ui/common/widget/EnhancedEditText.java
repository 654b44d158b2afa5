/*
 * An EditText that shows a blue prefix ahead of the user's text and keeps the whole content under
 * a length cap. Before each edit, beforeTextChanged keeps a copy of the text while it is still
 * under the cap. onTextChanged records where the edit began. If the edited text reaches the cap,
 * afterTextChanged puts the copy back, colours the prefix wherever it still appears and returns
 * the cursor. setMaxLength must be called before setPreffix, because the prefix is cut to
 * maxLength.
 */
package com.evsatix.ppapp.ui.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

public class EnhancedEditText extends EditText implements TextWatcher {

    /**
     * -1 means no cap has been set yet. Text of maxLength or more characters counts as too long,
     * so the field holds at most maxLength - 1 characters.
     */
    private int maxLength = -1;


    private String preffix;
    private int currentCursorPosition = 0;
    private boolean reseted =false;
    private String validUserInputText;
    private boolean removeSpan =false;

    public EnhancedEditText(Context context) {
        super(context);
    }

    public EnhancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMaxLength(int maxLength){
        this.maxLength = maxLength;
    }

    public void setPreffix(String preffix){
        // For example, prefix "ABCDEFGHIJKL" with maxLength 10 is cut to "ABCDEFGHIJ".
        if(preffix.length()>maxLength){
            preffix = preffix.substring(0,maxLength);
        }
        this.preffix = preffix;
        // The existing text is kept after the prefix. The watcher is added only afterwards, so
        // this setText runs none of the cap logic.
        resetText(getText().toString());
        setSelection(preffix.length());
        // The first snapshot, kept under the cap: a prefix cut to maxLength loses its last
        // character when an edit goes over.
        validUserInputText = getText().toString().substring(0, Math.min(getText().length(), maxLength - 1));
        addTextChangedListener(this);

    }
    private void resetText(String inputText){
        if(inputText == null){
            inputText ="";
        }
        // Colours only the prefix range. SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either end
        // of that range uncoloured.
        Spannable WordtoSpan = new SpannableString(preffix+inputText);
        WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), 0,  preffix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(WordtoSpan);
    }

    private void recalculateContentSpan(String text){
        // Recolours the first place the prefix appears. If the prefix no longer appears, all
        // colour spans are removed instead.
        int preffixPos = text.indexOf(preffix);
        // Set while the kept text is put back, so onTextChanged does not take that change as the
        // cursor position; afterTextChanged clears it.
        reseted =true;
        if(preffixPos!= -1) {
            Spannable WordtoSpan = new SpannableString(text);
            WordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), preffixPos, Math.min(preffix.length()+preffixPos,text.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(WordtoSpan);

        }else {
            Spannable ss = getText();
            ForegroundColorSpan[] spans = ss.getSpans(0, getText().length(), ForegroundColorSpan.class);
            for(ForegroundColorSpan span : spans) {
                ss.removeSpan(span);
            }
            setText(text);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        // Only text under the cap is stored, so the copy put back in afterTextChanged always fits.
        // removeSpan latches to true once the text before an edit lacks the prefix, and stays true
        // until afterTextChanged clears it.
        if(s.length()<maxLength) {
            validUserInputText = s.toString();

            if(preffix!=null && !removeSpan) {
                if (s.toString().indexOf(preffix) == -1) {
                    removeSpan = true;
                } else {
                    removeSpan = false;
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(!reseted) {
            // The start of the edit, used later to place the cursor after an over-long edit is
            // undone.
            currentCursorPosition = start;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: maxLength 10, nine characters present, "xy" pasted gives 11. The 9-character
        // copy is restored and the cursor goes to the paste start. The setText inside triggers
        // this watcher again, but the restored 9 characters take the else branch, so it does not
        // loop.
        if(s.toString().length()>=(maxLength)){
            recalculateContentSpan( validUserInputText.substring(0, Math.min(maxLength, validUserInputText.length())));
            setSelection(Math.min(currentCursorPosition, getText().length()));
            reseted =false;
        }else{
            // The prefix was gone before this edit, so any leftover blue span is removed from the
            // current text.
            if(removeSpan){
                Spannable ss = getText();
                ForegroundColorSpan[] spans = ss.getSpans(0, getText().length(), ForegroundColorSpan.class);
                for(ForegroundColorSpan span : spans) {
                    ss.removeSpan(span);
                }
                removeSpan= false;
            }
        }

    }
}
