/*
 * Lists one row per target received in its arguments, under the file's name and icon. The heading
 * reads "Export this file" or "Open with" depending on the mode flag. Tapping a row launches that
 * target. A document provider is started through the activity with EXPORTCODE, so
 * ExportActivity.onActivityResult can write the file into the new document. The back button pops
 * the back stack, returning to whatever screen pushed this one.
 */
package com.vallavio.securemail.Ui.Export;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavio.securemail.R;
import com.vallavio.securemail.Util.CommonUtil;

import java.util.ArrayList;

/**
 * Fragment to display the applicable apps that can either open or save a single file.
 *
 */
public class ExportDetailFragment extends Fragment {

  private static String INTENT_PARAMS = "INTENT_PARAMS";
  private static String NAME_PARAMS = "NAME_PARAMS";
  private final static String EXPORT_FILE = "EXPORT_FILE";

  /**
   * The list is stored as parcelable arguments. Each IntentObj therefore needs a BitmapDrawable
   * icon once the arguments are parceled.
   */
  public static ExportDetailFragment newInstance(ArrayList<IntentObj> intentObjs, boolean exportFile, String name) {
    ExportDetailFragment fragment = new ExportDetailFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList(INTENT_PARAMS, intentObjs);
    args.putBoolean(EXPORT_FILE, exportFile);
    args.putString(NAME_PARAMS, name);
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_detail_export, container, false);

    final Bundle args = getArguments();

    Button backBtn = (Button) rootView.findViewById(R.id.backBtn);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Returns to the screen below on the back stack, since both callers add this fragment with
        // addToBackStack.
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    TextView toolbarTitle = (TextView) rootView.findViewById(R.id.toolbarTitle);
    toolbarTitle.setText(args.getString(NAME_PARAMS));

    ImageView fileImage = (ImageView) rootView.findViewById(R.id.fileImage);
    fileImage.setImageResource(CommonUtil.getImageResource(args.getString(NAME_PARAMS)));

    boolean exportFile = args.getBoolean(EXPORT_FILE);

    TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
    // The flag changes only the heading; the rows come solely from the list.
    if(exportFile) {
      titleTextView.setText("Export this file");
    } else {
      titleTextView.setText("Open with");
    }

    LinearLayout appLayout = (LinearLayout) rootView.findViewById(R.id.appLayout);

    ArrayList<IntentObj> exportIntents = args.getParcelableArrayList(INTENT_PARAMS);

    // inflater is used to populate the view with layout
    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    for (IntentObj intentObj : exportIntents) {

      View view = layoutInflater.inflate(R.layout.layout_intent_padding, null);
      TextView text = (TextView) view.findViewById(R.id.text);
      text.setText(intentObj.appName);
      ImageView image = (ImageView) view.findViewById(R.id.image);
      image.setImageDrawable(intentObj.appIcon);

      // The tag lets the click listener retrieve this row's target from the tapped view.
      view.setTag(intentObj);

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          IntentObj intentObj = (IntentObj) v.getTag();
          // Save targets are started from the activity rather than the fragment, so the result
          // reaches ExportActivity.onActivityResult under the plain EXPORTCODE. Every other target
          // is simply launched.
          if (Intent.ACTION_CREATE_DOCUMENT.equals(intentObj.intent.getAction())) getActivity().startActivityForResult(intentObj.intent, ExportActivity.EXPORTCODE);
          else getActivity().startActivity(intentObj.intent);
        }
      });

      appLayout.addView(view);
    }

    return rootView;
  }
}
