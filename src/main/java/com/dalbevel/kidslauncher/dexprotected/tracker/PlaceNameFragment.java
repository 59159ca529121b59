/*
 * Shows a dialog that asks for a place's name, offers the street address of its point as a
 * default, and returns the edited Place to its target fragment. onCreateDialog reads the Place
 * from the PLACE argument and builds the views. onCreateView runs after it, focuses the field and
 * starts a one-shot background reverse geocode, which fills in and selects the text when it
 * returns. Typing cancels that lookup so the user's text is kept. Both buttons hand the Place back
 * under the PLACE key: RESULT_OK after a rename, RESULT_CANCELED for removal.
 */
package com.dalbevel.kidslauncher.dexprotected.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dalbevel.kidslauncher.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PlaceNameFragment extends DialogFragment {
    /**
     * One key serves both the incoming argument and the result Intent extra.
     */
    public static final String PLACE = "point";
    private static final String TAG = PlaceNameFragment.class.toString();


    private EditText input;
    private Place place;
    private ProgressBar progressBar;



    /**
     * An AsyncTask instance can run only once, and this one is executed only from onCreateView.
     */
    private AsyncTask<Void, Void, String> geocoder = new AsyncTask<Void, Void, String> () {
        @Override
        protected String doInBackground(Void... v) {
            // This text is returned when the lookup fails or finds no address.
            String address = getActivity().getString(R.string.new_place);
            Geocoder coder = new Geocoder(getActivity(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                addresses = coder.getFromLocation(place.getPoint().latitude, place.getPoint().longitude, 1);
                // The lookup returns null, not an empty list, when it has no backend or no match.
                if (addresses != null && addresses.size() > 0) {

                    // Only the first address line of the single requested result is used.
                    String addr = addresses.get(0).getAddressLine(0);
                    if (addr != null) address = addr;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error while retrieving address", e);
            }
            return address;
        }

        @Override
        protected void onPostExecute(String address) {
            // Runs on the UI thread, and only if the task was not cancelled, so text the user
            // typed is not overwritten.
            progressBar.setVisibility(View.GONE);
            input.setText(address);
            input.selectAll();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        place = getArguments().getParcelable(PLACE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.place_dialog, null);
        input = (EditText) view.findViewById(R.id.text);
        // This is set before the watcher is added, so the initial name does not cancel the lookup.
        input.setText(place.getName());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling an already finished task does nothing. This also fires when
                // onPostExecute sets the address.
                geocoder.cancel(true);
                progressBar.setVisibility(View.GONE);
            }
        });
        // progressBar is assigned here, before any text change can reach the watcher above.
        progressBar = (ProgressBar) view.findViewById(R.id.progress);

        builder.setTitle(R.string.point_name)
                .setView(view)
                .setNegativeButton(R.string.remove_place, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.putExtra(PLACE, place);
                        // Removal is signalled as RESULT_CANCELED, with the Place attached.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        place.setName(input.getText().toString());
                        Intent intent = new Intent ();
                        intent.putExtra(PLACE, place);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dialog.dismiss();
                    }
                });


        return builder.create();
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // DialogFragment builds its dialog through onCreateDialog before it calls onCreateView, so
        // input and getDialog() are already set here.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        input.selectAll();
        input.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        geocoder.execute();
        return v;
    }

}
