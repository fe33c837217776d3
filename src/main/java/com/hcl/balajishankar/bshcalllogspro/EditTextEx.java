/*
 * An EditText that calls a single registered listener after a cut or paste from the text context
 * menu, the two actions that change the text. Copy is routed to a method that does nothing.
 */
package com.hcl.balajishankar.bshcalllogspro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextEx extends EditText{

    private EditTextExListener mListener = null;

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextEx(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier listener, because only one is held.
     */
    public void addListener(EditTextExListener listener){
        mListener = listener;
    }


    @Override
    public boolean onTextContextMenuItem(int id) {
        // The default action runs first, so the text has already changed by the time onUpdate is
        // called.
        boolean consumed = super.onTextContextMenuItem(id);

        //id = EditText cut/copy/paste id

        switch (id){
            case android.R.id.cut:
                onTextCut();
                break;
            case android.R.id.copy:
                onTextCopy();
                break;
            case android.R.id.paste:
                onTextPaste();
                break;
        }

        return consumed;
    }

    public void onTextCut(){
        //cut
        if(mListener != null){
            mListener.onUpdate();
        }
    }
    public void onTextPaste() {
        //paste
        if (mListener != null) {
            mListener.onUpdate();
        }
    }
    public void onTextCopy(){
        //copy does not change the text
    }


    public interface EditTextExListener {
        void onUpdate();
    }
}
