/*
 * Main screen for one file, offering two choices: open it or export it. Each choice pushes an
 * ExportDetailFragment with the matching list onto the back stack. When that list is empty, it
 * instead shows NoAvailAppDialog, in open mode (false) or export mode (true), matching how
 * openAttachment uses the dialog. Both lists and the name come from the arguments set by
 * newInstance.
 */
package com.vallavio.securemail.Ui.Export;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallavio.securemail.R;
import com.vallavio.securemail.Ui.Dialogs.NoAvailAppDialog;
import com.vallavio.securemail.Util.CommonUtil;

import java.util.ArrayList;

/**
 * Fragment to display the two recommended ways of dealing with a single file (exporting/opening)
 *
 */
public class ExportMainFragment extends Fragment {

  private static String EXPORT_PARAMS = "EXPORT_PARAMS";
  /**
   * The stored key is "OPEN_PARAMS". Only this fragment reads it, so the constant alone decides
   * the key.
   */
  private static String VIEW_PARAMS = "OPEN_PARAMS";
  private static String NAME_PARAMS = "NAME_PARAMS";

  public static ExportMainFragment newInstance(ArrayList<IntentObj> exportIntents, ArrayList<IntentObj> openIntents, String name) {
    ExportMainFragment fragment = new ExportMainFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList(EXPORT_PARAMS, exportIntents);
    args.putParcelableArrayList(VIEW_PARAMS, openIntents);
    args.putString(NAME_PARAMS, name);
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_main_export, container, false);

    final Bundle args = getArguments();

    Button backBtn = (Button) rootView.findViewById(R.id.backBtn);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Ends the whole activity instead of popping back, because this is the first screen shown.
        getActivity().finish();
      }
    });

    TextView toolbarTitle = (TextView) rootView.findViewById(R.id.toolbarTitle);
    toolbarTitle.setText(args.getString(NAME_PARAMS));

    ImageView fileImage = (ImageView) rootView.findViewById(R.id.fileImage);
    fileImage.setImageResource(CommonUtil.getImageResource(args.getString(NAME_PARAMS)));

    LinearLayout openLayout = (LinearLayout) rootView.findViewById(R.id.openLayout);
    openLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // The list is read from the arguments at tap time, so an empty list shows the dialog
        // instead of an empty detail screen.
        if (args.getParcelableArrayList(VIEW_PARAMS).size() > 0) {
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction transaction = fragmentManager.beginTransaction();

          // Putting the transaction on the back stack lets the detail fragment's back button
          // return here.
          transaction.addToBackStack("open");

          transaction.replace(R.id.mainLayout, ExportDetailFragment.newInstance(args.getParcelableArrayList(VIEW_PARAMS), false, args.getString(NAME_PARAMS)), "open").commit();
        } else {
          NoAvailAppDialog noAvailAppDialog = NoAvailAppDialog.newInstance(args.getString(NAME_PARAMS), false);
          noAvailAppDialog.show(getActivity().getSupportFragmentManager(), "");
        }
      }
    });

    LinearLayout exportLayout = (LinearLayout) rootView.findViewById(R.id.exportLayout);
    exportLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

        // The export list includes document providers, so it is empty only when there is neither a
        // share target nor a provider.
        if (args.getParcelableArrayList(EXPORT_PARAMS).size() > 0) {
          FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
          FragmentTransaction transaction = fragmentManager.beginTransaction();

          transaction.addToBackStack("export");

          transaction.replace(R.id.mainLayout, ExportDetailFragment.newInstance(args.getParcelableArrayList(EXPORT_PARAMS), true, args.getString(NAME_PARAMS)), "export").commit();
        } else {
          NoAvailAppDialog noAvailAppDialog = NoAvailAppDialog.newInstance(args.getString(NAME_PARAMS), true);
          // true selects the export mode of the dialog, as in the open branch's use of false.
          noAvailAppDialog.show(getActivity().getSupportFragmentManager(), "");
        }
      }
    });

    return rootView;
  }
}
