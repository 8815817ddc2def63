/*
 * An AlertDialog that shows the progress layout with a text message, styled by the dialog style
 * the activity supplies. The message can be set before the dialog is shown: it is kept in a field
 * and copied into the text view once onCreate has inflated the layout.
 */
package com.zendavio.androidtools.views;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavio.androidtools.R;
import com.zendavio.androidtools.activities.BaseActivity;

public class CustomProgressDialog extends AlertDialog {

    private String message;
    private TextView messageView;

    public CustomProgressDialog(BaseActivity activity, String message) {
        super(activity, activity.getDialogStyle());
        this.message  =  message;
    }

    public CustomProgressDialog(BaseActivity activity, int idMessage) {
        this(activity, activity.getString(idMessage));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        messageView = findViewById(R.id.progress_dialog_textView_message);
        setMessage(message);
    }

    @Override
    public void setMessage(CharSequence message) {
        this.message = message.toString();
        // The view exists only after onCreate, so earlier calls just store the text for onCreate
        // to apply.
        if(messageView != null) {
            messageView.setText(message);
        }
    }
}
