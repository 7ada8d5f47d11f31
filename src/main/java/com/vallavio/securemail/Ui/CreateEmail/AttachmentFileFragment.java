/*
 * Shows one attached file as an icon plus its name. newInstance stores an AttachFileObj in the
 * fragment's argument Bundle. onCreateView inflates the layout and keeps its two views.
 * onViewCreated and onResume then read the stored object back and fill those views, picking the
 * icon from the file name through CommonUtil.getImageResource, so both rely on onCreateView having
 * run first.
 */
package com.vallavio.securemail.Ui.CreateEmail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.R;
import com.vallavio.securemail.Util.CommonUtil;

public class AttachmentFileFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the attachment and both binding methods read it
     * back.
     */
    public static String PARAM_ATTACHMENT_FILE = "PARAM_ATTACHMENT_FILE";
    private ImageView icon;
    private TextView name;

    public AttachmentFileFragment() {

    }

    public static AttachmentFileFragment newInstance(AttachFileObj file) {
        Bundle args = new Bundle();
        args.putParcelable(PARAM_ATTACHMENT_FILE, file);
        AttachmentFileFragment fragment = new AttachmentFileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attachment_file, container, false);
        icon = (ImageView) view.findViewById(R.id.icon);
        name = (TextView) view.findViewById(R.id.name);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The argument must have been set through newInstance; a fragment built with the empty
        // constructor has no arguments here.
        AttachFileObj file = getArguments().getParcelable(PARAM_ATTACHMENT_FILE);
        name.setText(file.name);
        icon.setImageResource(CommonUtil.getImageResource(file.name));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the binding from onViewCreated each time the fragment resumes, using the same
        // stored argument.
        AttachFileObj file = getArguments().getParcelable(PARAM_ATTACHMENT_FILE);
        name.setText(file.name);
        icon.setImageResource(CommonUtil.getImageResource(file.name));
    }
}
