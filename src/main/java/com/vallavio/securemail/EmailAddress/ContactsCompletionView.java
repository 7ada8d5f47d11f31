/*
 * Token input for recipients. Each token holds a ContactObj and is shown as a TextView inflated
 * from contact_token with the contact's name. Typed text becomes a token only when it matches the
 * platform email pattern. The address is then used for both ContactObj arguments; otherwise a
 * centred toast appears and an exception rejects the text.
 */
package com.vallavio.securemail.EmailAddress;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.R;

import java.util.regex.Matcher;

public class ContactsCompletionView extends TokenCompleteTextView {
    private LayoutInflater layoutInflater;
    /**
     * Only suppresses the toast; invalid text still throws.
     */
    public boolean isPaused = false;

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        // Runs after the base setup so long clicks are enabled on the field.
        this.setLongClickable(true);
    }


    @Override
    protected View getViewForObject(Object object) {
        ContactObj contact = (ContactObj)object;

        // The inflater is looked up on first use and reused for every later token.
        if(layoutInflater == null) {
            layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // The parent supplies layout parameters, and false keeps the token view unattached.
        TextView view = (TextView) layoutInflater.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        view.setText(contact.name);

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        Matcher m = Patterns.EMAIL_ADDRESS.matcher(completionText);
        if(!m.matches()){
            if(!isPaused) {
                Toast t = Toast.makeText(getContext(), "Invalid email", Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
            // Thrown even when the toast is suppressed, so the caller always sees the invalid text
            // rejected.
            throw new IllegalArgumentException("Invalid email: " + completionText);
        }

        return new ContactObj(completionText, completionText);
    }
}
